/*
 * Base class for observers of a VideoAdapter's lifecycle: creation, start, stop and destroy, plus
 * swaps of its ad and player adapters. Every hook defaults to a no-op, so a subclass overrides
 * only the events it needs. Apart from creation, events come as Pre and Post pairs that bracket
 * the step.
 */
package com.npaw.analytics.video

import com.npaw.analytics.video.ads.AdAdapter
import com.npaw.analytics.video.player.PlayerAdapter

public abstract class VideoAdapterLifecycleListener {

    public open fun onVideoAdapterCreated(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPreStarted(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPostStarted(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPreStop(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPostStop(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPreDestroyed(videoAdapter: VideoAdapter): Unit = Unit

    public open fun onVideoAdapterPostDestroyed(videoAdapter: VideoAdapter): Unit = Unit

    /**
     * Receives both the outgoing and incoming ad adapter; either may be null.
     */
    public open fun onAdAdapterPreRegister(
        videoAdapter: VideoAdapter,
        oldAdAdapter: AdAdapter<*>?,
        newAdAdapter: AdAdapter<*>?
    ): Unit = Unit

    public open fun onAdAdapterPostRegister(
        videoAdapter: VideoAdapter,
        oldAdAdapter: AdAdapter<*>?,
        newAdAdapter: AdAdapter<*>?
    ): Unit = Unit

    /**
     * Same old and new pairing as the ad hooks, for player adapters.
     */
    public open fun onPlayerAdapterPreRegister(
        videoAdapter: VideoAdapter,
        oldPlayerAdapter: PlayerAdapter<*>?,
        newPlayerAdapter: PlayerAdapter<*>?
    ): Unit = Unit

    public open fun onPlayerAdapterPostRegister(
        videoAdapter: VideoAdapter,
        oldPlayerAdapter: PlayerAdapter<*>?,
        newPlayerAdapter: PlayerAdapter<*>?
    ): Unit = Unit
}
