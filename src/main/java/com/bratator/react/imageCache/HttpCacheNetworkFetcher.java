package com.bratator.react.imageCache;

import android.content.Context;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * Network fetcher whose OkHttp client keeps an HTTP cache in the app's cache directory; requests
 * leave OkHttp's cache on, so a fresh cached image is not fetched again.
 */
public class HttpCacheNetworkFetcher extends OkHttpNetworkFetcher {
    public HttpCacheNetworkFetcher(Context context) {
        this(OkHttpClientProvider.createClient(context));
    }

    private HttpCacheNetworkFetcher(OkHttpClient client) {
        super(client, client.dispatcher().executorService(), false);
    }
}
