package com.garrania.weighttracker;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class ActivityChart extends ThemedActivity {

    WeightDatabase database;
    int dateRangeIndex;
    String weightUnit;
    SharedPreferences prefs;

    /**
     * Draws the line chart with the weight records of the selected date range.
     */
    private void drawChart() {
        List<AxisValue> axisValues = new ArrayList<>(); // x axis values
        Calendar cal = Calendar.getInstance();

        // The list must hold at least one point, because get(0) on an empty list throws. The getX()
        // values of the first and last points are read as epoch milliseconds and set the time span
        // of the axis.
        List<PointValue> chartPoints = database.getChartPoints(dateRangeIndex);

        Date firstDate = new Date((long) chartPoints.get(0).getX());
        Date lastDate = new Date((long) chartPoints.get(chartPoints.size() - 1).getX());

        String dateFmt = "MMM d";

        // 31536000000 ms is 365 × 86,400,000 ms. A span of exactly 365 days therefore still omits
        // the year.
        long diff = lastDate.getTime() - firstDate.getTime();

        // Show the year when the records span more than 365 days
        if (diff > 31536000000l)
            dateFmt += ", yy";

        // Labels start at the first record's exact time of day. Example: ends 3 days apart at the
        // same clock time give 3 labels, and the last date gets none. A single point yields no
        // labels, because the loop condition is strict.
        cal.setTimeInMillis(firstDate.getTime());

        // Generating x axis labels and values
        while (cal.getTimeInMillis() < lastDate.getTime()) {
            axisValues.add(new AxisValue(cal.getTimeInMillis(),
                    (WeightUtils.formatDate(cal.getTime(), dateFmt) + "   ").toCharArray()));
            // Calendar.DATE steps one calendar day in local time. Across a daylight-saving change
            // the step is 23 or 25 hours, and labels keep the same clock time.
            cal.add(Calendar.DATE, 1);
        }

        List<Line> lines = new ArrayList<>();
        Line line = new Line(chartPoints);

        line.setColor(ChartUtils.COLORS[0]);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLabels(true);
        line.setHasLabelsOnlyForSelected(true);
        line.setHasLines(true);

        // Extra point settings only for up to 40 points
        if (chartPoints.size() <= 40) {
            line.setHasPoints(true);
            line.setPointRadius(2);
        } else {
            line.setHasPoints(false);
        }

        line.setStrokeWidth(1);

        lines.add(line);

        LineChartView chartView = (LineChartView) findViewById(R.id.chart);

        // Generate x, y axis and plot data
        Axis chartAxisX = new Axis(axisValues);
        Axis chartAxisY = new Axis();

        chartAxisX.setTextSize(8);
        chartAxisX.setMaxLabelChars(4);

        // Axis text takes the theme's editTextColor so it follows the active theme. If the
        // attribute is absent, 0 is used.
        TypedArray t = this.getTheme().obtainStyledAttributes(new int[]{android.R.attr.editTextColor});
        int color = t.getColor(0, 0);
        t.recycle();

        chartAxisX.setTextColor(color);
        chartAxisX.setHasLines(true);
        chartAxisX.setHasTiltedLabels(true);

        chartAxisY.setName(weightUnit);
        chartAxisY.setTextColor(ChartUtils.COLOR_BLUE);
        chartAxisY.setHasLines(true);

        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(chartAxisX);
        data.setAxisYLeft(chartAxisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        data.setValueLabelBackgroundEnabled(true);

        chartView.setLineChartData(data);

        // Pads the viewport by 20 units: v.bottom is lowered by 20 but clamped at 0, and v.top is raised
        // by 20. Setting the result as both maximum and current viewport shows the whole padded
        // range at once.
        Viewport v = new Viewport(chartView.getMaximumViewport());
        v.bottom -= 20;
        if (v.bottom < 0) v.bottom = 0;
        v.top += 20;
        chartView.setMaximumViewport(v);
        chartView.setCurrentViewport(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        database = new WeightDatabase(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        dateRangeIndex = prefs.getInt("DateRangeItemSelected", 0);
        weightUnit = WeightUtils.getUnitLabel(this, prefs.getString("WeightUnits", "lb"));

        // Enable the Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The chart is drawn only here. It uses the range and unit read above and is not redrawn
        // on resume.
        drawChart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.CHARTv3);
    }
}
