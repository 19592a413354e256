package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.data.WeightDatabase;

/**
 * Runs ApiClient.requestPasswordRecoveryCode off the main thread. params[0] is the identifier and
 * no login is required.
 */
public class RecoverPasswordCodeTask extends AsyncTask<String, Void, t<l>> {

    Activity activity;
    WeightDatabase database;
    RecoverPasswordCodeCallback callback;

    public interface RecoverPasswordCodeCallback {
        void onResult(l requestRecoveryCodeObj);
    }

    public RecoverPasswordCodeTask(Activity activity, RecoverPasswordCodeCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected t<l> doInBackground(String... params) {

        return requestRecoveryCodeInBackground(params);
    }

    protected t<l> requestRecoveryCodeInBackground(String... params) {
        t<l> response = ApiClient.requestPasswordRecoveryCode(params[0]);

        // Codes of 500 and above count as no response. Lower codes pass through for the caller to
        // show.
        if(response == null || response.d().b() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(t<l> requestRecoveryCodeObj) {

        deliverRecoveryCode(requestRecoveryCodeObj);
    }

    protected void deliverRecoveryCode(t<l> requestRecoveryCodeObj) {

        l requestRecoveryCodeResponse;
        // The callback is always invoked, with null when there was no usable response or it had no
        // body.
        if (requestRecoveryCodeObj == null || requestRecoveryCodeObj.b() == null) {
            requestRecoveryCodeResponse = null;
        } else {
            requestRecoveryCodeResponse = requestRecoveryCodeObj.b();
        }

        callback.onResult(requestRecoveryCodeResponse);
    }
}
