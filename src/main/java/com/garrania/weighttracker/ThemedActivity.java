package com.garrania.weighttracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

/**
 * Each activity's theme comes from the preference_theme preference. A value other than "light" or
 * "dark" leaves setTheme uncalled, so the manifest theme applies.
 */
public class ThemedActivity extends FragmentActivity {

    SharedPreferences preferences;
    String weightUnits;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retrieve preferences so they can be used by the activity
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing the flag at creation stops a freshly created main instance from restarting
        // itself straight away in onResume. Other activities leave it for the main one.
        if (this.getClass().getSimpleName().equals("ActivityMain"))
            preferences.edit().remove("RecreateMainActivity").apply();
        weightUnits = preferences.getString("WeightUnits", "lb");

        // Set the theme based on the value of 'preference_theme'
        switch (preferences.getString("preference_theme", "dark"))
        {
            case "light":
                setTheme(R.style.Light);
                break;
            case "dark":
                setTheme(R.style.Dark);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Check if a setting change has occurred that requires refreshing the main activity
        if (preferences.getBoolean("RecreateMainActivity", false) && this.getClass().getSimpleName().equals("ActivityMain")) {
            preferences.edit().remove("RecreateMainActivity").apply();
            this.finish();
            startActivity(new Intent(this, this.getClass()));
        }

        // Check if the theme preference has been changed. If it has, restart the activity
        Boolean themeChanged = !preferences.getString("preference_theme", "dark")
                .equals(preferences.getString(this.getClass().getSimpleName() + "_current_preference_theme", "dark"));
        // An activity already restarted above is not started a second time.
        if (themeChanged) {
            preferences.edit().putString(this.getClass().getSimpleName() + "_current_preference_theme", preferences.getString("preference_theme", "dark")).apply();
            if (!this.isFinishing()) {
                this.finish();
                startActivity(new Intent(this, this.getClass()));
            }
        }

        // Call the base Activity onResume
        super.onResume();
    }
}
