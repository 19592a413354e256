/*
 * Changes the password off the main thread and hands the server's JSON reply to a callback on the
 * main thread. doInBackground passes params[0] as the new password and params[1] as the old one to
 * ApiClient.changePassword. A missing reply or a status of 500 or more becomes null before
 * delivery.
 */
package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.data.WeightDatabase;

public class ChangePasswordTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Activity activity;
    WeightDatabase database;
    ChangePasswordCallback callback;

    public interface ChangePasswordCallback {
        void onResult(JsonObject changePasswordObj);
    }

    public ChangePasswordTask(Activity activity, ChangePasswordCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return changePasswordInBackground(params);
    }

    protected Response<JsonObject> changePasswordInBackground(String... params) {
        Response<JsonObject> response = ApiClient.changePassword(params[0], params[1]);

        // A 503 reply becomes null, while a 400 reply keeps its body so the caller can read the
        // error.
        if(response == null || response.getHeaders().code() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> changePasswordObj) {

        deliverChangePassword(changePasswordObj);
    }

    /**
     * The callback is called on every path, with null for no reply, a server error or an empty
     * body.
     */
    protected void deliverChangePassword(Response<JsonObject> changePasswordObj) {

        JsonObject changePasswordResponse;
        if (changePasswordObj == null || changePasswordObj.getResult() == null) {
            changePasswordResponse = null;
        } else {
            changePasswordResponse = changePasswordObj.getResult();
        }

        callback.onResult(changePasswordResponse);
    }
}
