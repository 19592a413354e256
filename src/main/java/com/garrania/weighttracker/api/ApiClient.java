package com.garrania.weighttracker.api;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.a.a.b.f;
import com.a.b.h_2;
import com.a.b.t;
import com.google.a.l;
import com.garrania.weighttracker.R;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.InstallationId;

import java.security.KeyStore;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static state shared by every request. init must run before any method that reads appContext or
 * database, such as register, sendChanges and the password and username calls.
 */
public class ApiClient {

    public static String accessToken;
    public static String refreshToken;
    public static Context appContext;

    public static WeightDatabase database;

    /**
     * Waits on get() for the reply, so it must run off the main thread. Returns null if the wait
     * is interrupted or the request ends in an ExecutionException.
     */
    public static t<l> login(Context context, String identifier, String password) {
        l loginOptions = new l();
        l appInfo = new l();

        loginOptions.a("identifier", identifier);
        loginOptions.a("password", password);

        l deviceInfo = new l();
        deviceInfo.a("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.a("installationId", InstallationId.getInstallationId(context));
        deviceInfo.a("OS", "Android");
        deviceInfo.a("OSVersion", Build.VERSION.RELEASE);
        deviceInfo.a("AppId", "com.example.weighttracker");
        deviceInfo.a("AppVersionCode", 39);
        deviceInfo.a("AppVersionName", "2.6.0");
        loginOptions.a("AppInfo", appInfo);
        loginOptions.a("DeviceInfo", deviceInfo);

        try {
            return h_2.a(context).b(ApiClient.apiUrl("/auth/local")).b(5000).b(loginOptions).a().l().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static t<l> fetchChanges(WeightDatabase database, Context context) {
        // With no stored sync date the 1900 start date is sent, so the server is asked for every
        // change.
        String lastSyncDate = UserDao.getLastSyncDate(database);
        try {
            t<l> result = h_2.a(context)
                    .b(ApiClient.apiUrl("/api/reading/getChanges?LastSyncDate=") + (lastSyncDate == null ? "1900-01-01T00:00:00.000Z" : lastSyncDate))
                    .b(5000)
                    .b("Authorization", "Bearer " + accessToken)
                    .a()
                    .l()
                    .get();
            // The active user is reloaded once the reply has arrived, whatever it contains.
            database.reloadActiveUser();
            return result;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static t<l> register(String username, String email, String password) {
        l registrationOptions = new l();
        l appInfo = new l();

        registrationOptions.a("username", username);
        registrationOptions.a("email", email);
        registrationOptions.a("password", password);

        l deviceInfo = new l();
        deviceInfo.a("deviceId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceInfo.a("installationId", InstallationId.getInstallationId(appContext));
        deviceInfo.a("OS", "Android");
        deviceInfo.a("OSVersion", Build.VERSION.RELEASE);
        deviceInfo.a("AppId", "com.example.weighttracker");
        deviceInfo.a("AppVersionCode", 39);
        deviceInfo.a("AppVersionName", "2.6.0");
        registrationOptions.a("AppInfo", appInfo);
        registrationOptions.a("DeviceInfo", deviceInfo);


        try {
            return h_2.a(appContext).b(ApiClient.apiUrl("/api/user/register")).b(5000).b(registrationOptions).a().l().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cursor columns 1 to 4 must be RecordDate, Weight, Unit and isDeleted in that order; Notes is
     * looked up by name. An empty cursor yields an empty array.
     */
    public static com.google.a.g allReadingsJson(WeightDatabase database) {
        Cursor unsyncedReadings = database.queryUnsyncedRecords();
        com.google.a.g readings = new com.google.a.g();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                l reading = new l();
                // Column 0 is not sent to the API
                reading.a("RecordDate", unsyncedReadings.getString(1));
                reading.a("Weight", unsyncedReadings.getString(2));
                reading.a("Unit", unsyncedReadings.getString(3));
                reading.a("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.a("isDeleted", unsyncedReadings.getString(4));
                readings.a(reading);
                unsyncedReadings.moveToNext();
            }
        }
        return readings;
    }

    /**
     * Uses the same column layout as allReadingsJson, but only rows returned for the given last
     * server sync date.
     */
    public static com.google.a.g readingsJsonSince(WeightDatabase database, String lastServerSyncDate) {
        Cursor unsyncedReadings = database.queryRecordsForUser(lastServerSyncDate);
        com.google.a.g readings = new com.google.a.g();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                l reading = new l();
                // Column 0 is not sent to the API
                reading.a("RecordDate", unsyncedReadings.getString(1));
                reading.a("Weight", unsyncedReadings.getString(2));
                reading.a("Unit", unsyncedReadings.getString(3));
                reading.a("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.a("isDeleted", unsyncedReadings.getString(4));

                readings.a(reading);
                unsyncedReadings.moveToNext();
            }
        }
        return readings;
    }

    /**
     * activeOnly selects active records; otherwise it sends the same unsynced set as
     * allReadingsJson.
     */
    public static com.google.a.g readingsJson(WeightDatabase database, boolean activeOnly) {
        Cursor unsyncedReadings = activeOnly ? database.queryActiveRecords() : database.queryUnsyncedRecords();

        com.google.a.g readings = new com.google.a.g();
        if (unsyncedReadings.moveToFirst()){
            while (!unsyncedReadings.isAfterLast()){
                l reading = new l();
                // Column 0 is not sent to the API
                reading.a("RecordDate", unsyncedReadings.getString(1));
                reading.a("Weight", unsyncedReadings.getString(2));
                reading.a("Unit", unsyncedReadings.getString(3));
                reading.a("Notes", unsyncedReadings.getString(unsyncedReadings.getColumnIndex("Notes")));
                reading.a("isDeleted", unsyncedReadings.getString(4));

                readings.a(reading);
                unsyncedReadings.moveToNext();
            }
        }
        return readings;
    }

    /**
     * The path is appended verbatim, so it must begin with a slash.
     */
    public static String apiUrl(String url) {

        return "https://backend.example:9100" + url;
    }

    /**
     * Only the access token is loaded here. refreshToken stays null until setTokens or
     * restoreSession runs.
     */
    public static void init(Context context, WeightDatabase weightDb) {

        appContext = context;
        database = weightDb;
        accessToken = UserDao.getAccessToken(database);
    }

    /**
     * The same raw resource is loaded twice, once as the client key store and once as the trust
     * store. The client presents that key, and server certificates are checked against that store.
     * Any failure is rethrown, so startup does not go on without this TLS setup.
     */
    public static void configureSsl(Context context) {
        try {
            // The bundled keystore provides both the client key and the trusted server certificate
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore kstore = KeyStore.getInstance(KeyStore.getDefaultType());
            kstore.load(context.getResources().openRawResource(R.raw.api), "KEYSTORE_PASSWORD".toCharArray());
            kmf.init(kstore, "KEYSTORE_PASSWORD".toCharArray());
            KeyStore tstore = KeyStore.getInstance(KeyStore.getDefaultType());
            tstore.load(context.getResources().openRawResource(R.raw.api), "KEYSTORE_PASSWORD".toCharArray());
            tmf.init(tstore);

            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);

            h_2.b(context).g().a("ION", 4);
            h_2.b(context).e().c().a(sc);
            h_2.b(context).e().c().a(tmf.getTrustManagers());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * With no previous server sync date, all active readings are uploaded; otherwise only those
     * since that date. The reply is handled asynchronously.
     */
    public static void uploadReadings(final Context context, final WeightDatabase database, String lastServerSyncDate, final SyncStatusCallback callback) {
        com.google.a.g readings;

        if(lastServerSyncDate == null) {
            readings = readingsJson(database, true);
        } else {
            readings = readingsJsonSince(database, lastServerSyncDate);
        }

        h_2.a(context)
            .b(ApiClient.apiUrl("/api/reading/upload"))
            .b(5000)
            .b("Authorization", "Bearer " + accessToken)
            .b(readings)
            .a()
            .l()
            .a(new f<t<l>>() {
                @Override
                public void a(Exception e, t<l> result) {
                    if(e != null) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        switch (result.d().b()) {
                            case 200:
                                // The server's SyncDate becomes the stored last sync date, and
                                // later uploads send only readings since then.
                                UserDao.setLastSyncDate(database, result.b().b("SyncDate").c());
                                break;
                            case 401:
                                Toast.makeText(context, "Access denied", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Log.e("WT - HttpCode", String.valueOf(result.d().b()));
                                break;
                        }

                        // The callback gets every status that arrives, including 401 and
                        // unexpected codes. It is never called when the request fails with an
                        // exception.
                        if (callback != null) {
                            callback.onStatus(result.d().b());
                        }
                    }
                }
            });
    }

    /**
     * The user row is upserted with both tokens before ActiveUser is set and reloaded. The
     * in-memory tokens are updated last.
     */
    public static void restoreSession(l userData, WeightDatabase database) {
        database.updateConfiguration("username", userData.b("username").c());
        UserDao.upsertUser(
                userData.b("username").c(),
                userData.b("email").c(),
                userData.b("refreshToken").c(),
                userData.b("accessToken").c(),
                userData.b("confirmed").h(),
                database,
                null);
        database.updateConfiguration("ActiveUser", userData.b("username").c());
        database.reloadActiveUser();

        ApiClient.setTokens(userData.b("accessToken").c(), userData.b("refreshToken").c());
    }

    public static void syncChanges() {
        ApiClient.sendChanges(null);
    }

    /**
     * Sends every unsynced reading. On 200 all records are marked synced. The callback fires only
     * for 200 and 401; other codes are only logged, and exceptions only show a toast.
     */
    public static void sendChanges(final SyncStatusCallback callback) {
        h_2.a(appContext)
            .b(ApiClient.apiUrl("/api/reading/sendChanges"))
            .b(5000)
            .b("Authorization", "Bearer " + accessToken)
            .b(ApiClient.allReadingsJson(database))
            .a()
            .l()
            .a(new f<t<l>>() {
                @Override
                public void a(Exception e, t<l> result) {
                    if(e != null) {
                        Toast.makeText(appContext, e.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        switch(result.d().b()) {
                            case 200:
                                database.markRecordsSynced();
                                if (callback != null) callback.onStatus(200);
                                break;
                            case 401:
                                Toast.makeText(appContext, "Access denied", Toast.LENGTH_SHORT).show();
                                if (callback != null) callback.onStatus(401);
                                break;
                            default:
                                Log.e("WT - HttpCode", String.valueOf(result.d().b()));
                                break;
                        }
                    }
                }
            });
    }

    /**
     * Only the in-memory copies change here. The stored tokens are written by restoreSession
     * through upsertUser.
     */
    public static void setTokens(String accessToken, String refreshToken) {
        ApiClient.accessToken = accessToken;
        ApiClient.refreshToken = refreshToken;
    }

    /**
     * Authorizes with whatever accessToken currently holds, whether set by init, setTokens or
     * restoreSession.
     */
    public static t<l> checkUserConfirmation() {
        try {
            return h_2.a(appContext)
                    .b(ApiClient.apiUrl("/api/user/checkUserConfirmation"))
                    .b(5000)
                    .b("Authorization", "Bearer " + accessToken)
                    .a()
                    .l()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sent without an Authorization header, so it works while no user is logged in.
     */
    public static t<l> requestPasswordRecoveryCode(String identifier) {

        l parameters = new l();
        parameters.a("identifier", identifier);

        try {
            return h_2.a(appContext)
                    .b(ApiClient.apiUrl("/api/user/getRecoverPasswordCode"))
                    .b(5000)
                    .b(parameters)
                    .a()
                    .l()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static t<l> changePassword(String newPassword, String oldPassword) {
        l parameters = new l();
        parameters.a("oldPassword", oldPassword);
        parameters.a("newPassword", newPassword);

        try {
            return h_2.a(appContext)
                    .b(ApiClient.apiUrl("/api/user/changePassword"))
                    .b(5000)
                    .b("Authorization", "Bearer " + accessToken)
                    .b(parameters)
                    .a()
                    .l()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Also sent without an Authorization header; the identifier and code take the place of a
     * token.
     */
    public static t<l> recoverPassword(String identifier, String code, String newPassword) {
        l parameters = new l();
        parameters.a("identifier", identifier);
        parameters.a("code", code);
        parameters.a("password", newPassword);

        try {
            return h_2.a(appContext)
                    .b(ApiClient.apiUrl("/api/user/recoverPassword"))
                    .b(5000)
                    .b(parameters)
                    .a()
                    .l()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static t<l> changeUsername(String newUsername, String oldUsername) {
        l parameters = new l();
        parameters.a("newUsername", newUsername);
        parameters.a("oldUsername", oldUsername);

        try {
            return h_2.a(appContext)
                    .b(ApiClient.apiUrl("/api/user/changeUsername"))
                    .b(5000)
                    .b("Authorization", "Bearer " + accessToken)
                    .b(parameters)
                    .a()
                    .l()
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Receives the HTTP code of the reply.
     */
    public interface SyncStatusCallback{
        void onStatus(int status);
    }
}
