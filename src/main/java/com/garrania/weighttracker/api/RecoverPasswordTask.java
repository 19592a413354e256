/*
 * Sets a new password with a recovery code off the main thread (params[0] identifier, params[1]
 * code, params[2] new password), then gives the JSON reply to a callback on the main thread. If
 * the reply carries an access token, the session is restored first, so the user ends up signed in.
 */
package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.data.WeightDatabase;

public class RecoverPasswordTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Activity activity;
    WeightDatabase database;
    RecoverPasswordCallback callback;

    public interface RecoverPasswordCallback {
        void onResult(JsonObject recoverPasswordObj);
    }

    public RecoverPasswordTask(Activity activity, RecoverPasswordCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return recoverPasswordInBackground(params);
    }

    protected Response<JsonObject> recoverPasswordInBackground(String... params) {
        Response<JsonObject> response = ApiClient.recoverPassword(params[0], params[1], params[2]);

        if(response == null || response.getHeaders().code() >= 500) {
            // Invalid response from API
            return null;
        } else {

            // The result is checked for null here before has() is called, because a reply below
            // 500 can arrive with no body.
            if(response.getResult() != null && response.getResult().has("accessToken")) {
                ApiClient.restoreSession(response.getResult(), new WeightDatabase(activity));
            }
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> recoverPasswordObj) {

        deliverRecoverPassword(recoverPasswordObj);
    }

    /**
     * The callback always runs, with null when there is no reply, a server error or an empty body.
     */
    protected void deliverRecoverPassword(Response<JsonObject> recoverPasswordObj) {

        JsonObject recoverPasswordResponse;
        if (recoverPasswordObj == null || recoverPasswordObj.getResult() == null) {
            recoverPasswordResponse = null;
        } else {
            recoverPasswordResponse = recoverPasswordObj.getResult();
        }

        callback.onResult(recoverPasswordResponse);
    }
}
