/*
 * Holds compile-time constants for the app: trial limits, service endpoints, an empty anon key,
 * display text, build identifiers, a signing public key, a certificate digest and two build-mode
 * flags.
 */
package com.galnorel.smartfriend;

public final class AppConfig {
    public static final int TRIAL_DAILY_SECONDS = 600;  // 10 minutes/day
    /**
     * Number of trial days, paired with the daily allowance above; 600 seconds per day over 3 days
     * totals 1800 seconds.
     */
    public static final int TRIAL_DAYS = 3;
    public static final String SUPABASE_PROXY_URL = "https://shop.example/wp-json/bm/v1/relay";
    public static final String SUPABASE_ANON_KEY = "";
    public static final String CHECKOUT_URL = "https://shop.example/index.php/checkout/";
    public static final String ADS_FEED_URL = "https://shop.example/wp-json/bm/v1/ads";
    public static final String COPYRIGHT_TEXT = "© Alex Example";
    public static final String VERSION_NAME = "3.0.0";
    public static final int VERSION_CODE = 300;
    public static final String ED25519_PUBLIC_B64 = "ECT3PwrWngnTYmHTd+65uQsdFCyMSysnvV9mG05iroQ=";
    public static final String RELEASE_CERT_SHA256 = "D193FDCED394F6694FC0452B0AF9242675652873DD527C76113401316ABBF814";

    public static final boolean IS_MASTER_BUILD = false;

    public static final boolean PLAY_STORE_MODE = false;
}
