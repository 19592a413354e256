package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.data.WeightDatabase;

/**
 * Runs ApiClient.changePassword off the main thread. params[0] is the new password and params[1]
 * the old one, matching that method's argument order.
 */
public class ChangePasswordTask extends AsyncTask<String, Void, t<l>> {

    Activity activity;
    WeightDatabase database;
    ChangePasswordCallback callback;

    public interface ChangePasswordCallback {
        void onResult(l changePasswordObj);
    }

    public ChangePasswordTask(Activity activity, ChangePasswordCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected t<l> doInBackground(String... params) {

        return changePasswordInBackground(params);
    }

    protected t<l> changePasswordInBackground(String... params) {
        t<l> response = ApiClient.changePassword(params[0], params[1]);

        // Codes of 500 and above count as no response. Lower codes, including 4xx, pass through
        // for the caller to read.
        if(response == null || response.d().b() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(t<l> changePasswordObj) {

        deliverChangePassword(changePasswordObj);
    }

    protected void deliverChangePassword(t<l> changePasswordObj) {

        l changePasswordResponse;
        // The callback is always invoked, with null when there was no usable response or it had no
        // body.
        if (changePasswordObj == null || changePasswordObj.b() == null) {
            changePasswordResponse = null;
        } else {
            changePasswordResponse = changePasswordObj.b();
        }

        callback.onResult(changePasswordResponse);
    }
}
