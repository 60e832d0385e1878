// Stand-in for the NPAW analytics library: the adapter of an ads player (no ads are tracked here).
package com.npaw.analytics.video.ads;

public abstract class AdAdapter<T> {
}
