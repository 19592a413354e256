/*
 * Throttles interstitial ads using a timestamp kept in shared preferences. minutesSinceLastAd
 * measures the time since that timestamp, isAdDue compares it with intervalMinutes, and showIfDue
 * shows an already loaded ad only when it is due. The timestamp is reset by the listener that
 * createInterstitial attaches, when the user closes an ad, not when it is shown.
 */
package com.garrania.weighttracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Date;

public class AdsHelper {
    private final static String PREF_LAST_AD_TIME = "uilts";
    public static int intervalMinutes = 30;
    private static String pubId = "ca-app-pub-0000000000000000/0000000000";

    public static AdRequest.Builder newAdRequestBuilder(Context ctx) {
        return new AdRequest.Builder();
    }

    /**
     * Loading the ad is the caller's job; if it is not loaded yet, nothing is shown and the call
     * simply returns.
     */
    public static void showIfDue(SharedPreferences prefs, InterstitialAd interstitialAd) {
        if (isAdDue(prefs) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public static void saveTimestamp(SharedPreferences prefs, Date now) {
        prefs.edit().putLong(PREF_LAST_AD_TIME, now.getTime()).apply();
    }

    public static boolean isAdDue(SharedPreferences prefs) {
        // The comparison is strict: with intervalMinutes at 30, exactly 30 whole minutes is not
        // due and 31 is.
        return minutesSinceLastAd(prefs) > intervalMinutes;
    }

    public static InterstitialAd createInterstitial(final Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(pubId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                saveCurrentTime(PreferenceManager.getDefaultSharedPreferences(context));
            }

        });
        return interstitialAd;
    }

    /**
     * Write a timestamp in the shared preferences
     */
    public static void saveCurrentTime(SharedPreferences prefs) {
        saveTimestamp(prefs, new Date());
    }


    public static long getSavedTime(SharedPreferences prefs) {
        return prefs.getLong(PREF_LAST_AD_TIME, new Date().getTime());
    }

    /**
     * @return either 0 or actual minutes elapsed
     */
    public static int minutesSinceLastAd(SharedPreferences prefs) {
        if (!prefs.contains(PREF_LAST_AD_TIME)) {
            saveCurrentTime(prefs);
            return 0;
        } else {
            Date now = Calendar.getInstance().getTime();
            long savedMillis = getSavedTime(prefs);
            return (int) (((now.getTime() - savedMillis) / 1000) / 60);
        }
    }
}
