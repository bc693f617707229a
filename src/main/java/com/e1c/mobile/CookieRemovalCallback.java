/*
 * Called when cookie removal finishes; it flushes the cookie store to disk whatever the removal
 * result.
 */
package com.e1c.mobile;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

/**
 * Once the cookies are removed, writes the emptied store.
 */
public final class CookieRemovalCallback implements ValueCallback<Boolean> {

    @Override
    public void onReceiveValue(Boolean removed) {
        CookieManager.getInstance().flush();
    }
}
