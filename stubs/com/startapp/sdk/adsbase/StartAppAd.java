// Stand-in for the ad SDK's ads, which no registry here serves: it shows none and only counts
// the splash ads it was asked for.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.sdk.ads.splash.SplashConfig;

public final class StartAppAd {
    public static int splashes;

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        splashes++;
    }

    /**
     * Does nothing here; the SDK's call can show an ad on back.
     */
    public static void onBackPressed(Context context) {
    }
}
