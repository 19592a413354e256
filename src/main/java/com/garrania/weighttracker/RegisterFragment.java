/*
 * Lets the user pick a weight from a whole-number picker and a tenths picker, choose a date, add
 * notes, and save the reading to the activity's database. The pending entry lives in
 * SharedPreferences under CurrentWeight, CurrentWeightTenth and CurrentRecordDate. saveInputs
 * writes those keys from the widgets, refreshView copies them back, and saveCurrentWeight seeds
 * them from the latest stored record or from a per-unit default. Adding a reading checks the
 * record status for the chosen date, then inserts or updates it. After the write it syncs when
 * logged in, refreshes the list in tab 1 and redraws. The lifecycle order matters: onCreate sets
 * activity and preferences, onCreateView binds views, and onActivityCreated creates recordDate
 * before onResume calls refreshView.
 */
package com.garrania.weighttracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.WeightEntry;
import com.garrania.weighttracker.numberpicker.NumberPickerStyle;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.WeightUtils;

import java.util.Calendar;
import java.util.Date;

public class RegisterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity cast in onCreate; database access and the loggedIn flag are reached through
	 * it.
	 */
	ActivityMain activity;
    WeightEntry currentRecord;
    private NumberPickerStyle weightPicker;
    private NumberPickerStyle tenthPicker;
    private Button dateButton, addRecordButton;

    /**
     * Created in onActivityCreated. refreshView overwrites it from preferences, and the date
     * dialog changes it in place or replaces it.
     */
    private Calendar recordDate;
    private Context context;
    TextView lastWeightView, lastTrackDateView;
    EditText notesEdit;
    String weightUnits;
    private SharedPreferences preferences;

    /**
     * Seeds the pending-entry preferences. WeightUtils splits the latest record's weight into a
     * whole part and a tenths part. Both branches reset CurrentRecordDate to today, so any date
     * saved earlier by saveInputs is discarded.
     */
    private void saveCurrentWeight() {
        if (activity.database.countAllRecords() > 0) {
            currentRecord = activity.database.getLatestRecord();

            preferences.edit()
                    .putInt("CurrentWeight", WeightUtils.integerPart(currentRecord.getWeight()))
                    .putInt("CurrentWeightTenth", WeightUtils.decimalPart
                            (currentRecord.getWeight()))
                    .putString("CurrentRecordDate", WeightUtils.todayDate())
                    .apply();
        } else {
            // No records yet: start from a default weight for the chosen unit
            preferences.edit()
                    .putInt("CurrentWeight", weightUnits.equals("lb") ? 150 : 65)
                    .putInt("CurrentWeightTenth", 0)
                    .putString("CurrentRecordDate", WeightUtils.todayDate())
                    .apply();
        }
    }

    /**
     * Saves the inputs first, so the refreshView at the end of insertRecord or updateRecord
     * restores the values just entered rather than stale ones.
     */
    private void addRecord() {
        saveInputs();

        preferences.edit().putBoolean("RefreshFragmentStats", true).apply();

        // The status is looked up by the ISO form of the chosen date. EXISTS needs the user to
        // confirm an overwrite. A DELETED row for that date is reused through an update but
        // reported to the user as an insert. NOT_EXISTS adds a new row.
        switch (activity.database.getRecordStatus(WeightUtils.formatIsoDate(recordDate.getTime()))) {
            case EXISTS:
                confirmUpdateRecord();
                break;
            case DELETED:
                updateRecord();
                Toast.makeText(context, context.getResources().getString(R.string
                        .MessageRecordInserted), Toast.LENGTH_SHORT).show();
                break;
            case NOT_EXISTS:
                insertRecord();
                break;
        }
    }

    /**
     * Only "Yes" writes; "No" closes the dialog and leaves the inputs as saved by addRecord.
     */
    private void confirmUpdateRecord() {
        new AlertDialog.Builder(context).setMessage(getResources().getString(R.string
                .text_dialog_updaterecord))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        updateRecord();
                        Toast.makeText(context, context.getResources().getString(R.string
                                .MessageRecordUpdated), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();


    }

    /**
     * The weight string is built with "%d.%d": pickers at 72 and 4 give "72.4". This only works
     * because the tenths picker is limited to one digit, 0–9. Units are read from preferences at
     * write time, not from the cached weightUnits field.
     */
    private void updateRecord() {
        activity.database.updateRecordUnsynced(recordDate.getTime(), String.format("%d.%d", weightPicker.getCurrent(),
                tenthPicker.getCurrent()), preferences.getString("WeightUnits", "lb"),
                notesEdit.getText().toString());

        notifyDataChanged();
        AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_UPDATED_FROM_REGISTER);
        ((WeightRecordFragment) activity.getTabFragment(1)).refreshList();
        WeightUtils.requestRefresh(preferences, false, true);
        refreshView();
        notesEdit.setText("");
    }

    /**
     * Pushes pending changes to the server only when the user is logged in; the sync status passed
     * to the callback is ignored.
     */
    private void notifyDataChanged() {
        if (activity.loggedIn) {
            ApiClient.sendChanges(new ApiClient.SyncStatusCallback() {
                @Override
                public void onStatus(int status) {
                }
            });
        }
    }

    /**
     * The chosen date only goes into recordDate and the button label. It reaches preferences
     * later, when saveInputs runs on pause or on add.
     */
    public void showDatePicker() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_pick_record_date);
        dialog.setTitle("Set date");

        final DatePicker datePicker;
        NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.timePicker);
        numberPicker.setMaxValue(3);
        numberPicker.setDisplayedValues(getResources().getStringArray(R.array.PartDayName));
        // The part-of-day picker is set up with four entries but hidden, so only the date is
        // chosen here.
        numberPicker.setVisibility(View.GONE);
        datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        datePicker.updateDate(recordDate.get(Calendar.YEAR), recordDate.get(Calendar.MONTH),
                recordDate.get(Calendar.DAY_OF_MONTH));

        final Button cancelButton = (Button) dialog.findViewById(R.id.datetimepicker_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final Button setDateButton = (Button) dialog.findViewById(R.id.datetimepicker_set);
        setDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Sets only year, month and day; recordDate keeps whatever time-of-day fields it
                // already had.
                recordDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker
                        .getDayOfMonth());

                dateButton.setText(WeightUtils.formatDate(recordDate.getTime(), "EEE MMM d, yyyy"));
                dialog.cancel();
            }
        });

        final Button setTodayButton = (Button) dialog.findViewById(R.id
                .datetimepicker_now);
        setTodayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Replaces the calendar with the current instant, which includes the current time
                // of day.
                recordDate = Calendar.getInstance();
                dateButton.setText(WeightUtils.formatDate(recordDate.getTime(), "EEE MMM d, yyyy"));
                dialog.cancel();
            }
        });

        dialog.show();

    }

    /**
     * Ranges allow 0–999 whole units and 0–9 tenths. The starting value 150.0 is replaced by
     * refreshView once preferences are read.
     */
    public void setupPickers(View view) {

        weightPicker = (NumberPickerStyle) view.findViewById(R.id.numberPickerWeight);
        tenthPicker = (NumberPickerStyle) view.findViewById(R.id.numberPickerTenth);

        weightPicker.setRange(0, 999);

        tenthPicker.setRange(0, 9);
        tenthPicker.setCurrent(0);
        weightPicker.setCurrent(150);

        tenthPicker.refresh();
        weightPicker.refresh();

    }

    /**
     * Persists what the user has entered so it survives pause/resume and the refreshView that
     * follows a write.
     */
    public void saveInputs() {
        preferences.edit()
                .putInt("CurrentWeight", weightPicker.getCurrent())
                .putInt("CurrentWeightTenth", tenthPicker.getCurrent())
                .putString("CurrentRecordDate", WeightUtils.formatIsoDate(recordDate.getTime()))
                .apply();
    }

    /**
     * Reseeds the pending entry from the latest record, or from the default when there is none,
     * then redraws. Unsaved picker values are lost.
     */
    public void restoreState() {
        saveCurrentWeight();
        refreshView();
    }

    /**
     * The fallback values are 150, 0 and today. The summary fields show the latest record, or the
     * "none" text when getLatestRecord returns null.
     */
    public void refreshView() {
        weightPicker.setCurrent(preferences.getInt("CurrentWeight", 150));
        tenthPicker.setCurrent(preferences.getInt("CurrentWeightTenth", 0));
        recordDate.setTime(WeightUtils.parseIsoDate(preferences.getString("CurrentRecordDate",
                WeightUtils.formatIsoDate(new Date()))));
        dateButton.setText(WeightUtils.formatDateWithDay(recordDate.getTime()));
        currentRecord = activity.database.getLatestRecord();
        if (currentRecord != null) {
            lastWeightView.setText(WeightUtils.formatWeightValue(currentRecord.getWeight(),
                    weightUnits));
            lastTrackDateView.setText(WeightUtils.formatDateWithDay(currentRecord.getDate()));
        } else {
            lastWeightView.setText(context.getString(R.string.text_none));
            lastTrackDateView.setText(context.getString(R.string.text_none));
        }
    }

    /**
     * Mirrors updateRecord but adds a new row and always shows the "inserted" toast.
     */
    public void insertRecord() {
        activity.database.insertRecordRaw(recordDate.getTime(), String.format("%d.%d", weightPicker.getCurrent(),
                tenthPicker.getCurrent()), preferences.getString("WeightUnits", "lb"),
                notesEdit.getText().toString());
        AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_INSERTED);

        notifyDataChanged();

        Toast.makeText(context, context.getResources().getString(R.string.MessageRecordInserted),
                Toast.LENGTH_SHORT).show();

        ((WeightRecordFragment) activity.getTabFragment(1)).refreshList();
        WeightUtils.requestRefresh(preferences, false, true);
        refreshView();
        notesEdit.setText("");
    }


    /**
     * recordDate must exist before onResume's refreshView calls setTime on it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        saveCurrentWeight();
        recordDate = Calendar.getInstance();
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonDate:
                showDatePicker();
                break;
            case R.id.buttonAddRecord:
                addRecord();
                break;
        }
    }

    /**
     * weightUnits is read once here. It decides the default start weight and the display format,
     * so a unit change in settings shows up only after the fragment is created again.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        weightUnits = preferences.getString("WeightUnits", "lb");


    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_register, container, false);

        context = v.getContext();
        lastWeightView = (TextView) v.findViewById(R.id.textLastWeight);
        lastTrackDateView = (TextView) v.findViewById(R.id.textLastTrackDate);
        notesEdit = (EditText) v.findViewById(R.id.editTextNotes);
        setupPickers(v);
        dateButton = (Button) v.findViewById(R.id.buttonDate);
        addRecordButton = (Button) v.findViewById(R.id.buttonAddRecord);
        dateButton.setOnClickListener(this);
        addRecordButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        // Saves the picker values before pausing so onResume's refreshView brings them back.
        saveInputs();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

}
