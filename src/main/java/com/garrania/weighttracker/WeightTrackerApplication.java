/*
 * Declares the application class, adding nothing to Application.
 */
package com.garrania.weighttracker;

import android.app.Application;

public class WeightTrackerApplication extends Application {
}
