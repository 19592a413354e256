/*
 * Logs in off the main thread with params[0] as the identifier and params[1] as the password, then
 * gives the JSON reply to a callback on the main thread. A successful reply carrying an access
 * token is saved as the session before the callback runs.
 */
package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.data.WeightDatabase;

public class LoginTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Activity activity;
    WeightDatabase database;
    String identifier;
    LoginCallback callback;

    public interface LoginCallback {
        void onResult(JsonObject loginObj);
    }

    public LoginTask(Activity activity, String username, LoginCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.identifier = username;
        this.callback = callback;
    }

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return loginInBackground(params);
    }

    protected Response<JsonObject> loginInBackground(String... params) {
        Response<JsonObject> response = ApiClient.login(activity, params[0], params[1]);

        // Unlike the other tasks, a reply whose getException() is set is also discarded.
        if(response == null || response.getHeaders().code() >= 500 || response.getException() != null) {
            // Invalid response from API
            return null;
        } else {

            // An accessToken field marks a successful login; restoreSession stores the user and
            // tokens on the background thread, so the callback can already read them.
            if(response.getResult().has("accessToken")) {
                ApiClient.restoreSession(response.getResult(), database);
            }
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> loginObj) {

        deliverLogin(loginObj);
    }

    /**
     * The callback always runs, with null for a discarded or empty reply.
     */
    protected void deliverLogin(Response<JsonObject> loginObj) {

        JsonObject loginResponse;
        if (loginObj == null || loginObj.getResult() == null) {
            loginResponse = null;
        } else {
            loginResponse = loginObj.getResult();
        }

        callback.onResult(loginResponse);
    }
}
