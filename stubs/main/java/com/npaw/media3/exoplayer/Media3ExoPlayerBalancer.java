// Stand-in for the NPAW Media3 plugin: media sources whose requests go through the balancer.
package com.npaw.media3.exoplayer;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import com.npaw.balancer.Balancer;

public class Media3ExoPlayerBalancer {
    private final Balancer balancer;

    public Media3ExoPlayerBalancer(Balancer balancer) {
        this.balancer = balancer;
    }

    public MediaSource.Factory getMediaSourceFactory() {
        return new DefaultMediaSourceFactory(balancer.getDataSourceFactory());
    }
}
