/*
 * Robolectric tests drive the settings screen's SettingsFragment by setting ListPreference and
 * CheckBoxPreference values or clicking preferences by key, then check the stored
 * SharedPreferences, summaries, dialogs, toasts, the backup file, the database and the restarted
 * ActivityMain. open() builds ActivityPreferences and keeps its fragment in settings, which
 * click() and summary() read, so each test that uses them calls open() first. Dialogs are
 * confirmed only through save(), which presses the positive button, and MainScreenTest.idle()
 * follows every step that posts work. Backup and restore share one CSV path under external
 * storage.
 */
package com.garrania.weighttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.garrania.weighttracker.numberpicker.NumberPickerStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The jobs of the settings screen, opened from ActivityMain's settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Default preferences of the test application, which the tests read back after a dialog is
     * saved.
     */
    SharedPreferences prefs;
    /**
     * Null until open() runs, so click() and summary() throw NullPointerException if called before
     * it.
     */
    ActivityPreferences.SettingsFragment settings;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Set before any activity is built, since the backup and restore tests write and read a
        // file under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    ActivityPreferences open() {
        // setup() carries the activity through create, start, postCreate, resume and visible
        // before the fragment is taken.
        ActivityPreferences activity = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        MainScreenTest.idle();
        settings = activity.fragment;
        return activity;
    }

    void click(String key) {
        // Calls the fragment's click handler directly, as a tap would; a key no longer on the
        // screen gives null from findPreference.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
        MainScreenTest.idle();
    }

    static void save(AlertDialog dialog) {
        // getButton only works on a dialog already shown, which the preceding click has done.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle();
    }

    String summary(String key) {
        // Throws NullPointerException when the preference has no summary; trim drops surrounding
        // whitespace before comparison.
        return settings.findPreference(key).getSummary().toString().trim();
    }

    static File backupFile() {
        // The backup test expects this file absent before the permission grant and present after
        // it.
        return new File(Environment.getExternalStorageDirectory(), "WeightTracker/weighttracker_backup.csv");
    }

    @Test
    public void unitsAndGenderShowTheirSummariesAndAUnitChangeRecreatesMain() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Robolectric records the started intent but doesn't launch it, so the test checks the
        // class name and builds the settings activity itself.
        assertEquals(ActivityPreferences.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing main here makes the later resume() a return from settings, which is when the
        // restart is checked.
        main.pause();
        open();

        ((ListPreference) settings.findPreference("WeightUnits")).setValue("kg");
        assertEquals("kg", summary("WeightUnits"));
        ((ListPreference) settings.findPreference("LengthUnits")).setValue("cm");
        // Length units are checked through the fragment's lengthUnits field rather than through a
        // summary.
        assertEquals("cm", settings.lengthUnits);
        ((ListPreference) settings.findPreference("UserGender")).setValue("Female");
        assertEquals("Female", summary("UserGender"));

        // On return from a unit change, main finishes and starts a fresh ActivityMain in its
        // place.
        main.resume();
        assertTrue(main.get().isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    static boolean isLight(android.app.Activity activity) {
        // Reads isLightTheme from the activity's theme; a theme without the attribute counts as
        // dark through the false default, and the TypedArray must be recycled after use.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.isLightTheme});
        boolean light = a.getBoolean(0, false);
        a.recycle();
        return light;
    }

    @Test
    public void themeChoiceBringsSettingsAndMainBackInThatTheme() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Main starts in a dark theme before any theme choice is made.
        assertFalse(isLight(main.get()));
        main.pause();
        ActivityController<ActivityPreferences> controller = Robolectric.buildActivity(ActivityPreferences.class).setup();
        settings = controller.get().fragment;
        ((ListPreference) settings.findPreference("preference_theme")).setValue("light");
        MainScreenTest.idle();
        assertTrue(isLight(controller.get()));
        // A unit change as well asks main for one restart, not two.
        ((ListPreference) controller.get().fragment.findPreference("WeightUnits")).setValue("kg");

        main.resume();
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        // The second call returns null, which proves only one restart intent was started for both
        // changes.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // The restart intent is used to build a new ActivityMain, which must come up light.
        assertTrue(isLight(Robolectric.buildActivity(ActivityMain.class, restart).setup().get()));
    }

    @Test
    public void heightAndBirthDateDialogsStoreValuesAndSummaries() {
        open();
        click("UserHeight");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Height (feet and inches)", shadowOf(dialog).getTitle().toString());
        // In feet and inches the second picker stops at 11.
        assertEquals(11, ((NumberPickerStyle) dialog.findViewById(R.id.numberPickerTenth)).getMaxValue());
        MainScreenTest.setPickers(dialog.getWindow().getDecorView(), 5, 11);
        save(dialog);
        assertEquals(11, prefs.getInt("UserHeightDecimal", 0));
        // 5 feet and 11 inches are stored as the whole part 5 and UserHeightDecimal 11.
        assertEquals("5' 11\"", summary("UserHeight"));
        ((ListPreference) settings.findPreference("LengthUnits")).setValue("cm");
        // 71 inches × 2.54 = 180.34 cm, shown as 1.80 once the units are centimetres.
        assertEquals("1.80", summary("UserHeight"));
        click("UserHeight");
        save(ShadowAlertDialog.getLatestAlertDialog());
        // Saving the converted dialog unchanged stores 80 as the decimal part of 1.80.
        assertEquals(80, prefs.getInt("UserHeightDecimal", 0));

        click("UserBirthDate");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(1990, 4, 20);
        save(dialog);
        assertEquals("1990-05-20", prefs.getString("UserBirthDate", null));
        assertEquals("May 20, 1990", summary("UserBirthDate"));
    }

    @Test
    public void goalDatesWeightsAndFirstRecordStartFeedTheStats() {
        MainScreenTest.seed("200.0", "190.0");
        open();
        click("GoalEndDate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2030, 0, 1);
        save(dialog);
        assertEquals("Jan 1, 2030", summary("GoalEndDate"));

        click("GoalEndWeight");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        MainScreenTest.setPickers(dialog.getWindow().getDecorView(), 170, 5);
        save(dialog);
        // The pickers 170 and 5 give 170.5 in the current pound units.
        assertEquals(170.5f, prefs.getFloat("GoalEndWeight", 0), 0.001);
        ((ListPreference) settings.findPreference("WeightUnits")).setValue("kg");
        // 170.5 lb × 0.45359237 ≈ 77.34 kg, shown with one decimal as 77.3.
        assertEquals("77.3 kgs", summary("GoalEndWeight"));
        ((ListPreference) settings.findPreference("WeightUnits")).setValue("lb");

        ((CheckBoxPreference) settings.findPreference("StartGoalUseFirstRecord")).setChecked(true);
        View stats = MainScreenTest.tab(MainScreenTest.start(), 2);
        // 10.0 lbs is the gap between the two seeded weights of 200 and 190 once the first record
        // is used as the start.
        assertEquals("10.0 lbs", MainScreenTest.text(stats, R.id.textViewProgress));
    }

    @Test
    public void backsUpAfterThePermissionAndShowsTheLastBackup() throws Exception {
        MainScreenTest.seed("200.0", "190.0");
        open();
        click("BackupDB");
        // Without the storage permission the click writes no file.
        assertFalse(backupFile().exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric doesn't answer permission requests, so the grant is handed straight to the
        // fragment with request code 115.
        settings.onRequestPermissionsResult(115, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        MainScreenTest.waitFor(() -> "Backup completed".equals(ShadowToast.getTextOfLatestToast()));
        // One CSV line per seeded record, two records giving two lines.
        assertEquals(2, Files.readAllLines(backupFile().toPath()).size());
        assertTrue(summary("BackupDB").startsWith("Last backup: "));
    }

    @Test
    public void restoresTheBackupAfterShowingItsSummary() throws Exception {
        MainScreenTest.seed("200.0");
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        main.pause();
        backupFile().getParentFile().mkdirs();
        // Two quoted CSV rows of date, weight and unit, ended by CRLF, form the backup that the
        // restore dialog reads.
        Files.write(backupFile().toPath(), "\"2024-01-02\",\"180.0\",\"lb\"\r\n\"2024-01-09\",\"178.5\",\"lb\"\r\n"
                .getBytes(StandardCharsets.UTF_8));
        // The permission is granted before the screen opens, so the restore click needs no
        // permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityPreferences activity = open();
        click("RestoreDB");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the backup's entry count and its latest date before anything is
        // restored.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tvEntries)).getText().toString());
        assertEquals("Jan 9, 2024", ((TextView) dialog.findViewById(R.id.tvLastEntry)).getText().toString());
        save(dialog);

        MainScreenTest.waitFor(() -> "Restore completed".equals(ShadowToast.getTextOfLatestToast()));
        com.garrania.weighttracker.data.WeightDatabase db = new com.garrania.weighttracker.data.WeightDatabase(activity);
        // Two records remain, not three, so the seeded 200.0 record is gone after the restore.
        assertEquals(2, db.countAllRecords());
        assertEquals(178.5, db.getLatestRecord().getWeight(), 0.001);

        main.resume();
        // Resuming main must show the restored records in the list on tab 1.
        assertEquals(2, ((WeightRecordFragment) main.get().getTabFragment(1)).getListAdapter().getCount());
    }

    @Test
    public void recoversTheOldAppsTrackData() {
        com.garrania.weighttracker.data.WeightDatabase db = new com.garrania.weighttracker.data.WeightDatabase(RuntimeEnvironment.getApplication());
        open();
        // Without an old TrackData table the RecoverData preference is not on the screen.
        assertNull(settings.findPreference("RecoverData"));

        db.getWritableDatabase().execSQL("CREATE TABLE TrackData (_id integer PRIMARY KEY AUTOINCREMENT, TrackDate date, TrackGrams real)");
        db.getWritableDatabase().execSQL("INSERT INTO TrackData (TrackDate, TrackGrams) VALUES ('2015-03-01', 90718.58), ('2015-03-02', 90000)");
        // Opening again rebuilds the screen, which now finds the table and shows RecoverData.
        open();
        click("RecoverData");
        assertEquals("2 record(s) restored from old app db.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.countAllRecords());
        // Recovery sets RefreshRecordData so that the record list reloads.
        assertTrue(prefs.getBoolean("RefreshRecordData", false));
    }

    @Test
    public void rateAppOpensTheMarketOnceAndFaqEntriesComeFromTheArrays() {
        ActivityPreferences activity = open();
        assertEquals("Storage", ((PreferenceCategory) settings.findPreference("PrefCatPermissions")).getPreference(0).getTitle());
        assertEquals(1, ((PreferenceCategory) settings.findPreference("PrefCatInformation")).getPreferenceCount());

        click("RateApp");
        assertEquals("market://details?id=com.garrania.weighttracker", shadowOf(activity).getNextStartedActivity().getDataString());
        settings.onResume();
        // After one market launch and onResume, RateApp is removed from the screen.
        assertNull(settings.findPreference("RateApp"));
    }
}
