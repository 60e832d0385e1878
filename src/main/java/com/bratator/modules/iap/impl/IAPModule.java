package com.bratator.modules.iap.impl;

import android.app.Activity;
import android.util.Log;

import billing.Store;

import com.bratator.modules.iap.IAPModuleInterface;

import java.util.List;

/**
 * Reads the app's purchases from the store when the activity starts.
 */
public class IAPModule implements IAPModuleInterface {
    private static final String TAG = "IAPModule";

    private List<String> purchases;

    @Override
    public void initialize(Activity activity) {
        purchases = Store.queryPurchases(activity);
        Log.i(TAG, "initialize: purchases: " + purchases);
    }
}
