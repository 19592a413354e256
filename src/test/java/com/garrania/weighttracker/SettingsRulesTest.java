/*
 * Robolectric tests of the helpers beneath the settings, called directly on a fresh WeightDatabase
 * without an activity. Height upgrades split a single float into whole and part, backups are
 * written and read as CSV lines, and restoreBackup either replaces the readings or, with true,
 * merges them. The backup file sits at SettingsTest.backupFile(), and its directory also takes the
 * other exported files. When a restore fails, the readings that were there before stay in place.
 */
package com.garrania.weighttracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.DataBackup;
import com.garrania.weighttracker.util.WeightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules beneath the settings jobs: height split, backup line formats, restore's fallback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    Context context;
    WeightDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new WeightDatabase(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Counts rows straight from the Records table, as a second check next to countAllRecords.
     */
    long rows() {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "Records");
    }

    /**
     * Creates the backup directory first so the write does not fail when it is missing.
     */
    void writeBackup(String text) throws Exception {
        SettingsTest.backupFile().getParentFile().mkdirs();
        Files.write(SettingsTest.backupFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void heightsStoredAsOneFloatAreSplitOnUpgrade() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Version 24 keeps the height as one float: 5.11 becomes 5 and 11 and the version is
        // raised to 39.
        prefs.edit().putInt("AppVersionCode", 24).putFloat("UserHeight", 5.11f).apply();
        WeightUtils.checkAppUpgrade(context, prefs);
        assertEquals(5, prefs.getInt("UserHeight", 0));
        assertEquals(11, prefs.getInt("UserHeightDecimal", 0));
        assertEquals(39, prefs.getInt("AppVersionCode", 0));
        // 1 m 83 cm is 72.05 in, which gives 6 ft 0 in.
        assertArrayEquals(new int[]{6, 0}, WeightUtils.convertLength(1, 83, "cm", "in"));

        // An old app's height of 105 cm becomes 1 m and 5 cm.
        context.getSharedPreferences("com.garrania.weighttracker_preferences_old", Context.MODE_PRIVATE).edit().putFloat("UserHeight", 105f).apply();
        WeightUtils.migrateOldPreferences(context);
        assertEquals(1, prefs.getInt("UserHeight", 0));
        assertEquals(5, prefs.getInt("UserHeightDecimal", 0));
    }

    @Test
    public void backupAndTrackDataLinesHaveTheirFormats() throws Exception {
        // A reading exports as quoted date, weight and unit with a CRLF ending and no header line.
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-02"), "180.0", "lb", "");
        assertTrue(DataBackup.exportRecordsFile(context, "b.csv", db));
        assertEquals("\"2024-01-02\",\"180.0\",\"lb\"\r\n", new String(Files.readAllBytes(
                new java.io.File(SettingsTest.backupFile().getParentFile(), "b.csv").toPath()), StandardCharsets.UTF_8));

        // A TrackData table holding grams is created, and it exports as unquoted grams followed by
        // the quoted date.
        db.getWritableDatabase().execSQL("CREATE TABLE TrackData (_id integer PRIMARY KEY AUTOINCREMENT, TrackDate date, TrackGrams real)");
        db.getWritableDatabase().execSQL("INSERT INTO TrackData (TrackDate, TrackGrams) VALUES ('2015-03-01', 90000)");
        assertTrue(DataBackup.exportTrackData(context, "t.csv", db.getReadableDatabase()));
        String line = Files.readAllLines(new java.io.File(SettingsTest.backupFile().getParentFile(), "t.csv").toPath()).get(0);
        assertEquals("90000,\"2015-03-01\"", line);

        // Restoring that line turns 90000 g into pounds: 90 kg × 2.2046 ≈ 198.4 lb.
        writeBackup(line + "\r\n");
        assertTrue(DataBackup.restoreBackup(context, db, false));
        assertEquals(198.4, db.getLatestRecord().getWeight(), 0.001);
    }

    @Test
    public void restorePutsTheOldReadingsBackWhenTheFileIsMissingOrMalformed() throws Exception {
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-02"), "180.0", "lb", "first");
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-03"), "179.0", "lb", "");
        // With no backup file the restore fails, and both readings, with their notes, are still
        // there.
        SettingsTest.backupFile().delete();
        assertFalse(DataBackup.restoreBackup(context, db, false));
        assertEquals(2, db.countAllRecords());
        assertEquals("first", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "select Notes from Records where RecordDate = ?", new String[]{"2024-01-02"}));

        // A valid line followed by a malformed one fails the whole restore; the valid line is not
        // kept by itself.
        writeBackup("\"2024-02-01\",\"170.0\",\"lb\"\r\nnot a backup line,,,\r\n");
        assertFalse(DataBackup.restoreBackup(context, db, false));
        assertEquals(2, rows());
        assertEquals(2, db.countAllRecords());

        // An unmounted storage state also makes the restore fail, leaving the readings untouched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(DataBackup.restoreBackup(context, db, false));
        assertEquals(2, db.countAllRecords());
    }

    @Test
    public void mergeUpdatesExistingDaysAndAddsNewOnes() throws Exception {
        db.insertRecordRaw(WeightUtils.parseIsoDate("2024-01-02"), "180.0", "lb", "");
        // With merge on, the existing day 2024-01-02 is updated and 2024-01-03 is added, giving 2
        // readings with 182.0 as the latest.
        writeBackup("\"2024-01-02\",\"181.0\",\"lb\"\r\n\"2024-01-03\",\"182.0\",\"lb\"\r\n");
        assertTrue(DataBackup.restoreBackup(context, db, true));
        assertEquals(2, db.countAllRecords());
        assertTrue(db.recordExists("2024-01-02"));
        assertEquals(182.0, db.getLatestRecord().getWeight(), 0.001);
    }
}
