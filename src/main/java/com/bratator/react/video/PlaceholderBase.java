/*
 * Empty abstract class; it declares no members for subclasses.
 */
package com.bratator.react.video;

public abstract class PlaceholderBase {
}
