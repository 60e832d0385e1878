package common;

/**
 * How MainActivity treats a key after forwarding it: NoTV (not a TV, default handling), None (no
 * default handling), MediaKey (consumed in fullscreen playback).
 */
public enum KeyAction {
  NoTV, None, MediaKey
}
