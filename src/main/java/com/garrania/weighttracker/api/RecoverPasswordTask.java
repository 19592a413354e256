package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.data.WeightDatabase;

/**
 * params[0] is the identifier, params[1] the recovery code and params[2] the new password,
 * matching recoverPassword.
 */
public class RecoverPasswordTask extends AsyncTask<String, Void, t<l>> {

    Activity activity;
    WeightDatabase database;
    RecoverPasswordCallback callback;

    public interface RecoverPasswordCallback {
        void onResult(l recoverPasswordObj);
    }

    public RecoverPasswordTask(Activity activity, RecoverPasswordCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected t<l> doInBackground(String... params) {

        return recoverPasswordInBackground(params);
    }

    protected t<l> recoverPasswordInBackground(String... params) {
        t<l> response = ApiClient.recoverPassword(params[0], params[1], params[2]);

        // Codes of 500 and above count as no response and reach the callback as null.
        if(response == null || response.d().b() >= 500) {
            // Invalid response from API
            return null;
        } else {

            // A successful recovery that returns an accessToken logs the user in right away. The
            // session is stored through a new WeightDatabase.
            if(response.b().a("accessToken")) {
                ApiClient.restoreSession(response.b(), new WeightDatabase(activity));
            }
            return response;
        }
    }

    @Override
    protected void onPostExecute(t<l> recoverPasswordObj) {

        deliverRecoverPassword(recoverPasswordObj);
    }

    protected void deliverRecoverPassword(t<l> recoverPasswordObj) {

        l recoverPasswordResponse;
        if (recoverPasswordObj == null || recoverPasswordObj.b() == null) {
            recoverPasswordResponse = null;
        } else {
            recoverPasswordResponse = recoverPasswordObj.b();
        }

        callback.onResult(recoverPasswordResponse);
    }
}
