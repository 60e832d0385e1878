package com.bratator.react.NativeEpgGrid;

/**
 * How far focus may move from the origin date, in minutes, into the past and into the future.
 */
public interface EpgVisibleRange {
    int getIntoFuture();

    int getIntoPast();
}
