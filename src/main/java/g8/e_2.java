package g8;

import android.content.Context;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * Network fetcher whose OkHttp client keeps an HTTP cache in the app's cache directory; requests
 * leave OkHttp's cache on, so a fresh cached image is not fetched again.
 */
public class e_2 extends OkHttpNetworkFetcher {
    public e_2(Context context) {
        this(OkHttpClientProvider.createClient(context));
    }

    private e_2(OkHttpClient client) {
        super(client, client.dispatcher().executorService(), false);
    }
}
