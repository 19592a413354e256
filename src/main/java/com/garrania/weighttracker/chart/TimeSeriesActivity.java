/*
 * Draws a line chart of the stored readings for the range index passed in the launching intent.
 * When the intent carries a goal, it adds a flat goal line. The left axis is labelled with the
 * unit name from the intent, and each resume records a chart-screen view.
 */
package com.garrania.weighttracker.chart;

import android.os.Bundle;

import com.garrania.weighttracker.R;
import com.garrania.weighttracker.ThemedActivity;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Chart v1: the readings of the date range given in the extras (RangeSelection, WeightUnit), with
 * the extra Goal drawn as a flat line when it is above 0.
 */
public class TimeSeriesActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        // The database already returns chart points for the range index, which defaults to 0 when
        // the extra is missing.
        List<PointValue> points = new WeightDatabase(this).getChartPoints(getIntent().getIntExtra("RangeSelection", 0));
        float goal = getIntent().getFloatExtra("Goal", 0);

        List<Line> lines = new ArrayList<>();
        lines.add(new Line(points).setColor(ChartUtils.COLOR_BLUE));
        // The goal line needs at least one point, because it runs from the first point's x to the
        // last point's x. For a goal of 150 with points at x 0 and x 10, it joins (0, 150) and
        // (10, 150); with a single point both ends coincide.
        if (goal > 0 && !points.isEmpty()) {
            lines.add(new Line(Arrays.asList(new PointValue(points.get(0).getX(), goal),
                    new PointValue(points.get(points.size() - 1).getX(), goal)))
                    .setColor(ChartUtils.COLOR_GREEN).setHasPoints(false));
        }
        LineChartData data = new LineChartData(lines);
        data.setAxisYLeft(new Axis().setName(WeightUtils.getUnitLabel(this,
                getIntent().getStringExtra("WeightUnit"))).setHasLines(true));
        ((LineChartView) findViewById(R.id.chart)).setLineChartData(data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.CHART);
    }
}
