/*
 * Shows weight statistics for a chosen date range, goal progress, and a shareable list of recent
 * changes. It also opens chart and report screens. The spinner position is stored as
 * DateRangeItemSelected. loadStatsForRange turns that position into a start date, builds
 * PeriodStatistics from the activity's database and fills the text views through bindStats.
 * onCreateView sets up the static prefs, the list, the spinner and the sliding panel, then loads
 * the stats. onResume reloads them when the RefreshRecordStats flag is set and always rebuilds the
 * change list. The chart button picks its screen from the ChartVersion preference and launches it
 * with request code 1, so onActivityResult can show an interstitial ad afterward.
 */
package com.garrania.weighttracker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrania.weighttracker.chart.TimeSeriesActivity;
import com.garrania.weighttracker.data.PeriodStatistics;
import com.garrania.weighttracker.data.ShareListAdapter;
import com.garrania.weighttracker.util.AdsHelper;
import com.garrania.weighttracker.util.DataBackup;
import com.garrania.weighttracker.util.WeightUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatsFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so all instances share it. It is assigned in onCreateView, and every method that
     * reads it relies on that having run first.
     */
    private static SharedPreferences prefs;
    ActivityMain activity;
    Spinner rangeSpinner;
    Context context;
    /**
     * Starts true; onCreateView clears it when preferences hold no GoalEndWeight key.
     */
    boolean hasGoal = true;
    View rootView;
    SlidingUpPanelLayout slidingLayout;
    /**
     * Theme-resolved icons, set in onCreate and swapped on the slide button as the panel opens and
     * closes.
     */
    int expandIconRes;
    int collapseIconRes;
    ImageButton slideButton;
    String weightUnits;
    ListView weightChangeList;
    PeriodStatistics statsData;

    /**
     * When an ad is due, the interstitial starts loading before the new screen opens, so it may be
     * ready when control comes back. Request code 1 is the one onActivityResult acts on.
     */
    private void launchWithTracking(Intent intent) {
        if (AdsHelper.isAdDue(prefs)) {
            activity.interstitialAd.loadAd(AdsHelper.newAdRequestBuilder(activity).build());
        }
        startActivityForResult(intent, 1);
    }

    private void setupRangeSpinner(View rootView) {
        rangeSpinner = (Spinner) rootView.findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                rootView.getContext(), R.array.history_time_range,
                R.layout.daterange_spinner_item);

        adapter.setDropDownViewResource(R.layout.daterange_spinner_dropdown_items);

        rangeSpinner.setAdapter(adapter);
        // Restores the last chosen range, defaulting to position 0.
        rangeSpinner.setSelection(prefs.getInt("DateRangeItemSelected", 0));


        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                // The stored position is read with default -1, so a missing key always triggers a
                // load. When the spinner reports the restored position, it equals the stored
                // value, so no second load follows the one refreshStats already did.
                if (pos != prefs.getInt("DateRangeItemSelected", -1)) {
                    loadStatsForRange(pos);
                }

                // Stored after the comparison, so the next selection is compared with this one.
                prefs.edit().putInt("DateRangeItemSelected", pos).apply();

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills every statistic view from stats. With no records, weights show "0.0", the count shows
     * "0", and the rest show the dash placeholder or the no-data time text.
     */
    private void bindStats(View rootView, PeriodStatistics stats) {
        TextView textHighest = (TextView) rootView.findViewById(R.id.textViewHighest);
        TextView textLowest = (TextView) rootView.findViewById(R.id.textViewLowest);
        TextView textFirst = (TextView) rootView.findViewById(R.id.textViewOldest);
        TextView textLast = (TextView) rootView.findViewById(R.id.textViewNewest);
        TextView textAverage = (TextView) rootView.findViewById(R.id.textViewAverage);
        TextView textChanged = (TextView) rootView.findViewById(R.id.textViewChange);
        TextView textTotal = (TextView) rootView.findViewById(R.id.textViewTotalRecords);
        TextView textLength = (TextView) rootView.findViewById(R.id.textViewTotalTime);
        TextView textTimeChange = (TextView) rootView.findViewById(R.id.textViewTimeChange);
        TextView textHighDate = (TextView) rootView.findViewById(R.id.textViewDateHighest);
        TextView textLowDate = (TextView) rootView.findViewById(R.id.textViewDateLowest);
        TextView textFirstDate = (TextView) rootView.findViewById(R.id.textViewDateOldest);
        TextView textLastDate = (TextView) rootView.findViewById(R.id.textViewDateNewest);
        TextView textCurrent = (TextView) rootView.findViewById(R.id.textViewCurrent);
        TextView textCurrentDate = (TextView) rootView.findViewById(R.id.textViewCurrentDate);
        TextView textGoal = (TextView) rootView.findViewById(R.id.textViewTarget);
        TextView textGoalDate = (TextView) rootView.findViewById(R.id.textViewTargetDate);
        TextView textProgress = (TextView) rootView.findViewById(R.id.textViewProgress);
        TextView textTimeProgress = (TextView) rootView.findViewById(R.id.textViewTimeProgress);
        TextView textGoalLeft = (TextView) rootView.findViewById(R.id.textViewLeft);
        TextView textGoalTimeLeft = (TextView) rootView.findViewById(R.id.textViewGoalTimeLeft);
        TextView textAverageTotal = (TextView) rootView.findViewById(R.id.textViewTotalRecordsAverage);
        String noDataCode = context.getString(R.string.text_dash);

        if (stats.hasRecords) {

            textHighest.setText(WeightUtils.formatWeight(stats.getHighestWeight(),
                    weightUnits));
            textLowest.setText(
                    WeightUtils.formatWeight(stats.getLowestWeight(), weightUnits));
            textLast.setText(WeightUtils.formatWeight(stats.getLastWeight(), weightUnits));
            textFirst.setText(WeightUtils.formatWeight(stats.getFirstWeight(), weightUnits));
            textAverage.setText(
                    WeightUtils.formatWeight(stats.getAverageWeight(), weightUnits));
            textChanged.setText(WeightUtils.formatSignedWeight(stats.getWeightChange(),
                    weightUnits));
            textTotal.setText(String.valueOf(stats.getTotalRecords()));
            textLength.setText(WeightUtils.formatAgeDuration(stats.getMaxDate(), stats
                    .getMinDate()));
            textTimeChange.setText(WeightUtils.formatDurationText(stats.getLastDate(),
                    stats.getFirstDate()));

            textHighDate.setText(WeightUtils.formatDateMedium(stats.getHighestDate()));
            textLowDate.setText(WeightUtils.formatDateMedium(stats.getLowestDate()));
            textFirstDate.setText(WeightUtils.formatDateMedium(stats.getFirstDate()));
            textLastDate.setText(WeightUtils.formatDateMedium(stats.getLastDate()));

            // Uses the singular string only when the period count is exactly 1, otherwise the
            // plural; both are lowercased.
            textAverageTotal.setText(String.format("%d %s", stats.getTotalRecordsPeriod(),
                    stats.getTotalRecordsPeriod() == 1 ? context.getString(R.string
                            .text_record_singular).toLowerCase() : context.getString(R.string
                            .text_record_plural).toLowerCase()));
            // Red for a gain, green for a loss, the theme's primary colour when the change is
            // exactly zero.
            textChanged.setTextColor(WeightUtils.getThemedResource(
                    stats.getWeightChange() > 0 ? "red" : stats.getWeightChange() < 0 ? "green" :
                            "primary", context));

            // The goal is stored in its own unit and converted to the display unit. A missing key
            // starts from -1f, and the goalWeight > 0 test below decides whether goal figures
            // appear.
            double goalWeight = WeightUtils.convertWeight(prefs.getFloat("GoalEndWeight", -1f),
                    prefs.getString("GoalWeightUnit", "lb"), weightUnits);
            double currentWeight = stats.getLastWeight();
            textCurrent.setText(WeightUtils.formatWeight(currentWeight, weightUnits));
            textCurrentDate.setText(WeightUtils.formatDateMedium(stats.getLastDate()));
            double recordWeight;
            String startDate;
            String goalDate = prefs.getString("GoalEndDate", "");
            // The start point is either the first record in the statistics or the stored goal
            // start weight and date.
            if (prefs.getBoolean("StartGoalUseFirstRecord", false)) {
                recordWeight = stats.getFirstRecordWeight();
                startDate = WeightUtils.formatIsoDate(stats.getDateFirst());
            } else {
                recordWeight = WeightUtils.convertWeight(prefs.getFloat("GoalStartWeight", -1f),
                        prefs.getString("GoalWeightUnit", "lb"), weightUnits);
                startDate = prefs.getString("GoalStartDate", "");
            }

            if (goalWeight > 0) {
                // Example: current 180, goal 170, start 190 gives toGoal 10 and progress (180 −
                // 190) × −1 = 10, so positive progress means weight lost since the start. At
                // current 165, toGoal is −5 and is clamped to 0.
                double toGoal = currentWeight - goalWeight;
                double progressWeight = (currentWeight - recordWeight) * -1;
                toGoal = toGoal < 0 ? 0 : toGoal;
                textGoal.setText(WeightUtils.formatWeight(goalWeight, weightUnits));
                textGoalLeft.setText(WeightUtils.formatWeight(toGoal, weightUnits));
                textProgress.setText(WeightUtils.formatWeight(progressWeight, weightUnits));
            } else {
                textGoal.setText(noDataCode);
                textGoalLeft.setText(noDataCode);
                textProgress.setText(noDataCode);
            }
            // An empty GoalEndDate string means no goal date has been set.
            if (!goalDate.equals("")) {
                textGoalDate.setText(WeightUtils.formatDateMedium(WeightUtils.parseIsoDate
                        (goalDate)));
                textGoalTimeLeft.setText(WeightUtils.daysBetween(stats.getLastDate(),
                        WeightUtils.parseIsoDate(goalDate), false));
            } else {
                textGoalDate.setText(noDataCode);
                textGoalTimeLeft.setText(noDataCode);
            }
            // Elapsed time toward the goal is shown only when there is both a start date and a
            // positive goal weight.
            if (!startDate.equals("") && goalWeight > 0) {
                textTimeProgress.setText(WeightUtils.daysBetween(WeightUtils.parseIsoDate(startDate),
                        stats.getLastDate(), false));
            } else {
                textTimeProgress.setText(noDataCode);
            }
        } else {
            textHighDate.setText(noDataCode);
            textLowDate.setText(noDataCode);
            textFirstDate.setText(noDataCode);
            textLastDate.setText(noDataCode);
            textGoalTimeLeft.setText(noDataCode);
            textAverageTotal.setText(noDataCode);
            textCurrentDate.setText(noDataCode);
            textTimeProgress.setText(noDataCode);
            textGoalDate.setText(noDataCode);
            textTimeChange.setText(noDataCode);
            textHighest.setText("0.0");
            textLowest.setText("0.0");
            textFirst.setText("0.0");
            textLast.setText("0.0");
            textAverage.setText("0.0");
            textChanged.setText("0.0");
            textCurrent.setText("0.0");
            textGoal.setText(noDataCode);
            textGoalLeft.setText(noDataCode);
            textTotal.setText("0");
            textProgress.setText(noDataCode);
            textLength.setText(context.getString(R.string.no_data_stats_time));

        }
    }

    /**
     * Rebuilds the change list from DataBackup.getRecentChanges on the readable database. Each row
     * string holds '#'-separated fields. This listener replaces the one set in onCreateView; since
     * it runs on every resume, it is the one in effect.
     */
    private void loadWeightList() {
        // A local copy read fresh from preferences; it shadows the weightUnits field cached in
        // onCreate.
        String weightUnits = prefs.getString("WeightUnits", "lb");
        ArrayList<String> changeHistory = DataBackup.getRecentChanges(weightUnits, 0, activity
                .database.getReadableDatabase());
        ShareListAdapter adapter = new ShareListAdapter(context, R
                .layout.listview_row_share,
                changeHistory);
        weightChangeList.setAdapter(adapter);

        weightChangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String rawValue = (String) parent.getItemAtPosition(position);
                String[] splitValue = rawValue.split("#");
                String shareText;
                // Row 0 shares its first two fields. Later rows put the third field first: "a#b#c"
                // becomes "c\na\nb". A row with fewer fields than that throws
                // ArrayIndexOutOfBoundsException.
                if (position == 0) {
                    shareText = splitValue[0] + "\n" + splitValue[1];
                } else {
                    shareText = splitValue[2] + "\n" + splitValue[0] + "\n" + splitValue[1];
                }
                WeightUtils.showToast(context, shareText);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "Share with"));
            }
        });
    }

    public void refreshStats() {
        // Uses the stored spinner position, defaulting to 0, which means all dates.
        int range = StatsFragment.prefs.getInt("DateRangeItemSelected", 0);
        loadStatsForRange(range);
    }

    /**
     * Positions map to start dates. 1 is seven days back; 2, 3, 4 and 5 are one, two, three and
     * twelve months back; any other position, 0 included, is 1 January 1900, which in practice
     * covers all records. The current time of day is kept in every case except 6.
     */
    public void loadStatsForRange(int spinnerItemPosition) {
        Date fromDate;
        Calendar now = Calendar.getInstance();

        switch (spinnerItemPosition) {
            case 1:
                now.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2:
                now.add(Calendar.MONTH, -1);
                break;
            case 3:
                now.add(Calendar.MONTH, -2);
                break;
            case 4:
                now.add(Calendar.MONTH, -3);
                break;
            case 5:
                now.add(Calendar.MONTH, -12);
                break;
            case 6:
                // Day 0 of January rolls over, with Calendar's default leniency, to 31 December of
                // the previous year, so the range starts just before this year. The call sets only
                // year, month and day, so the time-of-day fields keep the current time.
                now.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 0);
                break;
            default:
                now.set(1900, Calendar.JANUARY, 1);
                break;
        }
        fromDate = now.getTime();
        // Uses the units cached in onCreate, so the statistics match the rest of this fragment's
        // display.
        statsData = new PeriodStatistics(activity.database, fromDate, weightUnits);
        bindStats(rootView, statsData);
    }

    /**
     * Same position-to-date mapping as loadStatsForRange, but it returns the date without loading
     * anything; the v2 chart uses it to pick the range it writes out.
     */
    public Date rangeStartDate(int spinnerItemPosition) {
        Calendar now = Calendar.getInstance();

        switch (spinnerItemPosition) {
            default:
            case 0:
                now.set(1900, Calendar.JANUARY, 1);
                break;
            case 1:
                now.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 2:
                now.add(Calendar.MONTH, -1);
                break;
            case 3:
                now.add(Calendar.MONTH, -2);
                break;
            case 4:
                now.add(Calendar.MONTH, -3);
                break;
            case 5:
                now.add(Calendar.MONTH, -12);
                break;
            case 6:
                now.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 0);
                break;
        }
        return now.getTime();
    }

    /**
     * Request code 1 comes only from launchWithTracking, so the ad check runs just after returning
     * from a chart screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                AdsHelper.showIfDue(prefs, activity.interstitialAd);
                break;
        }
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.imageButtonStats:
                // The default is "v3". v1 passes the range, unit and converted goal as extras;
                // here a missing goal defaults to 0 rather than -1. v2 writes chart data from the
                // range start up to now before opening its screen. An unknown value returns
                // without launching anything.
                switch (prefs.getString("ChartVersion", "v3")) {
                    case "v1":
                        intent = new Intent(this.getActivity(), TimeSeriesActivity.class);
                        intent.putExtra("RangeSelection", prefs.getInt("DateRangeItemSelected", 0));
                        intent.putExtra("WeightUnit", prefs.getString("WeightUnits", "lb"));
                        intent.putExtra("Goal", (float) WeightUtils.convertWeight(prefs.getFloat("GoalEndWeight", 0),
                                prefs.getString("GoalWeightUnit", "lb"), prefs.getString("WeightUnits", "lb")));
                        break;
                    case "v2":
                        DataBackup.writeChartData(context, activity.database, rangeStartDate(prefs
                                .getInt("DateRangeItemSelected", 0)), new Date());
                        intent = new Intent(this.getActivity(), ActivityGraph.class);
                        break;
                    case "v3":
                        intent = new Intent(this.getActivity(), ActivityChart.class);
                        break;
                    default:
                        return;
                }
                launchWithTracking(intent);

                break;
            case R.id.imageButtonReport:
                // The report opens with plain startActivity, so no ad is loaded or shown around
                // it.
                intent = new Intent(this.getActivity(), ActivityReport.class);
                startActivity(intent);
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        // Starts as the activity; onCreateView later replaces it with the inflated view's context.
        context = activity;
        // A local preferences handle, because the static prefs field is only assigned in
        // onCreateView.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        weightUnits = preferences.getString("WeightUnits", "lb");
        collapseIconRes = WeightUtils.getThemedResource("slide_collapse", context);
        expandIconRes = WeightUtils.getThemedResource("slide_expand", context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        context = rootView.getContext();
        // Must be assigned before setupRangeSpinner and refreshStats below, both of which read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());

        weightChangeList = (ListView) rootView.findViewById(R.id.listViewWeightChange);

        // Handles taps until onResume calls loadWeightList, which replaces this listener.
        weightChangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String shareText;

                String rawValue = (String) parent.getItemAtPosition(position);
                String[] splitValue = rawValue.split("#");
                if (position == 0) {
                    shareText = splitValue[0] + "\n" + splitValue[1];
                } else {
                    shareText = splitValue[2] + "\n" + splitValue[0] + "\n" + splitValue[1];
                }
                WeightUtils.showToast(context, shareText);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, context.getString(R.string
                        .text_share_with)));
            }
        });

        if (!prefs.contains("GoalEndWeight")) {
            hasGoal = false;
        }
        setupRangeSpinner(rootView);

        rootView.findViewById(R.id.imageButtonReport).setOnClickListener(this);
        rootView.findViewById(R.id.imageButtonStats).setOnClickListener(this);

        slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        // Lets the panel rest part way open, at the 0.4 anchor, as well as collapsed or fully
        // expanded.
        slidingLayout.setAnchorPoint(0.4f);

        slideButton = (ImageButton) rootView.findViewById(R.id.imageButtonSlide);

        slidingLayout.setShadowHeight(10);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Nothing
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout
                    .PanelState newState) {
                // Collapsed shows the expand icon; anchored and expanded show the collapse icon.
                // Any other state leaves the icon as it was.
                switch (newState) {
                    case COLLAPSED:
                        slideButton.setImageResource(expandIconRes);
                        break;
                    case ANCHORED:
                        // Fall through
                    case EXPANDED:
                        slideButton.setImageResource(collapseIconRes);
                        break;
                }
            }
        });

        // Runs last, once prefs, the spinner and the views exist, because bindStats looks up views
        // under rootView.
        refreshStats();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is removed before reloading, so each request causes one reload. The change list
        // is rebuilt on every resume regardless of the flag.
        if (prefs.getBoolean("RefreshRecordStats", false)) {
            prefs.edit().remove("RefreshRecordStats").apply();
            refreshStats();
        }
        loadWeightList();
    }
}
