/*
 * Checks, under Robolectric, the conversions, date arithmetic, period statistics, recent-change
 * texts, history adapter and spinner ranges that the main screen relies on. Most tests build a
 * database through the helper below and compare results against worked numbers.
 */
package com.garrania.weighttracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrania.weighttracker.data.PeriodStatistics;
import com.garrania.weighttracker.data.RecordsAdapter;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.DataBackup;
import com.garrania.weighttracker.util.WeightUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The rules the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    static Calendar day(int year, int month, int day) {
        // Months are zero-based as in Calendar, so month 1 is February.
        return new GregorianCalendar(year, month, day);
    }

    static WeightDatabase database(String... weightsFiveDaysApart) {
        WeightDatabase db = new WeightDatabase(RuntimeEnvironment.getApplication());
        for (int i = 0; i < weightsFiveDaysApart.length; i++) {
            // The last weight falls today and each earlier one five days before the next; three
            // weights land 10, 5 and 0 days ago, all in pounds.
            db.insertRecordRaw(MainScreenTest.daysAgo(5 * (weightsFiveDaysApart.length - 1 - i)), weightsFiveDaysApart[i], "lb", "");
        }
        return db;
    }

    @Test
    public void convertsWeightsLengthsAndBmi() {
        assertEquals(69.85, WeightUtils.convertWeight(154, "lb", "kg"), 0.01);
        assertEquals(154.32, WeightUtils.convertWeight(70, "kg", "lb"), 0.01);
        assertEquals(140, WeightUtils.convertWeight(10, "st", "lb"), 0.001);
        assertEquals(10, WeightUtils.convertWeight(140, "lb", "st"), 0.001);
        // Lengths are pairs of ints, either feet and inches or metres and centimetres. Five feet
        // ten is 70 in, or 177.8 cm, which rounds to 1 and 78.
        assertArrayEquals(new int[]{1, 78}, WeightUtils.convertLength(5, 10, "in", "cm"));
        assertArrayEquals(new int[]{5, 10}, WeightUtils.convertLength(1, 78, "cm", "in"));
        // 70 kg divided by 1.75 m squared (3.0625) gives 22.86.
        assertEquals(22.86, WeightUtils.computeBmi(70, "kg", 1, 75, "cm"), 0.01);
        assertEquals(63.5, WeightUtils.convertWeight(10, "st", "kg"), 0.01);
        assertEquals(10, WeightUtils.convertWeight(63.5, "kg", "st"), 0.01);
        assertEquals(22.86, WeightUtils.computeBmi(70 / 6.35029, "st", 1, 75, "cm"), 0.01);
        // A metre fraction below ten centimetres keeps its leading zero: 6' 8" is 2.03 m.
        assertArrayEquals(new int[]{2, 3}, WeightUtils.convertLength(6, 8, "in", "cm"));
        // 2.03 m is 203 cm, or about 79.92 in, which comes back as 6 ft 7, so the round trip loses
        // an inch.
        assertArrayEquals(new int[]{6, 7}, WeightUtils.convertLength(2, 3, "cm", "in"));
        assertEquals(24.26, WeightUtils.computeBmi(100, "kg", 2, 3, "cm"), 0.01);
        assertEquals("2.03", WeightUtils.formatHeight(new int[]{2, 3}, "cm"));
        assertEquals(" 5.0 lbs", WeightUtils.formatWeight(5, "lb"));
    }

    @Test
    public void measuresDateDifferencesAcrossFebruary() {
        // The 19 remaining days of a 29-day February plus 5 days of March make 24; the same span
        // in a 28-day February makes 23, with the arguments in either order.
        assertArrayEquals(new int[]{0, 0, 24, 24}, WeightUtils.calculateDateDiff(day(2024, Calendar.FEBRUARY, 10), day(2024, Calendar.MARCH, 5)));
        assertArrayEquals(new int[]{0, 0, 23, 23}, WeightUtils.calculateDateDiff(day(2023, Calendar.MARCH, 5), day(2023, Calendar.FEBRUARY, 10)));
        assertEquals("14 months, 3 days", WeightUtils.formatDurationText(day(2023, 0, 1).getTime(), day(2024, 2, 4).getTime()));
        // A start after the end gives "0 days" rather than a negative count, and a single day uses
        // the singular.
        assertEquals("0 days", WeightUtils.daysBetween(day(2024, 0, 2).getTime(), day(2024, 0, 1).getTime(), false));
        assertEquals("1 day", WeightUtils.daysBetween(day(2024, 0, 1).getTime(), day(2024, 0, 2).getTime(), false));
        assertEquals(1.5, WeightUtils.fractionalDaysBetween(new Date(0), new Date(36 * 3600 * 1000L)), 0.001);
    }

    @Test
    public void periodStatisticsCoverTheRangeButFirstEverCoversAll() {
        WeightDatabase db = database("200.0", "190.0", "190.0");
        PeriodStatistics stats = new PeriodStatistics(db, MainScreenTest.daysAgo(7), "lb");
        assertEquals(2, stats.getTotalRecordsPeriod());
        assertEquals(3, stats.getTotalRecords());
        // The highest weight is taken within the range: 190 rather than the older 200, with the
        // tie between the two 190 readings going to today's.
        assertEquals(190f, stats.getHighestWeight(), 0.001);
        assertEquals(WeightUtils.todayDate(), WeightUtils.formatIsoDate(stats.getHighestDate()));
        assertEquals(0f, stats.getWeightChange(), 0.001);
        assertEquals(200f, stats.getFirstRecordWeight(), 0.001);
        // The 190 lb average times 0.45359 is 86.18 kg.
        assertEquals(86.18f, new PeriodStatistics(db, MainScreenTest.daysAgo(7), "kg").getAverageWeight(), 0.001);

        assertFalse(new PeriodStatistics(db, MainScreenTest.daysAgo(-1), "lb").hasRecords);
    }

    @Test
    public void recentChangesSkipSmallChangesAndNameGains() {
        WeightDatabase db = database("180.0", "185.0", "185.5");
        // With readings of 180, 185 and 185.5, the half-pound step gives no entry, while the 5.5
        // lb gain since the reading 10 days ago does.
        ArrayList<String> changes = DataBackup.getRecentChanges("lb", 0, db.getReadableDatabase());
        assertEquals(2, changes.size());
        assertEquals("My current weight is 185.5 lbs#" + WeightUtils.formatDateMedium(MainScreenTest.daysAgo(0)), changes.get(0));
        assertEquals("Gained  5.5 lbs in 10 days", changes.get(1).split("#")[0]);
    }

    @Test
    public void stoneTotalsConvertKilogramReadings() {
        // The unit preference is set to stone before the database is created, so getLatestRecord
        // reports 63.5 kg as 10.0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("WeightUnits", "st").apply();
        WeightDatabase db = database();
        db.insertRecordRaw(MainScreenTest.daysAgo(5), "168.0", "lb", "");
        db.insertRecordRaw(new Date(), "63.5", "kg", "");
        assertEquals(10.0, db.getLatestRecord().getWeight(), 0.01);
        // 168 lb is 12 st and 63.5 kg is 10 st, so the loss over 5 days is 2.00 st.
        assertEquals("Lost 2.00 st in 5 days", DataBackup.getRecentChanges("st", 0, db.getReadableDatabase()).get(1).split("#")[0]);
    }

    @Test
    public void historyRowsKeepTheirSelectionAndReadAHeightStoredAsText() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A height saved as the text 5.11 must come out as ints 5 and 11 under two keys once the
        // adapter is built.
        prefs.edit().putString("UserHeight", "5.11").apply();
        RecordsAdapter adapter = new RecordsAdapter(RuntimeEnvironment.getApplication(), database("180.0").queryActiveRecords(), false);
        assertEquals(5, prefs.getInt("UserHeight", 0));
        assertEquals(11, prefs.getInt("UserHeightDecimal", 0));

        adapter.setSelected(0, true);
        adapter.setSelected(0, false);
        assertFalse(adapter.isSelected(0));
        assertTrue(adapter.getSelectedPositions().isEmpty());
    }

    @Test
    public void rangesStartWhereTheSpinnerSays() {
        StatsFragment stats = new StatsFragment();
        Calendar lastDayOfLastYear = day(Calendar.getInstance().get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        // Spinner position 6 starts on the last day of the previous year, position 1 a week ago,
        // and position 9 at a fixed earliest date.
        assertEquals(WeightUtils.formatIsoDate(lastDayOfLastYear.getTime()), WeightUtils.formatIsoDate(stats.rangeStartDate(6)));
        assertEquals(WeightUtils.formatIsoDate(MainScreenTest.daysAgo(7)), WeightUtils.formatIsoDate(stats.rangeStartDate(1)));
        assertEquals("1900-01-01", WeightUtils.formatIsoDate(stats.rangeStartDate(9)));
        // Range 1 covers the last week, so of the readings 10, 5 and 0 days old only the last two
        // become chart points.
        assertEquals(2, database("190.0", "185.0", "180.0").getChartPoints(1).size());
    }
}
