/*
 * Kinds of content a VideoSource carries and VideoPlayer.setSource takes.
 */
package app.playback;

/**
 * Playable content types
 */
public enum ContentType {
    UNKNOWN,
    LIVE,
    PLTV,
    NPLTV,
    VOD,
    TEST,
    TRAILER,
    TSTV,
    REEL,
    RESTART,
    PVR,
    NPVR,
    AUDIO
}
