/*
 * Returns a new, empty PictureInPictureParams builder on each call.
 */
package com.bratator.react.video;

import android.app.PictureInPictureParams;

public abstract class PictureInPictureParamsFactory {

  public static PictureInPictureParams.Builder newBuilder() {
    return new PictureInPictureParams.Builder();
  }
}
