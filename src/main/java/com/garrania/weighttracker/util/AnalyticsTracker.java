/*
 * Sends usage hits to Google Analytics through one shared static tracker. trackEvent and
 * trackScreen map enum values to fixed category/action pairs or screen names and pass them to
 * sendEvent or sendScreenView. initTracker must run before any send, because the tracker field
 * stays null until then and both send methods dereference it.
 */
package com.garrania.weighttracker.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.WeightTrackerApplication;

public class AnalyticsTracker {

    /**
     * Public and static, so every caller shares this one instance; it is null until initTracker
     * assigns it.
     */
    public static Tracker tracker;

    public static enum TrackingEvent {
        READING_INSERTED,
        READING_UPDATED,
        READING_UPDATED_FROM_REGISTER,
        READING_DELETED,
        READING_DELETED_MULTIPLE,
        READING_UNDO_DELETE,
        INTERSTITIAL_SHOWN
    }

    public static enum Screen {
        REGISTER,
        HISTORY,
        STATS,
        PREFERENCES,
        REPORT,
        CHART,
        CHARTv1,
        CHARTv2,
        CHARTv3,
        SIGN_UP,
        SIGN_IN
    }

    /**
     * Builds the tracker from the app_tracker XML resource; calling this again replaces the shared
     * instance for all later hits.
     */
    public static void initTracker(WeightTrackerApplication application) {
        tracker = GoogleAnalytics.getInstance(application)
                .newTracker(R.xml.app_tracker);
    }

    /**
     * Values without a case here, such as READING_DELETED_MULTIPLE, leave category and action
     * null, so the check below sends nothing for them.
     */
    public static void trackEvent(TrackingEvent event) {
        String category=null, action=null;
        switch (event) {
            case READING_INSERTED:
                category = "Readings";
                action = "Reading inserted";
                break;
            case READING_UPDATED:
                category = "Readings";
                action = "Reading updated";
                break;
            case READING_UPDATED_FROM_REGISTER:
                category = "Readings";
                action = "Reading updated (Register)";
                break;
            case READING_DELETED:
                category = "Readings";
                action = "Reading deleted";
                break;
            case READING_UNDO_DELETE:
                category = "Readings";
                action = "Reading un-deleted";
                break;
            case INTERSTITIAL_SHOWN:
                category = "Ads";
                action = "Interstitial shown";
                break;
        }
        if(category!=null && action!=null){
            sendEvent(category, action);
        }
    }

    /**
     * Each current Screen value maps to a name here; note that REGISTER is reported as "Add", not
     * under its own name.
     */
    public static void trackScreen(Screen screen) {
        String screenName = null;
        switch (screen) {
            case REGISTER:
                screenName = "Add";
                break;
            case HISTORY:
                screenName = "History";
                break;
            case CHART:
                screenName = "Chart";
                break;
            case CHARTv1:
                screenName = "ChartV1";
                break;
            case CHARTv2:
                screenName = "ChartV2";
                break;
            case CHARTv3:
                screenName = "ChartV3";
                break;
            case REPORT:
                screenName = "Report";
                break;
            case PREFERENCES:
                screenName = "Preferences";
                break;
            case SIGN_IN:
                screenName = "Sign in";
                break;
            case SIGN_UP:
                screenName = "Sign up";
                break;
            case STATS:
                screenName = "Stats";
                break;
        }
        if(screenName!=null){
            sendScreenView(screenName);
        }
    }


    /**
     * The screen name is set on the shared tracker, so it stays attached to later hits from that
     * tracker until another screen view changes it.
     */
    public static void sendScreenView(String screenName) {
        // Set screen name.
        tracker.setScreenName(screenName);

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Event hits carry only a category and an action, with no label or value.
     */
    public static void sendEvent(String category, String action) {
        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
