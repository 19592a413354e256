/*
 * Hosts the app's settings screen. The activity puts one SettingsFragment into its content view
 * and listens to the default SharedPreferences: it pushes unit changes into the fragment's cached
 * unit strings, and it recreates itself when the theme changes. The fragment builds its preference
 * tree from XML plus FAQ entries from string arrays. Clicks are routed by preference key to
 * dialogs that edit height, birth date, goal dates and goal weights, and summaries are rebuilt
 * from stored values after each save and on every resume. Backup and restore first check the
 * storage write permission, then run as AsyncTasks that show a shared progress dialog, store their
 * outcome in a field and report through a listener to a Runnable that shows a toast.
 */
package com.garrania.weighttracker;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrania.weighttracker.data.UserDao;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.numberpicker.NumberPickerStyle;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.DataBackup;
import com.garrania.weighttracker.util.WeightUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Settings activity whose body is entirely the SettingsFragment; it also owns the preference
 * listener, so unit and theme changes reach the fragment through the fragment field.
 */
public class ActivityPreferences extends ThemedActivity {

    /**
     * Simple class name, used as the prefix of the stored key "<tag>_current_preference_theme".
     */
    public final String tag = getClass().getSimpleName();

    // Preference Change Listeners
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // SharedPreferences keeps change listeners only through weak references, so this listener
        // stays registered only while the field holds it, and onDestroy unregisters it.
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Keys not listed here are ignored, including every goal and backup key; for those,
            // the fragment rebuilds its own summaries after saving.
            switch (key) {
                case "WeightUnits":
                    // A weight unit change raises the RecreateMainActivity flag. The fragment's
                    // cached unit is then replaced before updateGoalSummaries runs, because that
                    // method converts with the field, not the preference.
                    prefs.edit().putBoolean("RecreateMainActivity", true).apply();
                    if (fragment != null) fragment.weightUnits = prefs.getString("WeightUnits", "lb");
                    if (fragment != null) fragment.updateGoalSummaries();
                    break;
                case "LengthUnits":
                    // Same pattern for lengths: the cached unit is refreshed first, because
                    // updateProfileSummaries and showHeightDialog both read lengthUnits.
                    if (fragment != null) fragment.lengthUnits = prefs.getString("LengthUnits", "in");
                    if (fragment != null) fragment.updateProfileSummaries();
                    break;
                case "UserGender":
                    // Resets the summary to "%s", which a ListPreference shows as its selected
                    // entry; this replaces the "not set" text that updateProfileSummaries puts
                    // there while the key is absent.
                    if (fragment != null) fragment.findPreference("UserGender").setSummary("%s");
                    break;
                case "UserHeight":
                    // Only the cached unit is refreshed here; the height dialog's save handler
                    // calls updateProfileSummaries itself to rebuild the summary.
                    fragment.lengthUnits = prefs.getString("LengthUnits", "in");
                    break;
                case "preference_theme":
                    // Falls back to "dark" when unset. The value is saved under the tag-prefixed
                    // key before any recreate(); a value other than "light" or "dark" is stored
                    // but changes no theme.
                    String theme = prefs.getString("preference_theme", "dark");
                    prefs.edit().putString(tag + "_current_preference_theme", theme).apply();
                    switch (theme) {
                        case "light":
                            setTheme(R.style.Light);
                            recreate();
                            break;
                        case "dark":
                            setTheme(R.style.Dark);
                            recreate();
                            break;
                    }
            }
        }
    };

    SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is created on each onCreate, including after recreate(), and replace()
        // swaps out any fragment already in the content view. The field is set before the listener
        // is registered, so callbacks reach this instance.
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so each creation of the activity pairs
        // one registration with one removal.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Show the Up button in the action bar.
        assert getActionBar() != null;
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so returning to this screen from another activity reports it
        // again.
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.PREFERENCES);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops callbacks into an activity that is being torn
        // down, including one destroyed by the theme's recreate().
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    /**
     * Fragment holding the app's preferences.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * context is the hosting activity. dbHelper is created once in onCreate and closed in
         * onStop and after each background task. prefs is the same default SharedPreferences the
         * activity listens to.
         */
        Context context;
        WeightDatabase dbHelper;
        /**
         * Set in onCreate when UserDao reports a logged-in user; it disables the preference keyed
         * "Backup".
         */
        boolean backupDisabled;
        SharedPreferences prefs;

        /**
         * Unit choices cached in onCreate and refreshed by the activity's listener. Summaries and
         * dialogs convert stored values into these units, so they must be current before either
         * runs.
         */
        String weightUnits;
        String lengthUnits;

        /**
         * Pickers are fields rather than locals because the Save handlers read them after the
         * builder method has returned; each opening of a dialog replaces them.
         */
        private NumberPickerStyle weightPicker;
        private NumberPickerStyle tenthPicker;
        NumberPickerStyle heightPicker;
        NumberPickerStyle heightTenthPicker;

        /**
         * Shared by the birth date and goal date dialogs. Each opening points it at the new
         * dialog's picker, and the Update handlers read whichever picker it holds when clicked.
         */
        DatePicker datePicker;

        Preference genderPref;
        Preference heightPref;

        // AsyncTask
        private ProgressDialog progressDialog = null;
        /**
         * Written on the background thread in doInBackground and read by the Runnables after
         * onPostExecute; this is how the Runnables learn the result, since the boolean passed to
         * OnCompleteListener is not used.
         */
        boolean backupSuccess;
        boolean restoreSuccess;

        /**
         * Callback handed to BackupTask and RestoreTask; onPostExecute invokes it on the main
         * thread with the task's result.
         */
        interface OnCompleteListener {
            void onComplete(boolean success);
        }

        /**
         * Main-thread completion for a backup. On success it shows a toast and refreshes the
         * BackupDB summary so the new last backup time appears; on failure it only shows a toast.
         */
        private Runnable backupDone = new Runnable() {
            @Override
            public void run() {
                if (backupSuccess) {
                    WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_backup_completed_successful));
                    updateBackupSummary();
                } else {
                    WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_backup_completed_error));
                }
            }
        };

        /**
         * On success it also calls WeightUtils.requestRefresh with both flags true, as the weight
         * dialog does after a save, before refreshing the backup summary.
         */
        private Runnable restoreDone = new Runnable() {
            @Override
            public void run() {
                if (restoreSuccess) {
                    WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_restore_completed_successful));
                    WeightUtils.requestRefresh(prefs, true, true);
                    updateBackupSummary();
                } else {
                    WeightUtils.showToast(progressDialog.getContext(), getString(R.string.text_pref_restore_completed_error));
                }
            }
        };

        /**
         * Passed as the task parameter by startRestoreTask; the Restore button in
         * showRestoreDialog sets it to false first, so that dialog always starts a restore with
         * merge false.
         */
        boolean mergeData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            context = getActivity();

            // One helper serves the whole fragment. onStop and both background tasks call close()
            // on it, and later calls from onResume or the click handlers use the same object.
            dbHelper = new WeightDatabase(context);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            weightUnits = prefs.getString("WeightUnits", "lb");
            lengthUnits = prefs.getString("LengthUnits", "in");

            heightPref = findPreference("UserHeight");
            genderPref = findPreference("UserGender");

            // Builds the preference tree from XML; addFaqPreferences and every later
            // findPreference lookup depend on this having run.
            addPreferencesFromResource(R.xml.preferences);

            addFaqPreferences();

            // The RecoverData entry stays only when the database reports track data to import.
            if (!dbHelper.hasTrackData()) {
                getPreferenceScreen().removePreference(findPreference("RecoverData"));
            }

            // Only the "Backup" entry is disabled here. BackupDB, the key that
            // onPreferenceTreeClick handles, is disabled separately in onResume when the record
            // count is zero.
            backupDisabled = UserDao.isLoggedIn(dbHelper);
            if (backupDisabled)
                findPreference("Backup").setEnabled(false);
        }

        /**
         * Adds one plain preference per FAQ title, pairing it with the summary at the same index
         * of the companion array. The summary array must be at least as long, or the loop throws
         * ArrayIndexOutOfBoundsException. Keys are numbered by position, so three permission
         * titles give FAQPermission0, FAQPermission1 and FAQPermission2. None of these keys has a
         * case in onPreferenceTreeClick, so clicking one does nothing.
         */
        private void addFaqPreferences() {

            // Permissions
            String[] permissionKeys = getResources().getStringArray(R.array.pref_faq_permissions);
            String[] permissionValues = getResources().getStringArray(R.array.pref_faq_permissions_summary);
            PreferenceCategory permissionsCategory = (PreferenceCategory) this.findPreference("PrefCatPermissions");
            for (int i = 0; i < permissionKeys.length; i++) {
                Preference preference = new Preference(context);
                preference.setTitle(permissionKeys[i]);
                preference.setSummary(permissionValues[i]);
                permissionsCategory.addPreference(preference);
                preference.setKey("FAQPermission" + String.valueOf(i));
            }

            // Information
            String[] informationKeys = getResources().getStringArray(R.array.pref_faq_information);
            String[] informationValues = getResources().getStringArray(R.array.pref_faq_information_summary);
            PreferenceCategory informationCategory = (PreferenceCategory) this.findPreference("PrefCatInformation");
            // Same pairing for the information category, keyed FAQInformation0, FAQInformation1
            // and so on.
            for (int i = 0; i < informationKeys.length; i++) {
                Preference preference = new Preference(context);
                preference.setTitle(informationKeys[i]);
                preference.setSummary(informationValues[i]);
                informationCategory.addPreference(preference);
                preference.setKey("FAQInformation" + String.valueOf(i));
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The base class is called first so that a nested PreferenceScreen opens its dialog,
            // which setupDialogHomeButton then fetches through getDialog().
            super.onPreferenceTreeClick(preferenceScreen, preference);

            if (preference instanceof PreferenceScreen) setupDialogHomeButton((PreferenceScreen) preference);

            String prefKey = preference.getKey();
            // A preference with no key yields null, and switching on a null String throws
            // NullPointerException, so null becomes an empty string that matches no case.
            if (prefKey == null) prefKey = "";

            String promptText;

            switch (prefKey) {
                case "BackupDB":
                    // Both storage actions go through a permission check that either starts the
                    // work now or defers it to onRequestPermissionsResult.
                    checkBackupPermission();
                    break;

                case "RestoreDB":
                    checkRestorePermission();
                    break;

                case "UserHeight":
                    showHeightDialog();
                    break;

                case "UserBirthDate":
                    showBirthDateDialog();
                    break;

                case "RateApp":
                    WeightUtils.openMarketPage(context);
                    // Marks the app as rated; onResume removes the RateApp entry the next time the
                    // screen resumes.
                    preference.getEditor().putBoolean("AppRated", true).apply();
                    break;

                // Goal dates and goal weights each use one shared dialog, given the preference key
                // to write and a title.
                case "GoalStartDate":
                    promptText = "Set start date:";
                    showDatePicker(prefKey, promptText);
                    break;

                case "GoalEndDate":
                    promptText = "Set goal date:";
                    showDatePicker(prefKey, promptText);
                    break;

                case "GoalStartWeight":
                    promptText = "Enter start weight:";
                    showWeightDialog(prefKey, promptText);
                    break;

                case "GoalEndWeight":
                    promptText = "Enter goal weight:";
                    showWeightDialog(prefKey, promptText);
                    break;

                case "RecoverData":
                    // importTrackData returns the number of records copied, or a negative value on
                    // error; zero is reported as "0 record(s) restored".
                    int numRestored = dbHelper.importTrackData(getActivity());
                    Toast toast;
                    if (numRestored < 0) toast = Toast.makeText(getActivity(), "Error occurred restoring old app db.", Toast.LENGTH_LONG);
                    else toast = Toast.makeText(getActivity(), String.valueOf(numRestored) + " record(s) restored from old app db.", Toast.LENGTH_LONG);
                    toast.show();

                    // RefreshRecordData is set even after a failed import, so the flag alone does
                    // not mean data changed.
                    prefs.edit()
                            .putBoolean("RefreshRecordData", true)
                            .apply();
                    break;
            }
            // Always false, whatever case ran, so the base handling is never told the click was
            // consumed.
            return false;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Request codes match the ones passed by checkBackupPermission (115) and
            // checkRestorePermission (116).
            switch (requestCode) {
                case 115:
                    // An empty grantResults array counts as a denial and only shows a toast.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        startBackupTask();
                    else
                        Toast.makeText(getActivity(), getString(R.string.no_write_permission_backup), Toast.LENGTH_LONG).show();
                    break;

                case 116:
                    // A grant for restore opens the confirmation dialog rather than restoring at
                    // once.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        showRestoreDialog();
                           // Show restore dialog
                    else
                        Toast.makeText(getActivity(), getString(R.string.no_write_permission_restore), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // findPreference returns null once RateApp has been removed, so the check keeps the
            // removal from running a second time.
            if (prefs.getBoolean("AppRated", false) && findPreference("RateApp") != null) {
                getPreferenceScreen().removePreference(findPreference("RateApp"));
            }

            // Summaries are rebuilt from stored values on every resume, so changes made while the
            // screen was away show up.
            updateBackupSummary();
            updateProfileSummaries();
            updateGoalSummaries();

            // BackupDB is disabled when there are no records to back up; no code in this class
            // enables it again while the fragment lives.
            if (dbHelper.countAllRecords() == 0) {
                findPreference("BackupDB").setEnabled(false);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Closes the helper whenever the fragment stops. The same dbHelper object is used
            // again after a restart, since it is created only in onCreate.
            dbHelper.close();
        }

        /**
         * Checks WRITE_EXTERNAL_STORAGE. When granted, the backup starts at once; otherwise the
         * system prompt is shown and the answer arrives in onRequestPermissionsResult with code
         * 115.
         */
        private void checkBackupPermission() {

            boolean isPermitted = (ContextCompat.checkSelfPermission(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (!isPermitted)
                FragmentCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        115);
            else
               startBackupTask();
        }

        private void startBackupTask() {
            // The listener ignores its success argument and runs backupDone, which reads the
            // backupSuccess field set by the task.
            BackupTask backupTask = new BackupTask(new OnCompleteListener() {
                @Override
                public void onComplete(boolean success) {
                    backupDone.run();
                }
            });
            backupTask.execute();
        }


        /**
         * Same check as the backup path, with code 116 and the restore dialog as the action once
         * permission is held.
         */
        private void checkRestorePermission() {

            boolean isPermitted = (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (!isPermitted)
                FragmentCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        116);
            else
                showRestoreDialog();
        }

        private void startRestoreTask() {
            RestoreTask restoreTask = new RestoreTask(new OnCompleteListener() {
                @Override
                public void onComplete(boolean success) {
                    restoreDone.run();
                }
            });
            // mergeData becomes params[0] in RestoreTask.doInBackground.
            restoreTask.execute(mergeData);
        }

        public void showRestoreDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_restore_database, null);

            // readBackupSummary's three strings are used by index: entry count, first entry and
            // last entry.
            String[] items = WeightUtils.readBackupSummary(context);

            TextView tvEntries = (TextView) dialogView.findViewById(R.id.tvEntries);
            tvEntries.setText(items[0]);

            TextView tvFirstEntry = (TextView) dialogView.findViewById(R.id.tvFirstEntry);
            tvFirstEntry.setText(items[1]);

            TextView tvLastEntry = (TextView) dialogView.findViewById(R.id.tvLastEntry);
            tvLastEntry.setText(items[2]);

            alertDialog.setTitle("Restore Database");
            alertDialog.setView(dialogView);

            // When items[0] equals "None", no Restore button is added, so the dialog offers only
            // Cancel.
            if (!items[0].equals("None")) {
                alertDialog.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mergeData = false;
                        startRestoreTask();
                    }
                });
            }

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialog.create();
            alertDialog.show();
        }


        /**
         * Each summary shows either the formatted stored value or the "not set" string, and every
         * findPreference result is null-checked before use.
         */
        private void updateProfileSummaries() {

            if (prefs.contains("UserBirthDate")) {
                if (findPreference("UserBirthDate") != null)
                    findPreference("UserBirthDate").setSummary(
                            WeightUtils.formatDateOrNone(
                                    prefs.getString("UserBirthDate", null)));
            } else {
                if (findPreference("UserBirthDate") != null)
                    findPreference("UserBirthDate").setSummary(context.getString(R.string.text_not_set));
            }

            // Height is stored as two ints plus the unit it was entered in (UserHeightUnit) and
            // converted to lengthUnits for display, so switching units changes the summary without
            // rewriting the stored numbers.
            if (prefs.contains("UserHeight")) {
                if (findPreference("UserHeight") != null)
                    findPreference("UserHeight").setSummary(
                            WeightUtils.formatHeight(
                                    WeightUtils.convertLength(
                                            prefs.getInt("UserHeight", 0),
                                            prefs.getInt("UserHeightDecimal", 0),
                                            prefs.getString("UserHeightUnit", "in"),
                                            lengthUnits), lengthUnits));
            } else {
                if (findPreference("UserHeight") != null)
                    findPreference("UserHeight").setSummary(context.getString(R.string.text_not_set));
            }

            // Gender only ever gets the "not set" summary here; once a value exists, the summary
            // is left as set elsewhere, such as the "%s" applied by the activity's listener.
            if (!prefs.contains("UserGender")) if (findPreference("UserGender") != null)
                findPreference("UserGender").setSummary(context.getString(R.string.text_not_set));
        }

        /**
         * Same not-set-or-formatted pattern for the goal entries; dates pass through
         * formatDateOrNone from their stored strings.
         */
        private void updateGoalSummaries() {

            if (prefs.contains("GoalStartDate")) {
                if (findPreference("GoalStartDate") != null)
                    findPreference("GoalStartDate").setSummary(WeightUtils.formatDateOrNone(prefs.getString("GoalStartDate", null)));
            } else {
                if (findPreference("GoalStartDate") != null) findPreference("GoalStartDate").setSummary(context.getString(R.string.text_not_set));
            }

            if (prefs.contains("GoalEndDate")) {
                if (findPreference("GoalEndDate") != null)
                    findPreference("GoalEndDate").setSummary(WeightUtils.formatDateOrNone(prefs.getString("GoalEndDate", null)));
            } else {
                if (findPreference("GoalEndDate") != null) findPreference("GoalEndDate").setSummary(context.getString(R.string.text_not_set));
            }

            // Both goal weights are floats read in the single GoalWeightUnit key, defaulting to
            // "lb", and converted to the cached weightUnits. The -1 default is never reached
            // because contains() is checked first.
            if (prefs.contains("GoalStartWeight")) {
                if (findPreference("GoalStartWeight") != null)
                    findPreference("GoalStartWeight").setSummary(
                            WeightUtils.formatWeight(
                                    WeightUtils.convertWeight(
                                            prefs.getFloat("GoalStartWeight", -1),
                                            prefs.getString("GoalWeightUnit", "lb"),
                                            weightUnits), weightUnits));
            } else {
                if (findPreference("GoalStartWeight") != null) findPreference("GoalStartWeight").setSummary(context.getString(R.string.text_not_set));
            }

            if (prefs.contains("GoalEndWeight")) {
                if (findPreference("GoalEndWeight") != null)
                    findPreference("GoalEndWeight").setSummary(
                            WeightUtils.formatWeight(
                                    WeightUtils.convertWeight(
                                            prefs.getFloat("GoalEndWeight", -1),
                                            prefs.getString("GoalWeightUnit", "lb"),
                                            weightUnits), weightUnits));
            } else {
                if (findPreference("GoalEndWeight") != null) findPreference("GoalEndWeight").setSummary(context.getString(R.string.text_not_set));
            }
        }

        /**
         * The summary depends first on the external storage check, then on the stored backup date.
         * The pattern pairs hh with a, a 12-hour clock with an AM/PM marker, so 14:05:09 prints as
         * 02:05:09 PM.
         */
        private void updateBackupSummary() {
            if (WeightUtils.checkExternalStorage(context, false)) {
                Date lastBackupDate = WeightUtils.getBackupDate(context);
                if (lastBackupDate != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                    Preference backupPref = findPreference("BackupDB");
                    backupPref.setSummary(String.format("Last backup: %s", formatter.format(lastBackupDate)));
                } else {
                    findPreference("BackupDB").setSummary("Last backup : Never");
                }
            } else {
                // Shown whenever checkExternalStorage returns false, whatever backup was made
                // earlier.
                findPreference("BackupDB").setSummary("SD card is not available.");
            }
        }

        private void showBirthDateDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_pick_birth_date, null);

            alertDialog.setTitle(context.getString(R.string.text_birth_date));
            alertDialog.setView(dialogView);

            Calendar birthCal = Calendar.getInstance();
            // The picker starts at the stored birth date, or twenty years before today when none
            // is saved.
            if (prefs.contains("UserBirthDate"))
                birthCal.setTime(WeightUtils.parseIsoDate(prefs.getString("UserBirthDate", null)));
            else
                birthCal.add(Calendar.YEAR, -20);

            datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
            datePicker.updateDate(birthCal.get(Calendar.YEAR), birthCal.get(Calendar.MONTH), birthCal.get(Calendar.DAY_OF_MONTH));

            alertDialog.setPositiveButton(context.getResources().getString(R.string.TextUpdate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // DatePicker months run 0 to 11, hence the +1. Zero padding gives a
                    // fixed-width year-month-day string, so month index 0 and day 5 become
                    // "-01-05"; parseIsoDate is later given this string.
                    prefs.edit()
                            .putString("UserBirthDate", String.format("%d-%02d-%02d",
                                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()))
                            .apply();
                    // The summary is refreshed directly, since the activity listener has no case
                    // for UserBirthDate.
                    updateProfileSummaries();
                }
            });

            alertDialog.setNegativeButton(context.getResources().getString(R.string.TextCancel), null);
            alertDialog.create();
            alertDialog.show();
        }

        private void showHeightDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_user_height_metric, null);

            alertDialog.setView(dialogView);

            // The height layout reuses the weight dialog's picker ids, numberPickerWeight and
            // numberPickerTenth.
            heightPicker = (NumberPickerStyle) dialogView.findViewById(R.id.numberPickerWeight);
            heightTenthPicker = (NumberPickerStyle) dialogView.findViewById(R.id.numberPickerTenth);

            // Set dialog title and range based on metric or US
            if (lengthUnits.equals("in")) {
                // Under "in" the pickers span 2 to 10 and 0 to 11; any other unit gives 0 to 10
                // and 0 to 99.
                alertDialog.setTitle(context.getString(R.string.preference_dialog_title_height_us));
                heightPicker.setRange(2,10);
                heightTenthPicker.setRange(0,11);
            } else {
                alertDialog.setTitle(context.getString(R.string.preference_dialog_title_height_metric));
                heightPicker.setRange(0,10);
                heightTenthPicker.setRange(0,99);
            }

            // Convert stored height to current units
            int[] userHeightArray = WeightUtils.convertLength(
                    prefs.getInt("UserHeight", lengthUnits.equals("in") ? 5 : 1),
                    prefs.getInt("UserHeightDecimal", lengthUnits.equals("in") ? 0 : 5),
                    prefs.getString("UserHeightUnit", "in"),
                    lengthUnits);

            // Set current value to previous user height
            heightPicker.setCurrent(userHeightArray[0]);
            // With no saved height, the start values are 5 and 0 under "in", or 1 and 5 otherwise,
            // and the stored unit falls back to "in". The two results of convertLength then fill
            // the two pickers in order.
            heightTenthPicker.setCurrent(userHeightArray[1]);

            heightPicker.updateView();
            heightTenthPicker.updateView();

            alertDialog.setPositiveButton(context.getResources().getString(R.string.TextSave), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    heightPicker.updateView();
                    heightTenthPicker.updateView();
                    // The pair is saved with the current LengthUnits preference as its unit, so
                    // later displays convert from that unit, and RecreateMainActivity is flagged.
                    // The summary is rebuilt here because the listener's UserHeight case only
                    // refreshes the cached unit.
                    prefs.edit()
                            .putInt("UserHeight", heightPicker.getCurrent())
                            .putInt("UserHeightDecimal", heightTenthPicker.getCurrent())
                            .putString("UserHeightUnit", prefs.getString("LengthUnits", "in"))
                            .putBoolean("RecreateMainActivity", true)
                            .apply();
                    updateProfileSummaries();
                }
            });

            alertDialog.setNegativeButton(context.getResources().getString(R.string.TextCancel), null);
            alertDialog.create();
            alertDialog.show();
        }

        /**
         * Edits GoalStartWeight or GoalEndWeight, as named by prefName. The whole-number picker
         * spans 0 to 999 and the fraction picker spans 0 to 9 for "lb" or 0 to 99 otherwise.
         */
        private void showWeightDialog(final String prefName, String dialogPrompt) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_enter_weight, null);

            alertDialog.setTitle(dialogPrompt);
            alertDialog.setView(dialogView);

            weightPicker = (NumberPickerStyle) dialogView.findViewById(R.id.numberPickerWeight);
            tenthPicker = (NumberPickerStyle) dialogView.findViewById(R.id.numberPickerTenth);

            weightPicker.setRange(0,999);
            tenthPicker.setRange(0, weightUnits.equals("lb") ? 9 : 99);

            // Get stored weight and convert to current weight units
            double currentWeight = WeightUtils.convertWeight(
                    prefs.getFloat(prefName, 150),
                    prefs.getString("GoalWeightUnit", "lb"),
                    weightUnits);

            // Set current weight to previous goal weight
            weightPicker.setCurrent(WeightUtils.integerPart(currentWeight));
            // A missing weight starts at 150 in GoalWeightUnit (default "lb") before conversion;
            // integerPart and decimalPart split the converted value between the two pickers.
            tenthPicker.setCurrent(WeightUtils.decimalPart(currentWeight));

            weightPicker.updateView();
            tenthPicker.updateView();

            alertDialog.setPositiveButton(context.getResources().getString(R.string.TextSave), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    weightPicker.updateView();
                    tenthPicker.updateView();
                    // Saving writes GoalWeightUnit from the current WeightUnits preference. Both
                    // goal weights share that key, so after this save the other goal's stored
                    // number is also read in this unit.
                    prefs.edit()
                            .putFloat(prefName, (float) WeightUtils.combineDecimal(weightPicker.getCurrent(), tenthPicker.getCurrent()))
                            .putString("GoalWeightUnit", prefs.getString("WeightUnits", "lb"))
                            .apply();
                    // requestRefresh is called with both flags true, as after a successful
                    // restore, and the goal summaries are rebuilt directly.
                    WeightUtils.requestRefresh(prefs, true, true);
                    updateGoalSummaries();
                }
            });

            alertDialog.setNegativeButton(context.getResources().getString(R.string.TextCancel), null);
            alertDialog.create();
            alertDialog.show();
        }

        private void showDatePicker(final String prefName, String dialogPrompt) {
            // Show DatePicker dialog so user can enter a date
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            // Goal date editor keyed by prefName. It reuses the birth date layout and opens on
            // today's date when the key is unset.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_pick_birth_date, null);

            alertDialog.setTitle(dialogPrompt);
            alertDialog.setView(dialogView);

            Calendar goalTargetDateCal = Calendar.getInstance();
            if (prefs.contains(prefName))
                goalTargetDateCal.setTime(WeightUtils.parseIsoDate(prefs.getString(prefName, null)));

            datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
            datePicker.updateDate(goalTargetDateCal.get(Calendar.YEAR), goalTargetDateCal.get(Calendar.MONTH), goalTargetDateCal.get(Calendar.DAY_OF_MONTH));

            alertDialog.setPositiveButton(context.getResources().getString(R.string.TextUpdate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stored in the same zero-padded year-month-day form as the birth date, then
                    // reflected by updateGoalSummaries.
                    prefs.edit()
                            .putString(prefName, String.format("%d-%02d-%02d",
                                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()))
                            .apply();
                    updateGoalSummaries();
                }
            });

            alertDialog.setNegativeButton(context.getResources().getString(R.string.TextCancel), null);
            alertDialog.create();
            alertDialog.show();
        }

        // Make the home button of a nested preference screen's dialog dismiss it
        public void setupDialogHomeButton(PreferenceScreen preference) {
            // getDialog() returns null until the nested screen has been shown, and then nothing is
            // changed; this is why onPreferenceTreeClick calls super first.
            final Dialog dialog = preference.getDialog();

            if (dialog != null) {
                ActionBar bar = dialog.getActionBar();
                // Turns on the Up affordance in the dialog's own action bar; the click listeners
                // below are what make it dismiss the dialog.
                bar.setDisplayHomeAsUpEnabled(true);

                View homeBtn = dialog.findViewById(android.R.id.home);

                if (homeBtn != null) {
                    View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };

                    // Prepare yourselves for some hacky programming
                    ViewParent homeBtnContainer = homeBtn.getParent();

                    // The home button may sit inside a FrameLayout
                    if (homeBtnContainer instanceof FrameLayout) {
                        // When the home view's FrameLayout sits inside a LinearLayout, the
                        // listener goes on that LinearLayout so the whole surrounding area
                        // responds. Otherwise it goes on the FrameLayout, and when the parent is
                        // no FrameLayout at all, on the home view itself.
                        ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                        if (containerParent instanceof LinearLayout) {
                            // Set the whole surrounding view as clickable
                            containerParent.setOnClickListener(dismissDialogClickListener);
                        } else {
                            // Just set it on the home button's container
                            ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                        }
                    } else {
                        // The 'If all else fails' default case
                        homeBtn.setOnClickListener(dismissDialogClickListener);
                    }
                }
            }
        }

        /**
         * Runs the export off the main thread. onPreExecute shows the progress dialog and stores
         * it in the shared field, doInBackground writes the file and records backupSuccess, and
         * onPostExecute hands the result to the listener on the main thread.
         */
        private class BackupTask extends AsyncTask<Void, Void, Boolean> {

            private OnCompleteListener listener;

            BackupTask(OnCompleteListener listener) {
                this.listener = listener;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Exports to the file named by config_backupfilename; the outcome is kept in the
                // fragment field as well as returned.
                backupSuccess = DataBackup.exportRecordsFile(context,
                        context.getResources().getString(R.string.config_backupfilename),
                        dbHelper);
                // Closes the shared helper and dismisses the shared progress dialog once the
                // export has finished, before onPostExecute runs.
                dbHelper.close();
                progressDialog.dismiss();
                return backupSuccess;
            }

            /**
             * With a null listener the result is dropped and no toast appears.
             */
            protected void onBackupResult(Boolean result) {
                if (listener != null) {
                    listener.onComplete(result);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onBackupResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Indeterminate progress dialog, stored in the field that doInBackground dismisses
                // and backupDone reads for its context.
                progressDialog = ProgressDialog.show(context, "Please wait...", "Doing backup ...", true);
            }
        }

        /**
         * Mirror of BackupTask for restoring; its single Boolean parameter is the merge flag from
         * startRestoreTask.
         */
        private class RestoreTask extends AsyncTask<Boolean, Void, Boolean> {

            private OnCompleteListener listener;

            RestoreTask(OnCompleteListener listener) {
                this.listener = listener;
            }

            @Override
            protected Boolean doInBackground(Boolean... params) {
                // Exactly one parameter is expected; execute() with no arguments would fail at
                // params[0].
                restoreSuccess = DataBackup.restoreBackup(context, dbHelper, params[0]); // Boolean merge data
                dbHelper.close();
                progressDialog.dismiss();
                return restoreSuccess;
            }

            protected void onRestoreResult(Boolean result) {
                // With a null listener the result is dropped and restoreDone never runs.
                if (listener != null) listener.onComplete(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onRestoreResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Same shared progress dialog as the backup path; restoreDone reads its context
                // for the toast.
                progressDialog = ProgressDialog.show(context, "Please wait...", "Restore backup ...", true);
            }
        }
    }
}
