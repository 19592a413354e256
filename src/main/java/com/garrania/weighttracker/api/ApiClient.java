/*
 * Talks to the weight-tracking backend over HTTPS through Ion, keeping the access token,
 * application context and database in static fields that init, setTokens and restoreSession fill
 * and later requests read. The blocking calls (login, register, fetchChanges and the account and
 * password calls) wait on the Ion future and return the raw response, or null when the wait fails,
 * so the AsyncTask subclasses call them from doInBackground. The upload calls are asynchronous:
 * they turn database cursors into JSON arrays of readings and update sync state inside their Ion
 * callbacks. configureSsl installs the bundled key and trust material on the default Ion client.
 */
package com.garrania.weighttracker.api;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.InstallationId;

import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiClient {

    /**
     * Sent as the Bearer header on authenticated requests and read when each request is built, so
     * a token changed by setTokens applies only to requests built after the change.
     */
    public static String accessToken;
    /**
     * Stored together with the access token by setTokens; no request in this class reads it.
     */
    public static String refreshToken;
    /**
     * Set by init; register, sendChanges and the account calls use it as their Ion context and for
     * toasts, so init must run before any of them.
     */
    public static Context appContext;

    /**
     * Set by init and read only by sendChanges, which takes no database argument; the other
     * methods receive a database parameter that shadows this field.
     */
    public static WeightDatabase database;

    /**
     * Posts the credentials together with a DeviceInfo block (Android ID, installation id, OS
     * version and the fixed app id and version) and blocks for the reply. A reply with any status
     * is returned unchanged, so callers must check the code themselves; null means the wait was
     * interrupted or the future failed.
     */
    public static Response<JsonObject> login(Context context, String identifier, String password) {
        JsonObject loginOptions = new JsonObject();
        JsonObject appInfo = new JsonObject();

        loginOptions.addProperty("identifier", identifier);
        loginOptions.addProperty("password", password);

        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.addProperty("installationId", InstallationId.getInstallationId(context));
        deviceInfo.addProperty("OS", "Android");
        deviceInfo.addProperty("OSVersion", Build.VERSION.RELEASE);
        deviceInfo.addProperty("AppId", "com.example.weighttracker");
        deviceInfo.addProperty("AppVersionCode", 39);
        deviceInfo.addProperty("AppVersionName", "2.6.0");
        loginOptions.add("AppInfo", appInfo);
        loginOptions.add("DeviceInfo", deviceInfo);

        try {
            // get() blocks the calling thread until the reply arrives or the 5000 ms timeout runs
            // out, which is why LoginTask calls this from doInBackground.
            return Ion.with(context).load(ApiClient.apiUrl("/auth/local")).setTimeout(5000).setJsonObjectBody(loginOptions).asJsonObject().withResponse().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests every change since the sync date stored by UserDao. With no date stored, a fixed
     * 1900 start date is sent so the whole history is requested; with a stored value such as one
     * taken from an earlier SyncDate, only newer changes are requested.
     */
    public static Response<JsonObject> fetchChanges(WeightDatabase database, Context context) {
        String lastSyncDate = UserDao.getLastSyncDate(database);
        try {
            Response<JsonObject> result = Ion.with(context)
                    .load(ApiClient.apiUrl("/api/reading/getChanges?LastSyncDate=") + (lastSyncDate == null ? "1900-01-01T00:00:00.000Z" : lastSyncDate))
                    .setTimeout(5000)
                    .setHeader("Authorization", "Bearer " + accessToken)
                    .asJsonObject()
                    .withResponse()
                    .get();
            // Reached only when get() returns, so a failed or interrupted request leaves the
            // loaded active user as it was.
            database.reloadActiveUser();
            return result;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same body shape as login, but takes its context from appContext, so init must
     * have run first.
     */
    public static Response<JsonObject> register(String username, String email, String password) {
        JsonObject registrationOptions = new JsonObject();
        JsonObject appInfo = new JsonObject();

        registrationOptions.addProperty("username", username);
        registrationOptions.addProperty("email", email);
        registrationOptions.addProperty("password", password);

        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("deviceId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.addProperty("installationId", InstallationId.getInstallationId(appContext));
        deviceInfo.addProperty("OS", "Android");
        deviceInfo.addProperty("OSVersion", Build.VERSION.RELEASE);
        deviceInfo.addProperty("AppId", "com.example.weighttracker");
        deviceInfo.addProperty("AppVersionCode", 39);
        deviceInfo.addProperty("AppVersionName", "2.6.0");
        registrationOptions.add("AppInfo", appInfo);
        registrationOptions.add("DeviceInfo", deviceInfo);


        try {
            return Ion.with(appContext).load(ApiClient.apiUrl("/api/user/register")).setTimeout(5000).setJsonObjectBody(registrationOptions).asJsonObject().withResponse().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns each unsynced row into a JSON object. Columns 1 to 4 are read by position as
     * RecordDate, Weight, Unit and isDeleted, and every value is sent as a string. An empty cursor
     * yields an empty array, and the cursor is closed in both cases.
     */
    public static JsonArray allReadingsJson(WeightDatabase database) {
        Cursor unsyncedReadings = database.queryUnsyncedRecords();
        JsonArray readings = new JsonArray();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                JsonObject reading = new JsonObject();
                // Column 0 is not sent to the API
                reading.addProperty("RecordDate", unsyncedReadings.getString(1));
                reading.addProperty("Weight", unsyncedReadings.getString(2));
                reading.addProperty("Unit", unsyncedReadings.getString(3));
                // Notes is looked up by its column name, not by position like the other fields.
                reading.addProperty("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.addProperty("isDeleted", unsyncedReadings.getString(4));
                readings.add(reading);
                unsyncedReadings.moveToNext();
            }
        }
        unsyncedReadings.close();
        return readings;
    }

    /**
     * Uses the same column layout as allReadingsJson, but with the active records of the given
     * user.
     */
    public static JsonArray readingsJsonForUser(WeightDatabase database, String username) {
        Cursor unsyncedReadings = database.queryRecordsForUser(username);
        JsonArray readings = new JsonArray();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                JsonObject reading = new JsonObject();
                // Column 0 is not sent to the API
                reading.addProperty("RecordDate", unsyncedReadings.getString(1));
                reading.addProperty("Weight", unsyncedReadings.getString(2));
                reading.addProperty("Unit", unsyncedReadings.getString(3));
                reading.addProperty("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.addProperty("isDeleted", unsyncedReadings.getString(4));

                readings.add(reading);
                unsyncedReadings.moveToNext();
            }
        }
        unsyncedReadings.close();
        return readings;
    }

    /**
     * With activeOnly true the active records are read; with false the unsynced ones, which gives
     * the same output as allReadingsJson.
     */
    public static JsonArray readingsJson(WeightDatabase database, boolean activeOnly) {
        Cursor unsyncedReadings = activeOnly ? database.queryActiveRecords() : database.queryUnsyncedRecords();

        JsonArray readings = new JsonArray();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                JsonObject reading = new JsonObject();
                // Column 0 is not sent to the API
                reading.addProperty("RecordDate", unsyncedReadings.getString(1));
                reading.addProperty("Weight", unsyncedReadings.getString(2));
                reading.addProperty("Unit", unsyncedReadings.getString(3));
                reading.addProperty("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.addProperty("isDeleted", unsyncedReadings.getString(4));

                readings.add(reading);
                unsyncedReadings.moveToNext();
            }
        }
        unsyncedReadings.close();
        return readings;
    }

    /**
     * Prepends the fixed base address and adds no separator, so each path must start with a slash:
     * "/auth/local" becomes the base address followed by "/auth/local".
     */
    public static String apiUrl(String url) {

        return "https://backend.example:9100" + url;
    }

    /**
     * Must run before the methods that use appContext or the shared database. The access token is
     * loaded from the stored user here, and restoreSession or setTokens replace it later.
     */
    public static void init(Context context, WeightDatabase weightDb) {

        appContext = context;
        database = weightDb;
        accessToken = UserDao.getAccessToken(database);
    }

    /**
     * Builds a TLS context from one bundled raw keystore and sets it on the default Ion HTTP
     * client. The client key is presented from it and server certificates are checked against it.
     */
    public static void configureSsl(Context context) {
        try {
            // The bundled keystore provides both the client key and the trusted server certificate
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore kstore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The same raw resource is opened twice: once as the key store for the client key,
            // once as the trust store for the server certificate.
            kstore.load(context.getResources().openRawResource(R.raw.api), "KEYSTORE_PASSWORD".toCharArray());
            kmf.init(kstore, "KEYSTORE_PASSWORD".toCharArray());
            KeyStore tstore = KeyStore.getInstance(KeyStore.getDefaultType());
            tstore.load(context.getResources().openRawResource(R.raw.api), "KEYSTORE_PASSWORD".toCharArray());
            tmf.init(tstore);

            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the SSLContext use its default source of randomness.
            sc.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);

            Ion.getDefault(context).configure().setLogging("ION", Log.INFO);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure is rethrown as unchecked, so startup stops instead of going on
            // without the key material.
            throw new RuntimeException(e);
        }
    }

    /**
     * With no previous user, the active user's active readings are uploaded; otherwise those of
     * the previous user. The reply is handled asynchronously.
     */
    public static void uploadReadings(final Context context, final WeightDatabase database, String previousUsername, final SyncStatusCallback callback) {
        JsonArray readings;

        if(previousUsername == null) {
            readings = readingsJson(database, true);
        } else {
            readings = readingsJsonForUser(database, previousUsername);
        }

        // Returns at once; the callback below runs once Ion completes the request.
        Ion.with(context)
            .load(ApiClient.apiUrl("/api/reading/upload"))
            .setTimeout(5000)
            .setHeader("Authorization", "Bearer " + accessToken)
            .setJsonArrayBody(readings)
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    // On a transport error only a toast is shown, and the status callback is not
                    // called.
                    if(e != null) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        switch (result.getHeaders().code()) {
                            case 200:
                                // The stored SyncDate becomes the LastSyncDate query that the next
                                // fetchChanges sends.
                                UserDao.setLastSyncDate(database, result.getResult().get("SyncDate").getAsString());
                                break;
                            case 401:
                                Toast.makeText(context, "Access denied", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Log.e("WT - HttpCode", String.valueOf(result.getHeaders().code()));
                                break;
                        }

                        // Every reply code (200, 401 or any other) reaches the callback here,
                        // unlike sendChanges.
                        if (callback != null) {
                            callback.onStatus(result.getHeaders().code());
                        }
                    }
                }
            });
    }

    /**
     * Expects username, email, refreshToken, accessToken and confirmed in userData; Gson returns
     * null for a missing member, so a missing key throws a NullPointerException. The user row with
     * its tokens is written before ActiveUser is set and reloaded, so the reload finds that user,
     * and the static tokens are set last.
     */
    public static void restoreSession(JsonObject userData, WeightDatabase database) {
        database.updateConfiguration("username", userData.get("username").getAsString());
        UserDao.upsertUser(
                userData.get("username").getAsString(),
                userData.get("email").getAsString(),
                userData.get("refreshToken").getAsString(),
                userData.get("accessToken").getAsString(),
                userData.get("confirmed").getAsBoolean(),
                database,
                null);
        database.updateConfiguration("ActiveUser", userData.get("username").getAsString());
        database.reloadActiveUser();

        ApiClient.setTokens(userData.get("accessToken").getAsString(), userData.get("refreshToken").getAsString());
    }

    /**
     * Sends the changes with no callback, so the caller gets no status back.
     */
    public static void syncChanges() {
        ApiClient.sendChanges(null);
    }

    /**
     * Uploads all unsynced readings from the shared database. The callback runs only for 200 and
     * 401: other codes are only logged, and a transport error only shows a toast.
     */
    public static void sendChanges(final SyncStatusCallback callback) {
        Ion.with(appContext)
            .load(ApiClient.apiUrl("/api/reading/sendChanges"))
            .setTimeout(5000)
            .setHeader("Authorization", "Bearer " + accessToken)
            .setJsonArrayBody(ApiClient.allReadingsJson(database))
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    if(e != null) {
                        Toast.makeText(appContext, e.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        switch(result.getHeaders().code()) {
                            case 200:
                                // Records are marked synced only after the server has answered
                                // 200, and before the callback runs.
                                database.markRecordsSynced();
                                if (callback != null) callback.onStatus(200);
                                break;
                            case 401:
                                Toast.makeText(appContext, "Access denied", Toast.LENGTH_SHORT).show();
                                if (callback != null) callback.onStatus(401);
                                break;
                            default:
                                Log.e("WT - HttpCode", String.valueOf(result.getHeaders().code()));
                                break;
                        }
                    }
                }
            });
    }

    public static void setTokens(String accessToken, String refreshToken) {
        ApiClient.accessToken = accessToken;
        ApiClient.refreshToken = refreshToken;
    }

    /**
     * Blocking request authorised by the current static token; returns null if the wait fails.
     */
    public static Response<JsonObject> checkUserConfirmation() {
        try {
            return Ion.with(appContext)
                    .load(ApiClient.apiUrl("/api/user/checkUserConfirmation"))
                    .setTimeout(5000)
                    .setHeader("Authorization", "Bearer " + accessToken)
                    .asJsonObject()
                    .withResponse()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sent without an Authorization header, since no session is needed to ask for a recovery code.
     */
    public static Response<JsonObject> requestPasswordRecoveryCode(String identifier) {

        JsonObject parameters = new JsonObject();
        parameters.addProperty("identifier", identifier);

        try {
            return Ion.with(appContext)
                    .load(ApiClient.apiUrl("/api/user/getRecoverPasswordCode"))
                    .setTimeout(5000)
                    .setJsonObjectBody(parameters)
                    .asJsonObject()
                    .withResponse()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The new password comes first in the parameter list, and the body sends both under separate
     * keys.
     */
    public static Response<JsonObject> changePassword(String newPassword, String oldPassword) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("oldPassword", oldPassword);
        parameters.addProperty("newPassword", newPassword);

        try {
            return Ion.with(appContext)
                    .load(ApiClient.apiUrl("/api/user/changePassword"))
                    .setTimeout(5000)
                    .setHeader("Authorization", "Bearer " + accessToken)
                    .setJsonObjectBody(parameters)
                    .asJsonObject()
                    .withResponse()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No Authorization header is sent; the recovery code stands in for the session, and the new
     * password goes under the "password" key.
     */
    public static Response<JsonObject> recoverPassword(String identifier, String code, String newPassword) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("identifier", identifier);
        parameters.addProperty("code", code);
        parameters.addProperty("password", newPassword);

        try {
            return Ion.with(appContext)
                    .load(ApiClient.apiUrl("/api/user/recoverPassword"))
                    .setTimeout(5000)
                    .setJsonObjectBody(parameters)
                    .asJsonObject()
                    .withResponse()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The new name comes first in the parameter list; the request is authorised by the current
     * access token.
     */
    public static Response<JsonObject> changeUsername(String newUsername, String oldUsername) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("newUsername", newUsername);
        parameters.addProperty("oldUsername", oldUsername);

        try {
            return Ion.with(appContext)
                    .load(ApiClient.apiUrl("/api/user/changeUsername"))
                    .setTimeout(5000)
                    .setHeader("Authorization", "Bearer " + accessToken)
                    .setJsonObjectBody(parameters)
                    .asJsonObject()
                    .withResponse()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the HTTP status code of an upload reply.
     */
    public interface SyncStatusCallback{
        void onStatus(int status);
    }
}
