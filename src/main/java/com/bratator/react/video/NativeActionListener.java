/*
 * Callback that receives the action name carried by a PiP control broadcast.
 */
package com.bratator.react.video;

public interface NativeActionListener {
  void onNativeAction(String nativeAction);
}
