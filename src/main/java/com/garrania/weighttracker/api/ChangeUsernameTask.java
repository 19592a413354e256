/*
 * Changes the username off the main thread and hands the server's JSON reply to a callback on the
 * main thread. params[0] is the new name and params[1] the old one. A missing reply or a status of
 * 500 or more becomes null before delivery.
 */
package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.data.WeightDatabase;

public class ChangeUsernameTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Activity activity;
    WeightDatabase database;
    ChangeUsernameCallback callback;

    public interface ChangeUsernameCallback {
        void onResult(JsonObject changeUsernameObj);
    }

    public ChangeUsernameTask(Activity activity, ChangeUsernameCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.callback = callback;
    }

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return changeUsernameInBackground(params);
    }

    protected Response<JsonObject> changeUsernameInBackground(String... params) {
        Response<JsonObject> response = ApiClient.changeUsername(params[0], params[1]);

        // A 4xx reply is passed on with its body, so the caller can tell a rejected name from a
        // failed request.
        if(response == null || response.getHeaders().code() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> changeUsernameObj) {

        deliverChangeUsername(changeUsernameObj);
    }

    /**
     * The callback always runs, with null when there is no reply, a server error or an empty body.
     */
    protected void deliverChangeUsername(Response<JsonObject> changeUsernameObj) {

        JsonObject changeUsernameResponse;
        if (changeUsernameObj == null || changeUsernameObj.getResult() == null) {
            changeUsernameResponse = null;
        } else {
            changeUsernameResponse = changeUsernameObj.getResult();
        }

        callback.onResult(changeUsernameResponse);
    }
}
