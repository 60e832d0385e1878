package com.bratator.modules.iap;

import android.app.Activity;

/**
 * In-app purchases of the app.
 */
public interface IAPModuleInterface {
    void initialize(Activity activity);
}
