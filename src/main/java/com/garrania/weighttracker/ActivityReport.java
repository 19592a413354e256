/*
 * Lists the weight readings from the start of the Stats tab's saved date range up to now. Each row
 * shows a medium-format date and a weight in the database's unit. Every resume reports a
 * report-screen view to analytics.
 */
package com.garrania.weighttracker;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the readings of the date range selected on the Stats tab, newest first, in the chosen
 * weight unit.
 */
public class ActivityReport extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeightDatabase database = new WeightDatabase(this);
        // A StatsFragment is created here only to turn the saved spinner position into a start
        // date; position 0 is used when nothing is saved.
        Date fromDate = new StatsFragment().rangeStartDate(preferences.getInt("DateRangeItemSelected", 0));

        ArrayList<String> rows = new ArrayList<>();
        Cursor cursor = database.queryRecordsBetween(fromDate, new Date());
        while (cursor.moveToNext()) {
            // Column 1 is parsed as an ISO date string and column 2 as the weight, and three
            // spaces join them into one row text.
            rows.add(WeightUtils.formatDateMedium(WeightUtils.parseIsoDate(cursor.getString(1)))
                    + "   " + WeightUtils.formatWeight(cursor.getFloat(2), database.weightUnit));
        }
        cursor.close();

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(AnalyticsTracker.Screen.REPORT);
    }
}
