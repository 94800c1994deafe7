/*
 * Holds the package context and field name as static fields that the app's screens share, and
 * supports no binding.
 */
package com.welmeza.wifiworks_PH1.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class DEFihomeService extends Service
{
    // The package context that holds the PH1_Config settings, opened by StandByScreen.
    static Context packageContext = null;
    // The name of the field in use.
    static String fieldName = null;

    /**
     * Returning null means no client can bind to this service.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
