package com.bratator.react.NativeEpgGrid;

/**
 * Range of grid items currently shown, given as two indices.
 */
public interface EpgVisibleRange {
    int getFirstIndex();

    int getLastIndex();
}
