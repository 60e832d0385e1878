package g8;

import android.content.Context;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher;
import com.facebook.react.modules.network.OkHttpClientProvider;

/**
 * Network fetcher whose OkHttp client keeps an HTTP cache in the app's cache directory.
 */
public class e_2 extends OkHttpNetworkFetcher {
    public e_2(Context context) {
        super(OkHttpClientProvider.createClient(context));
    }
}
