package com.garrania.weighttracker.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.data.WeightDatabase;

/**
 * params[0] is the identifier and params[1] the password. ApiClient.login blocks, so it runs here
 * in the background.
 */
public class LoginTask extends AsyncTask<String, Void, t<l>> {

    Activity activity;
    WeightDatabase database;
    String identifier;
    LoginCallback callback;

    public interface LoginCallback {
        void onResult(l loginObj);
    }

    public LoginTask(Activity activity, String username, LoginCallback callback) {
        this.activity = activity;
        this.database = new WeightDatabase(activity);
        this.identifier = username;
        this.callback = callback;
    }

    @Override
    protected t<l> doInBackground(String... params) {

        return loginInBackground(params);
    }

    protected t<l> loginInBackground(String... params) {
        t<l> response = ApiClient.login(activity, params[0], params[1]);

        // Unlike the other tasks, a reply whose c() is set is also discarded.
        if(response == null || response.d().b() >= 500 || response.c() != null) {
            // Invalid response from API
            return null;
        } else {

            // The session is stored only when the reply carries an accessToken. Replies without
            // one still reach the callback so it can report them.
            if(response.b().a("accessToken")) {
                ApiClient.restoreSession(response.b(), database);
            }
            return response;
        }
    }

    @Override
    protected void onPostExecute(t<l> loginObj) {

        deliverLogin(loginObj);
    }

    protected void deliverLogin(t<l> loginObj) {

        l loginResponse;
        if (loginObj == null || loginObj.b() == null) {
            loginResponse = null;
        } else {
            loginResponse = loginObj.b();
        }

        callback.onResult(loginResponse);
    }
}
