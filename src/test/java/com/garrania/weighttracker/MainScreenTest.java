/*
 * Robolectric tests that drive ActivityMain the way a user does and then check the database,
 * preferences, toasts, dialogs and started intents. start() routes every AsyncTask through a
 * counting executor, builds the activity and runs the main looper until the background start-up
 * work and its posted results are done. seed() uses one such start to insert readings into the
 * database, and startWith() then starts again so the activity sees them. Preferences a test needs
 * must be written after seed() and before the second start(), because the first run clears them.
 * tab() switches the pager and idles the looper before a tab's views are read.
 */
package com.garrania.weighttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrania.weighttracker.chart.TimeSeriesActivity;
import com.garrania.weighttracker.numberpicker.NumberPickerStyle;
import com.garrania.weighttracker.util.WeightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.view.LineChartView;

/** The jobs of the main screen, used through ActivityMain's tabs, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Default shared preferences of the application, the store the activity reads; tests set keys
     * here before a start() so the started screen picks them up.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Every test begins with external storage reported as mounted; the sd-card export test
        // later reads its file back from that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs everything already queued on the paused main looper, so clicks and page changes that
     * post work take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 30 seconds at the most. */
    static void waitFor(BooleanSupplier condition) {
        // 30_000_000_000 ns is 30 s, measured on the monotonic nanoTime clock.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            idle();
            // Sleeps 5 ms between rounds so background threads get time to finish instead of the
            // loop spinning.
            LockSupport.parkNanos(5_000_000);
        }
        // Checks once more after the loop, so a timeout fails the test with a message instead of
        // returning quietly.
        assertTrue("condition reached", condition.getAsBoolean());
    }

    /**
     * Static, so it is shared by every activity and test in this class; the count is zero only
     * when all handed-over tasks have finished running.
     */
    static final AtomicInteger tasksInFlight = new AtomicInteger();

    /** AsyncTask's own serial executor, counting each task from its start until its result is posted. */
    static final Executor COUNTING_EXECUTOR = task -> {
        // Counted before the hand-over, so tasksFinished cannot see zero between submission and
        // the moment the task starts.
        tasksInFlight.incrementAndGet();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                // In a finally block so a task that throws still gives back its count; otherwise
                // waitFor would wait the full 30 s and fail.
                tasksInFlight.decrementAndGet();
            }
        });
    };

    /**
     * True once no AsyncTask started since start() runs and the main looper has run all that their
     * results posted.
     */
    static boolean tasksFinished() {
        // Both checks are needed: the counter covers the background part of each task, and isIdle
        // covers the result messages those tasks posted to the main looper.
        return tasksInFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * A negative argument gives a future date, so daysAgo(-20) is 20 days ahead; Calendar handles
     * month and year boundaries.
     */
    static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    /** Starts ActivityMain and waits for its background start (ApiClient.init, then the sync of a signed-in user). */
    static ActivityMain start() {
        // Must come before buildActivity so tasks started during creation already go through the
        // counting executor.
        ShadowPausedAsyncTask.overrideExecutor(COUNTING_EXECUTOR);
        // setup() takes the activity through create, start and resume, so its tabs and start-up
        // tasks exist when it returns.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(MainScreenTest::tasksFinished);
        return activity;
    }

    /** Starts once, as the first run clears the preferences, and adds readings 5 days apart. */
    static void seed(String... weights) {
        // Readings are inserted only after this first start has done its first-run work, so that
        // work cannot affect them.
        ActivityMain first = start();
        for (int i = 0; i < weights.length; i++) {
            // Dates run oldest to newest and end today: for three weights, index 0 is 10 days ago,
            // 1 is 5 days ago and 2 is today; only the oldest gets the note "first".
            first.database.insertRecordRaw(daysAgo(5 * (weights.length - 1 - i)), weights[i], "lb", i == 0 ? "first" : "");
        }
    }

    /**
     * The second start sees the seeded readings, and any preferences the caller wrote between the
     * two starts.
     */
    static ActivityMain startWith(String... weights) {
        seed(weights);
        return start();
    }

    static View tab(ActivityMain activity, int position) {
        // Idles after the page change so the fragment of that tab has its view before getView is
        // called.
        activity.pager.setCurrentItem(position);
        idle();
        return activity.getTabFragment(position).getView();
    }

    /**
     * Trims so assertions compare only the visible text, without surrounding spaces or line
     * breaks.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /**
     * The fraction picker's unit follows its maximum value: with a maximum of 9, (178, 4) means
     * 178.4; with a maximum of 99, (80, 25) means 80.25 and (80, 5) means 80.05.
     */
    static void setPickers(View root, int whole, int fraction) {
        ((NumberPickerStyle) root.findViewById(R.id.numberPickerWeight)).setCurrent(whole);
        ((NumberPickerStyle) root.findViewById(R.id.numberPickerTenth)).setCurrent(fraction);
    }

    @Test
    public void startSetsUpFirstRunThenChecksUpgradesAndFollowsTabs() {
        ActivityMain activity = start();
        assertFalse(prefs.getBoolean("FirstAppRun", true));
        assertEquals(39, prefs.getInt("AppVersionCode", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // The pager and the action bar's tabs must follow each other in both directions.
        activity.pager.setCurrentItem(2);
        assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        assertEquals(1, activity.pager.getCurrentItem());

        // A stored version code lower than the current 39 makes the next start show an upgrade
        // dialog and write 39 back.
        prefs.edit().putInt("AppVersionCode", 38).apply();
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(39, prefs.getInt("AppVersionCode", 0));
    }

    @Test
    public void addsAReadingAndShowsItAsTheLast() {
        // Tab 0 is the add screen; the pickers give 180 and 5 tenths, so 180.5 lb is expected.
        View add = tab(start(), 0);
        setPickers(add, 180, 5);
        ((EditText) add.findViewById(R.id.editTextNotes)).setText("after run");
        add.findViewById(R.id.buttonAddRecord).performClick();

        // The tab's view was inflated with the activity as its context, which gives access to its
        // database.
        ActivityMain activity = (ActivityMain) add.getContext();
        assertEquals(180.5, activity.database.getLatestRecord().getWeight(), 0.001);
        assertEquals("Record added", ShadowToast.getTextOfLatestToast());
        // After saving, the last-weight label shows the new reading and the notes field is emptied
        // for the next entry.
        assertEquals("180.5 lbs", text(add, R.id.textLastWeight));
        assertEquals("", text(add, R.id.editTextNotes));
    }

    @Test
    public void addingOnAnExistingDayAsksFirstAndADeletedDayIsReused() {
        // The seeded reading is dated today, so adding another one today hits an existing day.
        ActivityMain activity = startWith("170.0");
        View add = tab(activity, 0);
        setPickers(add, 171, 0);
        add.findViewById(R.id.buttonAddRecord).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // While the question is open nothing is written; only the positive button replaces 170.0
        // with 171.0.
        assertEquals(170.0, activity.database.getLatestRecord().getWeight(), 0.001);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(171.0, activity.database.getLatestRecord().getWeight(), 0.001);

        // Once today's reading is marked deleted, adding on that day goes through without a dialog
        // and reuses the row: the raw Records table still has one row.
        activity.database.markRecordDeletedOn(new Date());
        setPickers(add, 172, 0);
        add.findViewById(R.id.buttonAddRecord).performClick();
        assertEquals(172.0, activity.database.getLatestRecord().getWeight(), 0.001);
        assertEquals(1, activity.database.getReadableDatabase().rawQuery("select * from Records", null).getCount());
    }

    @Test
    public void dateDialogSetsTodayOrCancels() {
        ActivityMain activity = start();
        View add = tab(activity, 0);
        add.findViewById(R.id.buttonDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, Calendar.JANUARY, 15);
        dialog.findViewById(R.id.datetimepicker_set).performClick();
        // The date button shows the chosen day in the "Mon Jan 15, 2024" form, and the next add
        // saves under that date in ISO form.
        assertEquals("Mon Jan 15, 2024", text(add, R.id.buttonDate));
        add.findViewById(R.id.buttonAddRecord).performClick();
        assertTrue(activity.database.recordExists("2024-01-15"));

        add.findViewById(R.id.buttonDate).performClick();
        // The "now" button sets the date back to today.
        ShadowDialog.getLatestDialog().findViewById(R.id.datetimepicker_now).performClick();
        assertEquals(WeightUtils.formatDateWithDay(new Date()), text(add, R.id.buttonDate));

        add.findViewById(R.id.buttonDate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog.
        dialog.findViewById(R.id.datetimepicker_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void historyRowsShowWeightChangeBmiAndNotes() {
        // Seeds 180.0 five days ago and 175.5 today, so the newest row shows a change of 175.5 -
        // 180.0 = -4.5.
        seed("180.0", "175.5");
        // Written after seed() because the first start clears preferences; 5 and 10 with unit "in"
        // mean 5 ft 10 in, for which the expected BMI text is 25.1.
        prefs.edit().putInt("UserHeight", 5).putInt("UserHeightDecimal", 10).putString("UserHeightUnit", "in").apply();
        ActivityMain activity = start();
        WeightRecordFragment history = (WeightRecordFragment) activity.getTabFragment(1);
        ListView list = history.getListView();

        // Rows run newest first, so position 0 is today's reading.
        View newest = history.adapter.getView(0, null, list);
        assertEquals("175.5 lbs", text(newest, R.id.textRowWeight));
        assertEquals(WeightUtils.formatDate(new Date(), "EEEE"), text(newest, R.id.textRowDayOfWeek));
        assertEquals("-4.5", text(newest, R.id.textRowWeightChange));
        // A loss is shown in the theme's green.
        assertEquals(WeightUtils.getThemedResource("green", activity),
                ((TextView) newest.findViewById(R.id.textRowWeightChange)).getCurrentTextColor());
        assertEquals("25.1", text(newest, R.id.textDataBMI));
        // The newest reading has an empty note, so its notes area is hidden.
        assertEquals(View.GONE, newest.findViewById(R.id.layout_notes).getVisibility());

        View oldest = history.adapter.getView(1, null, list);
        // The oldest reading has no earlier one to compare with, so its change field is hidden.
        assertEquals(View.GONE, oldest.findViewById(R.id.textRowWeightChange).getVisibility());
        assertEquals("first", text(oldest, R.id.textViewNotes));
    }

    @Test
    public void editsAReadingInPoundsAndInKilograms() {
        // In pounds the edit dialog works in tenths: the fraction picker's maximum is 9 and (178,
        // 4) saves 178.4.
        ActivityMain activity = startWith("180.0");
        ListView list = ((WeightRecordFragment) tabFragment(activity, 1)).getListView();
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(9, ((NumberPickerStyle) dialog.findViewById(R.id.numberPickerTenth)).getMaxValue());
        setPickers(dialog.getWindow().getDecorView(), 178, 4);
        dialog.findViewById(R.id.buttonUpdate).performClick();
        assertEquals(178.4, activity.database.getLatestRecord().getWeight(), 0.001);

        // Units changed while this screen lives on: its pound dialog still saves pounds.
        prefs.edit().putString("WeightUnits", "kg").apply();
        shadowOf(list).performItemClick(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        setPickers(dialog.getWindow().getDecorView(), 178, 6);
        dialog.findViewById(R.id.buttonUpdate).performClick();
        assertEquals(178.6, activity.database.getLatestRecord().getWeight(), 0.001);

        // A fresh start reads the kg unit and its dialog works in hundredths, with a fraction
        // maximum of 99.
        activity = start();
        list = ((WeightRecordFragment) tabFragment(activity, 1)).getListView();
        shadowOf(list).performItemClick(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(99, ((NumberPickerStyle) dialog.findViewById(R.id.numberPickerTenth)).getMaxValue());
        setPickers(dialog.getWindow().getDecorView(), 80, 25);
        dialog.findViewById(R.id.buttonUpdate).performClick();
        assertEquals(80.25, activity.database.getLatestRecord().getWeight(), 0.001);
        shadowOf(list).performItemClick(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the reading shows 25 for 80.25, so the stored value maps back to the same
        // picker positions.
        assertEquals(25, ((NumberPickerStyle) dialog.findViewById(R.id.numberPickerTenth)).getCurrent());
        setPickers(dialog.getWindow().getDecorView(), 80, 5);
        dialog.findViewById(R.id.buttonUpdate).performClick();
        // The fraction 5 in hundredths saves 80.05, not 80.5.
        assertEquals(80.05, activity.database.getLatestRecord().getWeight(), 0.001);
    }

    /**
     * Switches to the tab first, so the returned fragment's view and list exist.
     */
    static android.app.Fragment tabFragment(ActivityMain activity, int position) {
        tab(activity, position);
        return activity.getTabFragment(position);
    }

    @Test
    public void deletesAReadingAndTheUndoBarBringsItBack() {
        // Two readings, 181.0 five days ago and 180.0 today; position 0 in the history list is
        // today's.
        ActivityMain activity = startWith("181.0", "180.0");
        ListView list = ((WeightRecordFragment) tabFragment(activity, 1)).getListView();
        shadowOf(list).performItemClick(0);
        // The delete button inside the edit dialog removes the reading at once and leaves an Undo
        // bar in the content view.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonDelete).performClick();
        assertEquals(1, activity.database.countAllRecords());
        // Another reading's dialog, opened and cancelled before Undo, leaves Undo to the deleted one.
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonCancel).performClick();

        // Undo is found by its button text anywhere under the activity's content view.
        findByText((ViewGroup) activity.findViewById(android.R.id.content), "Undo").performClick();
        assertEquals(2, activity.database.countAllRecords());
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; returns null when
     * no such button exists.
     */
    static View findByText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return child;
            if (child instanceof ViewGroup) {
                View found = findByText((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deletesSeveralSelectedRows() {
        // Rows run newest first: positions 0 and 2 are 178.0 and 180.0, so only 179.0 remains
        // after the delete.
        ActivityMain activity = startWith("180.0", "179.0", "178.0");
        ListView list = ((WeightRecordFragment) tabFragment(activity, 1)).getListView();
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // Reads the ListView's own action-mode field by reflection to reach the menu shown for the
        // checked rows.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);

        assertEquals(1, activity.database.countAllRecords());
        assertEquals(179.0, activity.database.getLatestRecord().getWeight(), 0.001);
        assertEquals("Records deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statsShowFiguresGoalAndProgressForEachRange() {
        // Seeds 200.0 ten days ago, 190.0 five days ago and 185.0 today.
        seed("200.0", "190.0", "185.0");
        // A goal from 200 to 170 lb, begun 10 days ago and ending 20 days ahead; written after
        // seed() so the second start keeps it.
        prefs.edit().putFloat("GoalStartWeight", 200f).putFloat("GoalEndWeight", 170f).putString("GoalWeightUnit", "lb")
                .putString("GoalStartDate", WeightUtils.formatIsoDate(daysAgo(10)))
                .putString("GoalEndDate", WeightUtils.formatIsoDate(daysAgo(-20))).apply();
        View stats = tab(start(), 2);
        assertEquals("185.0 lbs", text(stats, R.id.textViewCurrent));
        assertEquals("200.0 lbs", text(stats, R.id.textViewHighest));
        // Change is 185 - 200 = -15, left is 185 - 170 = 15, progress is 200 - 185 = 15, and the
        // goal's dates give 20 days left and 10 days gone.
        assertEquals("-15.0 lbs", text(stats, R.id.textViewChange));
        assertEquals("3", text(stats, R.id.textViewTotalRecords));
        assertEquals("170.0 lbs", text(stats, R.id.textViewTarget));
        assertEquals("15.0 lbs", text(stats, R.id.textViewLeft));
        assertEquals("15.0 lbs", text(stats, R.id.textViewProgress));
        assertEquals("20 days", text(stats, R.id.textViewGoalTimeLeft));
        assertEquals("10 days", text(stats, R.id.textViewTimeProgress));

        ((Spinner) stats.findViewById(R.id.spinner)).setSelection(1);
        idle();
        assertEquals("190.0 lbs", text(stats, R.id.textViewOldest));
        assertEquals("2 records", text(stats, R.id.textViewTotalRecordsAverage));
    }

    @Test
    public void statsShowDashesAndZerosWithoutReadings() {
        View stats = tab(start(), 2);
        // With no readings the figures fall back to zeros, a dash for the target and "No data" for
        // the total time.
        assertEquals("0.0", text(stats, R.id.textViewCurrent));
        assertEquals("-", text(stats, R.id.textViewTarget));
        assertEquals("0", text(stats, R.id.textViewTotalRecords));
        assertEquals("No data", text(stats, R.id.textViewTotalTime));
    }

    @Test
    public void recentChangesAreListedAndShared() {
        // Two readings five days apart, so the change list has two entries and entry 1 shares a
        // 5.0 lb loss over 5 days.
        ActivityMain activity = startWith("190.0", "185.0");
        ListView changes = (ListView) tab(activity, 2).findViewById(R.id.listViewWeightChange);
        assertEquals(2, changes.getAdapter().getCount());
        shadowOf(changes).performItemClick(1);

        // Sharing goes through a chooser wrapping an ACTION_SEND intent whose text begins with the
        // current weight and the change; the two spaces after "Lost" are part of the expected
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My current weight is 185.0 lbs\nLost  5.0 lbs in 5 days"));
    }

    /**
     * Sets ChartVersion before the click, since the chart button chooses which chart activity to
     * start by it.
     */
    Intent chartIntent(ActivityMain activity, String version) {
        prefs.edit().putString("ChartVersion", version).apply();
        tab(activity, 2).findViewById(R.id.imageButtonStats).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chartV3DrawsTheReadingsOfTheRange() {
        ActivityMain activity = startWith("190.0", "185.0", "183.0");
        Intent intent = chartIntent(activity, "v3");
        assertEquals(ActivityChart.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into the chart activity; the first line has one point per
        // reading, 3 here.
        ActivityChart chart = Robolectric.buildActivity(ActivityChart.class, intent).setup().get();
        assertEquals(3, ((LineChartView) chart.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues().size());
    }

    @Test
    public void chartV2WritesDataAndLoadsTheGraphPage() throws Exception {
        seed("190.0", "185.0");
        // Written after seed() so the second start keeps the goal that v2 writes into the data
        // file.
        prefs.edit().putFloat("GoalEndWeight", 170f).apply();
        ActivityMain activity = start();
        Locale locale = Locale.getDefault();
        // The click runs under a locale with a decimal comma; finally puts the old default back so
        // other tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        Intent intent;
        try {
            intent = chartIntent(activity, "v2");
        } finally {
            Locale.setDefault(locale);
        }
        // The v2 chart writes its data as a script file in the app's files directory.
        String data = new String(Files.readAllBytes(new File(activity.getFilesDir(), "data.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(data.startsWith("weight = [\n[new Date(\""));
        // Numbers keep '.' in a locale with a decimal comma.
        assertTrue(data.contains(", 185.0]"));
        assertTrue(data.contains("goal = [\n"));
        // With readings 190.0 and 185.0 and a goal of 170, the file ends with a range of 160 to
        // 200.
        assertTrue(data.endsWith("var min = 160, max = 200;\n"));

        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();
        // The graph page loads from the app's assets and refers to files/data.js, the file written
        // above.
        assertEquals("file:///android_asset/graph/graph.html", shadowOf(graph.webView).getLastLoadedUrl());
        try (InputStream page = graph.getAssets().open("graph/graph.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("files/data.js"));
        }
    }

    @Test
    public void chartV1ShowsTheRangeWithTheGoal() {
        seed("190.0", "185.0");
        // A goal of 77.11 kg; 77.11 × 2.2046 ≈ 170.0, so the pound chart draws the goal line at
        // 170.
        prefs.edit().putFloat("GoalEndWeight", 77.11f).putString("GoalWeightUnit", "kg").apply();
        ActivityMain activity = start();
        Intent intent = chartIntent(activity, "v1");
        assertEquals(TimeSeriesActivity.class.getName(), intent.getComponent().getClassName());
        TimeSeriesActivity chart = Robolectric.buildActivity(TimeSeriesActivity.class, intent).setup().get();
        LineChartView view = (LineChartView) chart.findViewById(R.id.chart);
        // The first line holds the two readings, the second the goal.
        assertEquals(2, view.getLineChartData().getLines().get(0).getValues().size());
        assertEquals(170f, view.getLineChartData().getLines().get(1).getValues().get(0).getY(), 0.01);
    }

    @Test
    public void reportListsTheReadingsOfTheSelectedRange() {
        seed("190.0", "185.0", "183.0");
        // Written after seed() and before start() so the report button uses range 1.
        prefs.edit().putInt("DateRangeItemSelected", 1).apply();
        ActivityMain activity = start();
        tab(activity, 2).findViewById(R.id.imageButtonReport).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityReport report = Robolectric.buildActivity(ActivityReport.class, intent).setup().get();
        ListView rows = (ListView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        // Range 1 keeps 2 of the 3 readings; rows run newest first as the date, three spaces and
        // the weight.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(WeightUtils.formatDateMedium(new Date()) + "   183.0 lbs", rows.getAdapter().getItem(0));
    }

    @Test
    public void exportsCsvAndSharesItThroughTheFileProvider() throws Exception {
        ActivityMain activity = startWith("190.0");
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The export runs in the background, so the test waits until an activity has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.SEND_MULTIPLE", send.getAction());
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The file is shared by a content URI of the app's file provider, so the receiving app
        // needs no storage access.
        assertEquals("content://com.garrania.weighttracker.fileprovider/export/weighttracker.csv", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // A header line, then each reading with quoted fields and CRLF line endings.
            assertEquals("Date,Weight,Unit\r\n\"" + WeightUtils.todayDate() + "\",\"190.0\",\"lb\"\r\n",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void exportsCsvToTheSdCardAfterThePermission() throws Exception {
        ActivityMain activity = startWith("190.0");
        shadowOf(activity).clickMenuItem(R.id.menu_csv_sdcard);
        // The sd-card export first asks for storage permission with request code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Grants the permission and calls the result callback by hand, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File copy = new File(Environment.getExternalStorageDirectory(), "WeightTracker/weighttracker.csv");
        // The copy is written in the background, so the test waits for the file to appear.
        waitFor(copy::exists);
        assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).startsWith("Date,Weight,Unit"));
    }

    @Test
    public void importShowsThePickedFileInAToast() throws Exception {
        ActivityMain activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_import);
        // Import asks for any text file through ACTION_GET_CONTENT.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/*", pick.getType());

        File csv = File.createTempFile("import", ".csv");
        Files.write(csv.toPath(), "a,b\nc,d\n".getBytes(StandardCharsets.UTF_8));
        // The picked file's content is shown unchanged in a toast.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        assertEquals("a,b\nc,d\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsNewAndAboutDialogsShow() {
        ActivityMain activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_whatsnew);
        // Each menu item opens its own dialog; the latest one is checked.
        assertEquals("Weight Tracker", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        assertEquals("2.6.0", text(about.getWindow().getDecorView(), R.id.textViewAppVersion));
    }
}
