/*
 * Lists the active weight records from the host activity's database and lets the user edit, delete
 * or multi-delete them. A tap opens a dialog whose pickers hold the weight in the unit read once
 * in onCreate; its update and delete buttons act on selectedRecord. After a change the list cursor
 * is requeried and the tabs at indexes 0 and 2 are refreshed. When the activity is logged in,
 * local changes are pushed to the server through ApiClient.sendChanges. A single delete can be
 * undone from an undo bar, and the push waits until that bar hides.
 */
package com.garrania.weighttracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrania.weighttracker.api.ApiClient;
import com.garrania.weighttracker.data.RecordsAdapter;
import com.garrania.weighttracker.data.WeightEntry;
import com.garrania.weighttracker.util.AnalyticsTracker;
import com.garrania.weighttracker.util.WeightUtils;
import com.garrania.weighttracker.numberpicker.NumberPickerStyle;

import java.util.Set;

public class WeightRecordFragment extends ListFragment {

	ActivityMain activity;
	RecordsAdapter adapter;
	Context context;
	WeightEntry selectedRecord;
	EditText notesEditText;
	String weightUnits;
    private SharedPreferences preferences;
    private NumberPickerStyle weightPicker;
    private NumberPickerStyle tenthPicker;

    @SuppressLint("InflateParams")
	private void showEditDialog(WeightEntry record) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The lb layout pairs whole pounds with a tenths picker, and the kg layout uses a
		// hundredths picker, matching the ranges set below.
		int layoutRes = weightUnits.equals("lb") ? R.layout.dialog_update_record
				: R.layout.dialog_update_record_kg;
		View view = inflater.inflate(layoutRes, null);
		// The dialog buttons act on selectedRecord. Opening another dialog replaces it.
		selectedRecord = record;

        weightPicker = (NumberPickerStyle)view.findViewById(R.id.numberPickerWeight);
        tenthPicker = (NumberPickerStyle)view.findViewById(R.id.numberPickerTenth);
        notesEditText = (EditText)view.findViewById(R.id.editTextNotes);

        TextView textViewDate = (TextView)view.findViewById(R.id.textViewDate);

        weightPicker.setRange(0, 999);
        tenthPicker.setRange(0, weightUnits.equals("lb") ? 9 : 99);
        // The kg fraction picker holds hundredths, so 80.05 opens at 80 and 5.
        int hundredths = (int) Math.round(record.getWeight() * 100);
        weightPicker.setCurrent(weightUnits.equals("lb") ? WeightUtils.integerPart(record.getWeight()) : hundredths / 100);
        tenthPicker.setCurrent(weightUnits.equals("lb") ? WeightUtils.decimalPart(record.getWeight()) : hundredths % 100);
        notesEditText.setText(record.getNotes());

		weightPicker.updateView();
		tenthPicker.updateView();
		textViewDate.setText(WeightUtils.formatDateWithDay(record.getDate()));

		builder.setView(view);
		final AlertDialog dialog = builder.create();
		
		view.findViewById(R.id.buttonCancel).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

		view.findViewById(R.id.buttonUpdate).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveRecord();
					dialog.dismiss();
				}
			});

		view.findViewById(R.id.imageButtonDelete).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteRecord();
					dialog.dismiss();
				}
			});

		dialog.show();
	}

	/**
	 * Does nothing for a local-only user. The callback refreshes the activity's fragments whatever
	 * status the sync reports.
	 */
	private void reloadMainScreen() {
		if (activity.loggedIn) {
			ApiClient.sendChanges(new ApiClient.SyncStatusCallback() {
				@Override
				public void onStatus(int status) {
					activity.refreshFragments();
				}
			});
		}
	}

	private void saveRecord() {
		// For lb, a weight of 150 and a tenth of 5 give "150.5"; for kg, 80 and 5 hundredths give
		// "80.05".
		String weight = String.format(weightUnits.equals("lb") ? "%d.%d" : "%d.%02d",
			weightPicker.getCurrent(),
			tenthPicker.getCurrent());

		// The value is saved in the weightUnits value cached in onCreate, which chose the dialog
		// layout it was entered on.
		activity.database.updateRecordUnsynced(selectedRecord.getDate(), weight, weightUnits,
                notesEditText.getText().toString());

		// Pushes the change, requeries this list, then refreshes the tabs at indexes 0 and 2.
		// Those tabs must be a RegisterFragment and a StatsFragment, or the casts throw.
		reloadMainScreen();
        AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_UPDATED);
        adapter.changeCursor(activity.database.queryActiveRecords());
		preferences.edit().putBoolean("RefreshFragmentStats", false).apply();
		RegisterFragment mainFragment = (RegisterFragment)activity.getTabFragment(0);
		mainFragment.refreshView();
		StatsFragment statsFragment = (StatsFragment)activity.getTabFragment(2);
		statsFragment.refreshStats();
	}

	private void deleteRecord() {
		// The record is only marked deleted by date, so the undo bar can restore it; nothing is
		// pushed until the bar hides.
		activity.database.markRecordDeletedOn(selectedRecord.getDate());
        AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_DELETED);
        adapter.changeCursor(activity.database.queryActiveRecords());
		preferences.edit().putBoolean("RefreshFragmentStats", false).apply();
		RegisterFragment mainFragment = (RegisterFragment)activity.getTabFragment(0);
		mainFragment.refreshView();
		StatsFragment statsFragment = (StatsFragment)activity.getTabFragment(2);
		statsFragment.refreshStats();

		showUndoBar();
	}

	/**
	 * One callback syncs through reloadMainScreen. The other restores the deleted record, whose
	 * date is kept here, even if another dialog has replaced selectedRecord since.
	 */
	private void showUndoBar() {
		final WeightEntry deletedRecord = selectedRecord;
		new com.jensdriller.libs.undobar.UndoBar.Builder(activity)
			.setMessage(activity.getString(R.string.MessageRecordDeleted))
			.setAnimation(true)
			.setListener(new com.jensdriller.libs.undobar.UndoBar.Listener() {
				@Override
				public void onHide() {
					reloadMainScreen();
				}
				@Override
				public void onUndo(Parcelable token) {
                    AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_UNDO_DELETE);
                    activity.database.restoreRecordOn(deletedRecord.getDate());
					adapter.changeCursor(activity.database.queryActiveRecords());
					preferences.edit().putBoolean("RefreshFragmentStats", false).apply();
					RegisterFragment mainFragment = (RegisterFragment)activity.getTabFragment(0);
					mainFragment.refreshView();
					StatsFragment statsFragment = (StatsFragment)activity.getTabFragment(2);
					statsFragment.refreshStats();
				}
			})
			.show();
	}

	/**
	 * Requeries the active records into the adapter; onResume and the multi-delete handler call
	 * it.
	 */
	public void refreshList() {
		adapter.changeCursor(activity.database.queryActiveRecords());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter uses context and activity set in onCreate, which runs before this callback.
		adapter = new RecordsAdapter(context, activity.database.queryActiveRecords(), true);
		setListAdapter(adapter);
		getListView().setFastScrollEnabled(true);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			// Counts checked rows for the action-mode title. It starts at 0 in each new action
			// mode and is reset after a bulk delete.
			private int selectedCount = 0;

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				Set<Integer> selectedPositions = adapter.getSelectedPositions();
				switch (item.getItemId()) {
					case R.id.item_delete:
						Cursor cursor = adapter.getCursor();
                        AnalyticsTracker.trackEvent(AnalyticsTracker.TrackingEvent.READING_DELETED_MULTIPLE);
						// Selected positions index the current cursor, whose first column is the
						// record id passed to markRecordDeleted. reloadMainScreen runs inside the
						// loop, so a logged-in user starts one sync per deleted row.
						for (int pos : selectedPositions) {
							cursor.moveToPosition(pos);
							activity.database.markRecordDeleted(cursor.getInt(0));
							reloadMainScreen();
						}
						selectedCount = 0;
						adapter.clearSelection();
						// The cursor is requeried only after the loop, because the selected
						// positions refer to the old one.
						adapter.changeCursor(activity.database.queryActiveRecords());
						mode.finish();
                        ((WeightRecordFragment)activity.getTabFragment(1)).refreshList();
                        ((StatsFragment)activity.getTabFragment(2)).refreshStats();
                        Toast.makeText(context, context.getResources().getString(R.string.MessageRecordsDeleted), Toast.LENGTH_SHORT).show();
                        return false;
				}
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				selectedCount = 0;
				getActivity().getMenuInflater().inflate(R.menu.remove, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				adapter.clearSelection();
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
				// Keeps the adapter's selection set in step with the list's checked state; the
				// delete handler reads that set.
				if (checked) {
					selectedCount++;
					adapter.setSelected(position, true);
				} else {
					selectedCount--;
					adapter.deselect(position);
				}
				mode.setTitle(selectedCount + " selected");
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports the menu as unchanged.
				return false;
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			   int position, long id) {
				// A long press flips the row's checked state based on the adapter's selection,
				// which in turn drives onItemCheckedStateChanged.
				getListView().setItemChecked(position, !adapter.isSelected(position));
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be ActivityMain, and later callbacks read the fields set
		// here. Units default to lb and are not re-read while the fragment lives.
		activity = (ActivityMain) getActivity();
		context = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		weightUnits = preferences.getString("WeightUnits", "lb");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WeightEntry record = adapter.getWeightEntry(position);
		showEditDialog(record);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The flag is removed before the reload, so the list refreshes once each time the flag is
		// set.
		if(preferences.getBoolean("RefreshRecordData", false)){
			preferences.edit().remove("RefreshRecordData").apply();
			refreshList();
		}

	}
}
