/*
 * Fills each list row from a cursor of weight records. A row shows the formatted date and weekday,
 * the weight in the chosen unit, optional notes, a BMI when a height is stored, and the change
 * from the next row's weight. Unit and height come from the default shared preferences in the
 * constructor, and loadHeight can be called again to refresh the height. Row selection lives in a
 * map of positions, and every change to it calls notifyDataSetChanged so bindView repaints the
 * backgrounds. The date and weight are read by column index, 1 and 2, and the notes by the column
 * name Notes.
 */
package com.garrania.weighttracker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrania.weighttracker.R;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

// Binds weight records to the ListView rows
public class RecordsAdapter extends CursorAdapter {

    /**
     * Read once in the constructor from the WeightUnits preference, falling back to "lb", then
     * passed to the format and BMI helpers.
     */
    public String weightUnit;
    public boolean hasHeight;
    /**
     * Holds the weight from the row below while bindView computes a change, so it only means
     * something inside that call.
     */
    float previousWeight = 0;
    Context context;
    /**
     * Maps positions to true; a position is selected exactly when it is a key.
     */
    private HashMap<Integer,Boolean> selectedPositions = new HashMap<Integer,Boolean>();
    SharedPreferences prefs;
    String heightUnit;
    int heightFeet;
    int heightDecimal;
    /**
     * Reused across bindView calls, so it only holds the date of the row bound last.
     */
    Date rowDate;

    public RecordsAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        weightUnit = prefs.getString("WeightUnits","lb");
        loadHeight();
    }

    /**
     * Moves the adapter's cursor to the given position and leaves it there, then builds the entry
     * from the date, weight and Notes columns.
     */
    public WeightEntry getWeightEntry(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return new WeightEntry(
                c.getString(1), // date
                c.getFloat(2), // weight
                c.getString(c.getColumnIndex("Notes")) // notes
        );
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the list view attaches the row itself while the
        // parent's layout params still apply.
        View view = inflater.inflate(R.layout.listview_row_data, parent, false);
        return view;
    }

    public void loadHeight() {
        // Feet and decimal values are only loaded when a height was saved; otherwise they keep
        // their previous values and BMI is hidden.
        hasHeight = prefs.contains("UserHeight");
        if (hasHeight) {
            // UserHeight may have been previously stored as a string - handle the exception and convert the data format if needed
            try {
                // getInt throws ClassCastException when the key holds a string, which sends older
                // stored data to the conversion below.
                heightFeet = prefs.getInt("UserHeight", 0);
                heightDecimal = prefs.getInt("UserHeightDecimal", 0);
            } catch (ClassCastException e) {
                String currHeight = prefs.getString("UserHeight", "0");
                // Split into whole and decimal parts, as checkAppUpgrade does: "5.11" gives 5 and 11.
                String[] split = String.format(Locale.US, "%4.2f", Float.valueOf(currHeight)).trim().split("\\.");
                // Writes the parts back as ints, so the next load takes the getInt path.
                prefs.edit().putInt("UserHeight", Integer.parseInt(split[0])).putInt("UserHeightDecimal", Integer.parseInt(split[1])).apply();
                heightFeet = prefs.getInt("UserHeight", 0);
                heightDecimal = prefs.getInt("UserHeightDecimal", 0);
            }
            // Stays null when no unit preference is stored, and is handed to computeBmi as is.
            heightUnit = prefs.getString("UserHeightUnit", null);
        }
    }


    public void setSelected(int index, boolean selected) {
        // Only selected rows are kept, since a stored entry counts as selected.
        if (selected) selectedPositions.put(index,selected);
        else selectedPositions.remove(index);
        // Rebinding the visible rows is what repaints their selection background.
        notifyDataSetChanged();
    }

    public Set<Integer> getSelectedPositions() {
        // Returns a live view of the current map's keys; clearSelection swaps in a new map, so a
        // set fetched earlier keeps the old positions.
        return (selectedPositions.keySet());
    }

    public boolean isSelected(int index) {
        Boolean selected = selectedPositions.get(index);
        // Positions not in the map count as not selected.
        return (selected==null ? false : selected);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView dateText = (TextView) view.findViewById(R.id.textRowDate);
        TextView weightText = (TextView) view.findViewById(R.id.textRowWeight);
        TextView dayofweekText = (TextView) view.findViewById(R.id.textRowDayOfWeek);
        TextView weightchangeText = (TextView) view.findViewById(R.id.textRowWeightChange);
        TextView bmiText =  (TextView) view.findViewById(R.id.textDataBMI);
        TextView bmiLabel = (TextView) view.findViewById(R.id.textViewBMI);
        TextView changeLabel = (TextView) view.findViewById(R.id.textViewChangeDisplay);
        TextView notesText = (TextView) view.findViewById(R.id.textViewNotes);



        // The record date is stored ISO formatted, format and display it in the user's preferred way
        rowDate = WeightUtils.parseIsoDate((cursor.getString(1)));
        dateText.setText(WeightUtils.formatDateMedium(rowDate));
        dayofweekText.setText(WeightUtils.formatDate(rowDate, "EEEE"));

        weightText.setText(String.format(WeightUtils.getFormatWithUnit(weightUnit), cursor.getFloat(2)));


        // Display the notes for this weight entry, if any
        if ((cursor.getString(cursor.getColumnIndex("Notes"))==null) || cursor.getString(cursor.getColumnIndex("Notes")).equals("")) {
            view.findViewById(R.id.layout_notes).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layout_notes).setVisibility(View.VISIBLE);
            notesText.setText(cursor.getString(cursor.getColumnIndex("Notes")));
        }

        if (hasHeight) {
            // BMI uses this row's weight with the stored height, each in its own unit, shown with
            // one decimal.
            bmiText.setText(String.format("%3.1f", WeightUtils.computeBmi(cursor.getFloat(2), weightUnit, heightFeet, heightDecimal, heightUnit)));
        } else {
            bmiText.setVisibility(View.GONE);
            bmiLabel.setVisibility(View.GONE);
        }


        // Compute weight change from previous weight and set label color to red or green as appropriate
        if (!cursor.isLast() && cursor.moveToNext()) {
            previousWeight = cursor.getFloat(2);
            // Moving back restores the current row, which the change calculation and the selection
            // check below read.
            cursor.moveToPrevious();
            // Compute the weight change from prior weight
            float weightchange = cursor.getFloat(2) - previousWeight;
            // Example: this row 180.5 and the next 182.0 give -1.5, shown in the theme's green; a
            // rise uses red and no change uses primary.
            weightchangeText.setTextColor(WeightUtils.getThemedResource(weightchange > 0 ? "red" : weightchange < 0 ? "green" : "primary", context));
            weightchangeText.setText(String.format(WeightUtils.getSignedFormat(weightUnit), weightchange));
            weightchangeText.setVisibility(View.VISIBLE);
            changeLabel.setVisibility(View.VISIBLE);
        } else {
            weightchangeText.setVisibility(View.GONE);
            changeLabel.setVisibility(View.GONE);
        }

        // Selected records are flagged as a background color
        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        if (selectedPositions.get(cursor.getPosition())!=null)
            view.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_light));

    }

    public void clearSelection() {
        // Replaces the map rather than clearing it.
        selectedPositions = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    public void deselect(int index) {
        // Same effect as setSelected(index, false).
        selectedPositions.remove(index);
        notifyDataSetChanged();
    }


}
