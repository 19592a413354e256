/*
 * Main screen: three tab fragments sit in a ViewPager kept in step with action bar tabs, and the
 * menu drives CSV export, server sync, sign-in and ads. onCreate sets the preference flags, builds
 * the fragments before the tabs that serve them, then sets up the API client in the background and
 * only after that starts a quiet sync when the user is logged in. A sync pulls the server's
 * readings and inserts or updates them day by day in the shared database. refreshFragments then
 * pushes the new data to whichever tab fragments the FragmentManager holds. CSV export runs in
 * CsvExportTask, whose callback either shares the file or copies it to external storage.
 */
package com.garrania.weighttracker;

import android.Manifest;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.AdsHelper;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.AppInfo;
import com.garrania.weighttracker.util.DataBackup;
import com.garrania.weighttracker.util.DialogFactory;
import com.garrania.weighttracker.util.WeightUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Acts as the tab listener, so a tapped tab moves the pager, while the pager's page listener in
 * setupTabs selects the matching tab; together they keep both in step.
 */
public class ActivityMain extends ThemedActivity implements ActionBar.TabListener {

    /**
     * Created in createFragments and handed out by MainPagerAdapter.getItem; refreshFragments
     * finds the attached fragments through the FragmentManager by tag rather than through these
     * fields.
     */
    private WeightRecordFragment historyFragment;
    private RegisterFragment registerFragment;
    private StatsFragment statsFragment;

    /**
     * Shared by CsvExportTask and the export callbacks: it is assigned in onPreExecute, and the
     * callbacks later use it only for its context when showing toasts.
     */
    private ProgressDialog progressDialog = null;

    MainPagerAdapter pagerAdapter;
    public WeightDatabase database;
    ViewPager pager;
    public SharedPreferences prefs;

    Context context;
    Boolean loggedIn;
    /**
     * exportResult holds the last value returned by DataBackup.exportRecords; exportSuccessful
     * selects the toast that exportDoneRunnable shows.
     */
    boolean exportResult, exportSuccessful;
    /**
     * Read in onCreateOptionsMenu, where it decides whether menu_remove_ads is visible.
     */
    Boolean adsRemoved = false;

    LinearLayout adsContainer;

    AdView adView;
    InterstitialAd interstitialAd;

    /**
     * Runs DataBackup.exportRecords off the UI thread, between a modal progress dialog shown in
     * onPreExecute and the callback in onPostExecute. The callback receives the export's boolean
     * result on the UI thread, so each caller decides what follows a success or a failure.
     */
    private class CsvExportTask extends AsyncTask<Void, Void, Boolean> {

        private ExportCallback callback = null;

        CsvExportTask(ExportCallback exportCallback) {
            callback = exportCallback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is also kept in the outer field exportResult before it is returned to
            // onPostExecute.
            exportResult = DataBackup.exportRecords(context, database);
            progressDialog.dismiss();
            return exportResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task built with a null callback finishes without reporting anything.
            if (callback != null) {
                callback.onExportFinished(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The final true makes the dialog indeterminate, because the export reports no
            // progress while it runs.
            progressDialog = ProgressDialog.show(
                    ActivityMain.this,
                    "Please wait...",
                    "Exporting to CSV ...",
                    true);
        }
    }

    /**
     * Picks the success or error toast from exportSuccessful. It uses progressDialog's context, so
     * it can run only after an export has created that dialog.
     */
    private Runnable exportDoneRunnable = new Runnable() {
        public void run() {
            if (exportSuccessful) {
                WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_export_completed_successful));
            } else {
                WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_export_completed_error));
            }
        }
    };

    /**
     * Pulls server changes and merges them into the local database. showResult controls only the
     * first spinner and the closing success toast; the horizontal progress bar and the failure
     * toast appear either way.
     */
    private void syncRecords(boolean showResult) {
        // Reloads the active user before the task's dialogs read the session's username for their
        // messages.
        database.reloadActiveUser();
        new AsyncTask<Void, Integer, Response<JsonObject>>() {
            // spinnerDialog covers the wait for the server's answer; syncDialog shows a bar over
            // the readings once their count is known.
            ProgressDialog spinnerDialog, syncDialog;
            int totalCount;
            // Becomes true on the first progress update, so the switch from spinner to bar happens
            // only once.
            boolean started = false;

            @Override
            protected void onPreExecute() {
                spinnerDialog = DialogFactory.createProgressDialog(ActivityMain.this, getString(R.string.syncing_records),
                        UserDao.newUserSession(database).getUsername(), 0, true, ProgressDialog.STYLE_SPINNER);
                syncDialog = DialogFactory.createProgressDialog(ActivityMain.this, getString(R.string.syncing_records),
                        UserDao.newUserSession(database).getUsername(), 0, false, ProgressDialog.STYLE_HORIZONTAL);

                // With showResult false, nothing appears until the first progress update shows the
                // bar.
                if (showResult)
                    spinnerDialog.show();
            }

            @Override
            protected Response<JsonObject> doInBackground(Void... unused) {
                Response<JsonObject> response = ApiClient.fetchChanges(database, ActivityMain.this);

                // Proceeds only for a non-null response whose getException() is null. Every other path
                // returns null, which onPostExecute reports as "try again later".
                if (response != null && response.getException() == null) {
                    // A result without a Readings array returns null, and onPostExecute reports it
                    // as a failure.
                    JsonArray readings = response.getResult().getAsJsonArray("Readings");
                    if (readings == null)
                        return null;

                    totalCount = readings.size();
                    // The bar's maximum is the reading count. publishProgress(0) then swaps the
                    // spinner for the bar before any record is written.
                    syncDialog.setMax(totalCount);
                    publishProgress(0);

                    for (int i = 0; i < readings.size(); i++) {
                        JsonObject reading = readings.get(i).getAsJsonObject();
                        // Only the day part of RecordDate is kept, so readings are matched by
                        // calendar day: a day that already has a record is updated, and any other
                        // day gets a new record.
                        String date = WeightUtils.reformatDate(
                                reading.get("RecordDate").getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd");
                        if (database.recordExists(date)) {
                            // Both branches pass the same fields. A JSON null Notes is stored as
                            // an empty string, and isDeleted is carried over as a number.
                            database.updateRecord(WeightUtils.parseIsoDate(date),
                                    reading.get("Weight").getAsFloat(),
                                    reading.get("Unit").getAsString(),
                                    reading.get("Notes").isJsonNull() ? "" : reading.get("Notes").getAsString(),
                                    reading.get("isDeleted").getAsInt(), 1);
                        } else {
                            database.insertRecord(WeightUtils.parseIsoDate(date),
                                    reading.get("Weight").getAsFloat(),
                                    reading.get("Unit").getAsString(),
                                    reading.get("Notes").isJsonNull() ? "" : reading.get("Notes").getAsString(),
                                    reading.get("isDeleted").getAsInt(), 1);
                        }
                        // Reports the zero-based index of the reading just written. With 10
                        // readings the values run 0 from the call above the loop, then 0 through
                        // 9.
                        publishProgress(i);
                    }
                    // The server's SyncDate is stored only after every reading in the loop has
                    // been merged.
                    UserDao.setLastSyncDate(database, response.getResult().get("SyncDate").getAsString());

                    return response;
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if (!started) {
                    // The spinner may never have been shown when showResult is false, so it is
                    // dismissed only if it is visible.
                    if (spinnerDialog.isShowing())
                        spinnerDialog.dismiss();
                    started = true;
                    syncDialog.show();
                }

                syncDialog.setProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(Response<JsonObject> response) {
                // The spinner is dismissed on every outcome, including runs where no progress
                // update ever happened.
                spinnerDialog.dismiss();

                // Failure means a null response or a result that carries an "error" key; both show
                // try_again_later and skip the fragment refresh.
                if (response == null || response.getResult().has("error")) {
                    Toast.makeText(ActivityMain.this, getString(R.string.try_again_later), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (showResult)
                    Toast.makeText(getApplicationContext(), getString(R.string.sync_completed), Toast.LENGTH_SHORT).show();

                // Fragments are refreshed before the bar closes, so the history and stats tabs
                // show the merged records.
                refreshFragments();
                syncDialog.dismiss();
            }
        }.execute();
    }


    /**
     * Handles tab navigation.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab position and pager page index are the same number, so a tapped tab moves the pager
        // directly.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Tracks the screen shown for the given tab position.
     */
    private void trackScreen(int position) {
        // Only pages 0 to 2 have a screen name; any other position returns without tracking.
        AnalyticsTracker.Screen screenName;
        switch (position) {
            case 0:
                screenName = AnalyticsTracker.Screen.REGISTER;
                break;
            case 1:
                screenName = AnalyticsTracker.Screen.HISTORY;
                break;
            case 2:
                screenName = AnalyticsTracker.Screen.STATS;
                break;
            default:
                return;
        }

        AnalyticsTracker.trackScreen(screenName);
    }

    /**
     * Instantiates fragments that represent the three tabs.
     */
    private void createFragments() {
        // Must run before setupTabs, because the adapter's getItem returns these fields, which
        // stay null until this runs.
        registerFragment = new RegisterFragment();
        historyFragment = new WeightRecordFragment();
        statsFragment = new StatsFragment();
    }

    /**
     * Loads the information panel (ViewPager) with all the tabs.
     */
    private void setupTabs() {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Uses the framework FragmentManager to match the framework Fragment type that the v13
        // FragmentPagerAdapter works with.
        pagerAdapter = new MainPagerAdapter(getFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // A swipe selects the matching tab and tracks the screen; a tapped tab moves the pager
        // through onTabSelected.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
                trackScreen(position);
            }
        });

        // Generate label and tab listeners according to the number of tabs
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // One tab per adapter page, titled from getPageTitle, so the tab count always equals
            // getCount.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(pagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }

    /**
     * Generates a CSV and calls a share intent.
     */
    private void exportCsv() {

        // On success the exported file is offered to other apps; on failure an error toast uses
        // the task's progress dialog context.
        CsvExportTask exportCsv = new CsvExportTask(new ExportCallback() {
            @Override
            public void onExportFinished(boolean successful) {
                if (successful) {
                    shareCsv();
                } else {
                    WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_export_completed_error));
                }
            }
        });

        exportCsv.execute();
    }

    /**
     * Sends intent to share CSV file.
     */
    private void shareCsv() {
        // SEND_MULTIPLE carries a one-element list of URIs. The content URI goes through the app's
        // file provider to the same config_exportfilename that exportToBackupDir copies from
        // getFilesDir()/export/.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Weight Tracker ++ CSV File");

        ArrayList<Parcelable> uris = new ArrayList<>();
        Uri u = Uri.parse("content://com.garrania.weighttracker.fileprovider/export/"
                + getString(R.string.config_exportfilename));
        uris.add(u);

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Grants the receiving app read access to the content URI, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share CSV File ..."));
    }

    /**
     * Prepare AdView and interstitial ad.
     */
    private void setupAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The interstitial is prepared here, and the banner below is loaded with a request built
        // by AdsHelper.
        interstitialAd = AdsHelper.createInterstitial(this);

        // Initialize AdMob banner
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(AdsHelper.newAdRequestBuilder(this).build());
    }

    /**
     * Both answers reload the active user and refresh the tabs; only Yes also uploads the previous
     * account's records.
     */
    private void showSyncDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle("Sync records")
                .setMessage("These records are associated with another account. Would you like to sync them to this new account?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.reloadActiveUser();
                        syncPreviousAccount();
                        refreshFragments();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.reloadActiveUser();
                        refreshFragments();
                    }
                })
                .show();
    }

    private void syncPreviousAccount() {
        // Uploads the records stored under the "previousUser" configuration value. The callback
        // marks the records synced only when the server accepted them with status 200.
        ApiClient.uploadReadings(this, database, database.getConfigurationValue("previousUser"),
                new ApiClient.SyncStatusCallback() {
            public void onStatus(int status) {
                // The tabs refresh for every status, before the 200 check.
                refreshFragments();
                if (status != 200) return;
                database.markRecordsSynced();
                Toast.makeText(ActivityMain.this, "Account created - Records synced.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the UI thread because it changes view visibility. Called from onCreate, which is
     * already on that thread, so the runnable runs at once.
     */
    private void showAds() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        runOnUiThread(new Runnable() {
            public void run() {
                adView.setEnabled(true);
                adView.setVisibility(View.VISIBLE);
                adsContainer.setVisibility(View.VISIBLE);
                setupAds();
            }
        });
    }

    /**
     * Backup CSV file on external storage.
     */
    private void exportToSdCard() {
        // Without the write permission this only sends the request with code 112;
        // onRequestPermissionsResult runs the same export and copy once it is granted.
        boolean perm = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!perm) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            CsvExportTask exportCsv = new CsvExportTask(new ExportCallback() {
                @Override
                public void onExportFinished(boolean successful) {
                    if (successful) {
                        exportToBackupDir();
                    } else {
                        WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_export_completed_error));
                    }
                }
            });

            exportCsv.execute();
        }
    }

    /**
     * Copies generated CSV to the backup folder in external storage.
     */
    private void exportToBackupDir() {
        // mkdirs creates the backup folder and any missing parents; when the folder already exists
        // it returns false and the copy goes ahead.
        new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + getString(R.string.config_backupdir)).mkdirs();

        // Copies the export file by name from the internal export folder into the backup folder,
        // keeping the same file name.
        WeightUtils.copyFile(
                getString(R.string.config_exportfilename),
                getFilesDir() + "/export/",
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + getString(R.string.config_backupdir) + "/");

        WeightUtils.showToast(this, getString(R.string.text_pref_export_completed_successful));
    }

    /**
     * FragmentPagerAdapter tags each fragment it adds as "android:switcher:" plus the pager id
     * plus the item id, which by default is the position. Tab 2 is found under
     * "android:switcher:<pager id>:2". The lookup returns null for a page the adapter has not
     * created yet.
     */
    public Fragment getTabFragment(int position) {
        return getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pagerAdapter.getItemId(position));
    }

    /**
     * Each tab is refreshed only if its fragment is attached. The casts rely on positions 0, 1 and
     * 2 holding the types that getItem returns.
     */
    public void refreshFragments() {
        if (getTabFragment(0) != null)
            ((RegisterFragment) getTabFragment(0)).restoreState();

        if (getTabFragment(1) != null)
            ((WeightRecordFragment) getTabFragment(1)).refreshList();

        if (getTabFragment(2) != null)
            ((StatsFragment) getTabFragment(2)).refreshStats();
    }

    /**
     * Handles the results of the sign-in/sync screen and of the Import CSV file menu option.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 0 comes from the sign-in screen opened by menu_sync, and request 113 from
        // menu_import; other request codes are ignored.
        switch (requestCode) {

            case 0:
                switch (resultCode) {
                    case 1:
                        loggedIn = true;
                        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so
                        // menu_sync_now follows the new loggedIn value.
                        invalidateOptionsMenu();

                        // With a stored previousUser the user is asked first; without one the
                        // upload starts at once, with no dialog.
                        if (database.getConfigurationValue("previousUser") != null) {
                            showSyncDialog();
                        } else {
                            syncPreviousAccount();
                        }

                        break;

                    case 2:
                        loggedIn = true;
                        invalidateOptionsMenu();
                        // Runs a full sync with the spinner and the success toast shown.
                        syncRecords(true);
                        ApiClient.syncChanges();
                        break;

                    case 3:
                        // Clears the login flag and reloads the active user, so the tabs and the
                        // menu show the logged-out state.
                        loggedIn = false;
                        database.reloadActiveUser();
                        invalidateOptionsMenu();
                        refreshFragments();
                        break;
                }

                break;

            // Reads the whole chosen text document line by line, joins the lines with '\n' and
            // shows the text in a long toast. A missing file and a read error both end in the
            // unexpected_error toast.
            case 113:
                if (resultCode == RESULT_OK) {
                    String uri = data.getData().toString();
                    String path = data.getData() != null ? data.getData().getPath() : "";

                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());

                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder total = new StringBuilder();
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line).append('\n');
                        }
                        r.close();

                        Toast.makeText(this, total, Toast.LENGTH_LONG).show();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    /**
     * Activity entry point. Initializes analytics, instantiates fragments for
     * the tab layout and gives a first run experience.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Analytics is set up before any screen can be tracked, and SSL before any API call in
        // this activity.
        AnalyticsTracker.initTracker((WeightTrackerApplication) getApplication());
        ApiClient.configureSsl(this);

        context = this;
        database = new WeightDatabase(this);
        AppInfo appInfo = new AppInfo(context);

        adsContainer = (LinearLayout) findViewById(R.id.adsContainer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // checkAppUpgrade runs only when initFirstRun returns false. The FirstAppRun block
        // after it runs once, because it stores false for the flag.
        if (!WeightUtils.initFirstRun(context, prefs)) {
            WeightUtils.checkAppUpgrade(context, prefs);
        }

        if (prefs.getBoolean("FirstAppRun", true)) {
            WeightUtils.migrateOldPreferences(this);

            prefs.edit().putBoolean("FirstAppRun", false).apply();
            prefs.edit().putInt("AppVersionCode", appInfo.getVersionCode()).apply();
        }

        // Set to true on every launch of this activity, whatever the first-run checks found.
        prefs.edit().putBoolean("RefreshFragmentStats", true).apply();
        createFragments();
        setupTabs();

        // Read before the background init. onPostExecute starts a quiet sync only after
        // ApiClient.init has finished, so a sync never begins before the client is set up.
        loggedIn = UserDao.isLoggedIn(database);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ApiClient.init(ActivityMain.this, database);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (loggedIn)
                    syncRecords(false);
            }
        }.execute();

        // Runs last, after the tabs and the sync setup.
        showAds();
    }

    /**
     * Inflate and manage the activity's action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // setVisible takes a primitive, so this relies on loggedIn having been set in onCreate;
        // unboxing a null Boolean would throw.
        menu.findItem(R.id.menu_sync_now).setVisible(loggedIn);
        menu.findItem(R.id.menu_remove_ads).setVisible(adsRemoved);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the action bar clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items fall through to return true; unhandled ones go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, ActivityPreferences.class));
                break;
            case R.id.menu_import:
                // Action button for importing a CSV file
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("text/*");
                // The result comes back to onActivityResult under request code 113.
                startActivityForResult(intent, 113);
                break;
            case R.id.menu_share:
                // Action button to export a CSV file
                exportCsv();
                break;
            case R.id.menu_csv_sdcard:
                exportToSdCard();
                break;
            case R.id.menu_sync:
                // Request code 0 sends the sign-in screen's result code to the first branch of
                // onActivityResult.
                startActivityForResult(new Intent(this, ActivitySignSync.class), 0);
                break;
            case R.id.menu_sync_now:
                syncRecords(true);
                break;
            case R.id.menu_whatsnew:
                WeightUtils.showChangelog(context);
                break;
            case R.id.menu_about:
                WeightUtils.showAboutDialog(context);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] results) {
        super.onRequestPermissionsResult(rc, perms, results);

        // 112 matches the request in exportToSdCard. A grant runs the same export and copy; a
        // denial, or an empty result from a cancelled request, shows no_write_permission.
        if (rc == 112) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                CsvExportTask exportCsv = new CsvExportTask(new ExportCallback() {
                    @Override
                    public void onExportFinished(boolean successful) {
                        if (successful) {
                            exportToBackupDir();
                        } else {
                            WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_export_completed_error));
                        }
                    }
                });

                exportCsv.execute();
            } else {
                Toast.makeText(this, getString(R.string.no_write_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reports the current tab each time the activity returns to the foreground; page
        // changes in between are tracked by the page listener.
        trackScreen(pager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The tabs pager adapter, provides fragments for each of the
     * sections in the app.
     */
    public class MainPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        /**
         * Serves the fragments created in createFragments; the FragmentManager asks getItem only
         * for pages it does not already hold.
         */
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 return null, which never happens while getCount is 3.
            switch (position) {
                case 0:
                    return registerFragment;
                case 1:
                    return historyFragment;
                case 2:
                    return statsFragment;
                default:
                    return null;
            }
        }

        /**
         * Disables the adapter's saved state.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getCount() {
            // setupTabs adds one tab for each index below this value, and getPageTitle() reads FragmentName
            // at each index. The FragmentName array therefore needs at least 3 entries.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Loads the FragmentName array on every call; position must be a valid index into it.
            return getResources().getStringArray(R.array.FragmentName)[position];
        }
    }

    /**
     * Called on the UI thread from CsvExportTask.onPostExecute, with the value
     * DataBackup.exportRecords returned.
     */
    interface ExportCallback {
        void onExportFinished(boolean successful);
    }
}
