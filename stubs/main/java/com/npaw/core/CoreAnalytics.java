// Stand-in for the NPAW analytics library: the core of an analytics account. The analytics
// service is not rebuilt: send() records each request it would make (see getSentRequests()).
package com.npaw.core;

import android.content.Context;
import android.util.Log;

import com.npaw.core.options.AnalyticsOptions;
import com.npaw.shared.core.params.Param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CoreAnalytics {
    private static final String TAG = "CoreAnalytics";
    private static final int MAX_RECORDED = 1000;
    private static final List<Request> SENT = Collections.synchronizedList(new ArrayList<>());

    private final Context context;
    private final AnalyticsOptions options;
    private final CoreParams coreParams;

    public CoreAnalytics(Context context, String accountCode, AnalyticsOptions options) {
        if (accountCode == null || accountCode.isEmpty()) {
            throw new IllegalArgumentException("account code is empty");
        }
        this.context = context;
        this.options = options;
        this.coreParams = new CoreParams(accountCode);
    }

    public Context getContext() {
        return context;
    }

    public AnalyticsOptions getOptions() {
        return options;
    }

    public CoreParams getCoreParams() {
        return coreParams;
    }

    /** Sends a request to the service, unless the options disable analytics. */
    public void send(String service, Map<String, String> params) {
        if (!options.isEnabled()) {
            return;
        }
        Request request = new Request(service, params);
        Log.d(TAG, service + " " + request.params);
        synchronized (SENT) {
            if (SENT.size() == MAX_RECORDED) {
                SENT.remove(0);
            }
            SENT.add(request);
        }
    }

    /** The requests sent so far (the newest MAX_RECORDED), oldest first. */
    public static List<Request> getSentRequests() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static class CoreParams {
        private final String accountCode;

        CoreParams(String accountCode) {
            this.accountCode = accountCode;
        }

        @Param(priority = 10, key = "accountCode")
        public String getAccountCode() {
            return accountCode;
        }
    }

    public static class Request {
        public final String service;
        public final Map<String, String> params;

        Request(String service, Map<String, String> params) {
            this.service = service;
            this.params = Collections.unmodifiableMap(new TreeMap<>(params));
        }
    }
}
