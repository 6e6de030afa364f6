// Stand-in for the ad SDK's entry point, which no registry here serves: it shows no ads and
// only keeps the app id it was given.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    public static String appId;

    public static void init(Context context, String id) {
        appId = id;
    }
}
