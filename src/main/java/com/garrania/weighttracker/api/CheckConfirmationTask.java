/*
 * Asks the server off the main thread whether the signed-in account has been confirmed, then
 * passes the JSON reply to a callback on the main thread. The request uses ApiClient's stored
 * access token, not the task's parameters. A missing reply or a status of 500 or more is turned
 * into null, and delivery then shows an error toast instead of calling the callback.
 */
package com.garrania.weighttracker.api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.data.WeightDatabase;

public class CheckConfirmationTask extends AsyncTask<String, Void, Response<JsonObject>> {

    Context context;
    WeightDatabase database;
    CheckConfirmationCallback callback;
    String username;

    public interface CheckConfirmationCallback {
        void onResult(JsonObject confirmationObj);
    }

    public CheckConfirmationTask(Context context, String activeUser, CheckConfirmationCallback callback) {
        this.context = context;
        this.database = new WeightDatabase(context);
        this.callback = callback;
        this.username = activeUser;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Response<JsonObject> doInBackground(String... params) {

        return checkConfirmationInBackground(params);
    }

    /**
     * The varargs are ignored; the request depends only on ApiClient's static token and context.
     */
    protected Response<JsonObject> checkConfirmationInBackground(String... params) {
        Response<JsonObject> response = ApiClient.checkUserConfirmation();

        if(response == null || response.getHeaders().code() >= 500) {
            // Invalid response from API
            return null;
        } else {
            return response;
        }
    }

    @Override
    protected void onPostExecute(Response<JsonObject> confirmationObj) {

        deliverConfirmation(confirmationObj);
    }

    protected void deliverConfirmation(Response<JsonObject> confirmation) {

        // The callback runs only when a reply exists and its getException() is null. Otherwise a toast is
        // shown and the callback is never called, so callers must not wait on it.
        if (confirmation != null && confirmation.getException() == null) {
            callback.onResult(confirmation.getResult());
        } else {
            Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }
}
