package billing;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which this build has none of: it holds no
 * purchases, so everything answers unpaid.
 */
public final class Store {
    public static List<String> queryPurchases(Context context) {
        return Collections.emptyList();
    }
}
