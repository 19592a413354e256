/*
 * Requests a password recovery code off the main thread, with params[0] as the account identifier,
 * then gives the JSON reply to a callback on the main thread. A missing reply or a status of 500
 * or more is delivered as null.
 */
package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.data.WeightDatabase;

public class RecoverPasswordCodeTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Activity activity;
    WeightDatabase database;
    RecoverPasswordCodeCallback callback;

    public interface RecoverPasswordCodeCallback {
        void onResult(JsonObject requestRecoveryCodeObj);
    }

    public RecoverPasswordCodeTask(Activity activity, RecoverPasswordCodeCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return requestRecoveryCodeInBackground(params);
    }

    protected Response<JsonObject> requestRecoveryCodeInBackground(String... params) {
        Response<JsonObject> response = ApiClient.requestPasswordRecoveryCode(params[0]);

        // A reply below 500, for example 404 for an unknown identifier, is passed on with its body
        // for the caller to read.
        if(response == null || response.getHeaders().code() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> requestRecoveryCodeObj) {

        deliverRecoveryCode(requestRecoveryCodeObj);
    }

    /**
     * The callback always runs, with null when there is no reply, a server error or an empty body.
     */
    protected void deliverRecoveryCode(Response<JsonObject> requestRecoveryCodeObj) {

        JsonObject requestRecoveryCodeResponse;
        if (requestRecoveryCodeObj == null || requestRecoveryCodeObj.getResult() == null) {
            requestRecoveryCodeResponse = null;
        } else {
            requestRecoveryCodeResponse = requestRecoveryCodeObj.getResult();
        }

        callback.onResult(requestRecoveryCodeResponse);
    }
}
