// Stand-in for the ad SDK's splash settings, which no registry here serves.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme { ASHEN_SKY }

    /**
     * The theme is ignored here, while the SDK's config keeps it.
     */
    public SplashConfig setTheme(Theme theme) {
        return this;
    }
}
