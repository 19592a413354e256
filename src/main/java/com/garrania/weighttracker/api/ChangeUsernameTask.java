package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.data.WeightDatabase;

/**
 * Runs ApiClient.changeUsername off the main thread. params[0] is the new username and params[1]
 * the old one, matching that method's argument order.
 */
public class ChangeUsernameTask extends AsyncTask<String, Void, t<l>> {

    Activity activity;
    WeightDatabase database;
    ChangeUsernameCallback callback;

    public interface ChangeUsernameCallback {
        void onResult(l changeUsernameObj);
    }

    public ChangeUsernameTask(Activity activity, ChangeUsernameCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected t<l> doInBackground(String... params) {

        return changeUsernameInBackground(params);
    }

    protected t<l> changeUsernameInBackground(String... params) {
        t<l> response = ApiClient.changeUsername(params[0], params[1]);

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
    protected void onPostExecute(t<l> changeUsernameObj) {

        deliverChangeUsername(changeUsernameObj);
    }

    protected void deliverChangeUsername(t<l> changeUsernameObj) {

        l changeUsernameResponse;
        // The callback is always invoked, with null when there was no usable response or it had no
        // body.
        if (changeUsernameObj == null || changeUsernameObj.b() == null) {
            changeUsernameResponse = null;
        } else {
            changeUsernameResponse = changeUsernameObj.b();
        }

        callback.onResult(changeUsernameResponse);
    }
}
