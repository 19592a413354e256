/*
 * Moves weight records between the SQLite Records table and files. It writes CSV files to external
 * storage and reads a backup file back line by line. It also builds a text summary of recent
 * weight changes and writes a data.js script of JavaScript arrays to app-private storage for a
 * chart. Every method is static and uses the database or WeightDatabase passed in, so the class
 * keeps no state between calls. Reading accepts two line shapes: three fields (date, weight,
 * unit), as exportRecords writes, and two fields (grams, date), as exportTrackData writes. In
 * replace mode restoreBackup snapshots Records into RecordsBK, and putSavedRecordsBack copies that
 * snapshot back on failure.
 */
package com.garrania.weighttracker.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrania.weighttracker.R;
import com.garrania.weighttracker.data.WeightDatabase;
import com.garrania.weighttracker.data.WeightEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serialization helpers: CSV import/export of weight records and track data,
 * backup and restore, and the generation of the {@code data.js} chart file.
 */
public class DataBackup {

    // Lists the current weight followed by up to five recent weight changes
    // within the selected period
    public static ArrayList<String> getRecentChanges(
            String unit, int days, SQLiteDatabase database) {
        // SQLite date modifier for the lookback window, used below as DATE(l.RecordDate,
        // queryDays); any days value other than 0 to 3 keeps this century-wide window, which in
        // practice means all history.
        String queryDays = "-100 years";

        switch (days) {
            case 0: queryDays = "-15 days"; break;
            case 1: queryDays = "-3 month"; break;
            case 2: queryDays = "-6 month"; break;
            case 3: queryDays = "-1 year"; break;

        }

        ArrayList<String> changes = new ArrayList<String>();
        Calendar latest = Calendar.getInstance();
        Calendar oldest = Calendar.getInstance();
        double lastGain = -9999;

        // Self-join: l is pinned to the latest record and o ranges over earlier records in the
        // window whose weight differs by more than 1 unit. Rows are ordered nearest date first,
        // then larger change, and capped at 5. Columns are 0 latest date, 1 older date, 2 latest
        // weight, 3 older weight and 4 latest minus older, all in the requested unit via
        // buildWeightSql.
        String sql = "SELECT l.RecordDate, o.RecordDate,"
                + WeightUtils.buildWeightSql(unit, "l.") + ","
                + WeightUtils.buildWeightSql(unit, "o.") + ","
                + WeightUtils.buildWeightSql(unit, "l.") + " -"
                + WeightUtils.buildWeightSql(unit, "o.") + " DiffWeight"
                + " FROM Records l, Records o"
                + " WHERE l.RecordDate = (SELECT Max(RecordDate) FROM Records)"
                + " and l.RecordDate > o.RecordDate"
                + " and ABS(" + WeightUtils.buildWeightSql(unit, "l.") + " -"
                + WeightUtils.buildWeightSql(unit, "o.") + ") > 1 "
                + " and o.RecordDate >= DATE(l.RecordDate, '" + queryDays
                + "') Order by ABS( julianday(l.RecordDate)- julianday(o.RecordDate)),"
                + " ABS(" + WeightUtils.buildWeightSql(unit, "l.") + " -"
                + WeightUtils.buildWeightSql(unit, "o.") + " ) DESC"
                + " LIMIT 5";

        Cursor cursor = database.rawQuery(sql, null);
        // When no row qualifies (one record only, or no change above 1 in the window), the list
        // stays empty and not even the current weight line is added.
        if (cursor.moveToFirst()) {
            // Current weight
            String msg = "My current weight is " + WeightUtils.getFormatWithUnit(unit);
            // Column 2 is the same in every row because l is always the latest record, so the
            // first row is enough.
            String d = String.format(msg, cursor.getFloat(2));

            // Entries use '#' to separate parts; this first one is the current weight sentence
            // followed by the short latest date.
            changes.add(String.format("%s#%s", d, WeightUtils.formatDateShort(cursor.getString(0))));

            while (!cursor.isAfterLast()) {

                double c = cursor.getFloat(4);
                // Skips a row whose difference equals the last one added. The -9999 start
                // guarantees the first row is kept, and lastGain only moves when a row is added.
                if (c != lastGain) {

                    try {
                        // If either date fails to parse, that calendar keeps its previous value
                        // (the current time on the first row), and the day count is computed from
                        // that.
                        latest.setTime(new SimpleDateFormat("yyyy-MM-dd")
                                .parse(cursor.getString(0)));
                        oldest.setTime(new SimpleDateFormat("yyyy-MM-dd")
                                .parse(cursor.getString(1)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Index 3 of the result is what gets printed as the day count and picks the
                    // singular or plural word.
                    int[] ddiff = WeightUtils.calculateDateDiff(latest, oldest);
                    String period = ddiff[3] > 1 ? "days" : "day";

                    // A positive difference means the latest record is heavier; zero cannot reach
                    // here because the query requires an absolute change above 1.
                    String type = c > 0 ? "Gained" : "Lost";

                    // Builds three '#' parts: the change text, the from–to range and the current
                    // weight sentence. For example, c = -3.2 over 10 days gives "Lost" with 3.2 in
                    // the unit format, "in 10 days", then "From <older> to <latest> ", then d.
                    changes.add(String.format("%s "
                            + WeightUtils.getFormatWithUnit(unit)
                            + " in %d %s#%s#%s", type, Math.abs(c), ddiff[3],
                            period,
                            String.format("From %s to %s ",
                                    WeightUtils.formatDateShort(cursor.getString(1)),
                                    WeightUtils.formatDateShort(cursor.getString(0))), d));
                    lastGain = c;
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        return changes;
    }


    /**
     * Appends every line of the backup file in the external backup directory as a new row, without
     * clearing or checking for existing dates. The fields are declared outside the loop, so a line
     * that fails to parse, or has neither two nor three fields, is inserted with the values left
     * from the previous line.
     */
    public static void importBackup(Context context, SQLiteDatabase database){
        if (!WeightUtils.checkStorageWithToast(context))
            return;

        String backupFileName = context.getString(R.string.config_backupfilename);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path += "/" + context.getString(R.string.config_backupdir);

        try {
            FileReader reader = new FileReader(path + "/" + backupFileName);
            BufferedReader buff = new BufferedReader(reader);
            String line, weight = "", unit = "";
            Date recordDate = null;
            ContentValues val = new ContentValues();

            while((line = buff.readLine()) != null){
                // There will be no notes on imports
                String[] fields = line.split(",");
                val.clear();

                // Three-field line: date, weight, unit, with surrounding quotes stripped.
                if (fields.length == 3){
                    try {
                        recordDate = WeightUtils.parseIsoDate(fields[0].replace("\"", ""));
                        weight = fields[1].replace("\"", "");
                        unit = fields[2].replace("\"", "");
                    } catch (NumberFormatException e) {
                        Log.e(WeightUtils.class.getName(), "Error reading row from file.");
                    }
                } else if (fields.length == 2) {
                    try {
                        recordDate = WeightUtils.parseIsoDate(fields[1].replace("\"", ""));
                        // Two-field line: grams then date, the layout exportTrackData writes.
                        // Dividing by this factor gives pounds, so 70000 becomes about 154.32,
                        // formatted as "154.3".
                        double pounds = (Float.valueOf(fields[0].replace("\"", "")) / 453.5929094356397);
                        weight = String.format("%4.1f", pounds);
                    } catch (NumberFormatException e) {
                        Log.e(WeightUtils.class.getName(), "Error reading row from file.");
                    }

                }

                // A null recordDate reaches formatDate when the very first line fails to parse.
                val.put("RecordDate",
                        WeightUtils.formatDate(recordDate, "yyyy-MM-dd"));
                val.put("Weight", weight);
                // The Unit column is set to lb for every imported row, whichever line shape it
                // came from.
                val.put("Unit", "lb");
                database.insert("Records", null, val);
            }

            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes data.js into app-private storage with MODE_PRIVATE, replacing any earlier file. The
     * output is four JavaScript statements: the weight, goal and trend arrays, then the min and
     * max axis bounds.
     */
    public static void writeChartData(Context context, WeightDatabase weightDb,
            Date startdate, Date endDate) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String weightUnit = prefs.getString("WeightUnits", "lb");

        WeightEntry first = weightDb.getFirstRecord();
        // With no records, it writes empty arrays and a fixed 140–160 range, so the chart script
        // still finds every variable.
        if (first.getDate() == null) {
            try {
                // Empty data
                OutputStreamWriter outputStreamWriter =
                        new OutputStreamWriter(context.openFileOutput("data.js", Context.MODE_PRIVATE));
                outputStreamWriter.write("weight = []; goal = []; trend = [];var min = 140, max = 160;");
                outputStreamWriter.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        double goalStartWeight;
        double goalEndWeight;
        double gain;
        String sDateGoal;
        String eDateGoal;
        String weightVals;
        String goalVals;
        String trendVals;
        // Starting bounds are inverted (max 0, min 200), so the first record sets both, each
        // widened by mod.
        int maxVal = 0;
        int minVal = 200;
        double gainRate = 0;
        int mod = 10;
        int cnt = 0;
        boolean hasGoal = false;

        // The goal start comes either from the first record or from preferences, converted from
        // GoalWeightUnit to the display unit; a missing GoalStartWeight converts -1.
        if (prefs.getBoolean("StartGoalUseFirstRecord", false)) {
            sDateGoal = WeightUtils.formatIsoDate(first.getDate());
            goalStartWeight = first.getWeight();
        } else {
            goalStartWeight = WeightUtils.convertWeight(
                    prefs.getFloat("GoalStartWeight", -1),
                    prefs.getString("GoalWeightUnit", "lb"),
                    weightUnit);
            sDateGoal = prefs.getString("GoalStartDate", "");
        }

        // hasGoal depends only on GoalEndWeight; gain is start minus end, so it is positive for a
        // weight-loss goal.
        if (prefs.contains("GoalEndWeight")) {
            goalEndWeight = WeightUtils.convertWeight(
                    prefs.getFloat("GoalEndWeight", -1),
                    prefs.getString("GoalWeightUnit", "lb"),
                    weightUnit);
            hasGoal = true;
        } else {
            goalEndWeight = 0;
        }
        gain = (goalStartWeight - goalEndWeight);

        if (!prefs.contains("GoalEndDate"))
            eDateGoal = "";
        else
            eDateGoal = prefs.getString("GoalEndDate", "");

        // Daily goal rate: start 180, end 170 and 20 days give gainRate 0.5 per day. Without both
        // dates, gainRate stays 0 and the trend is flat at the start weight.
        if (!sDateGoal.equals("") && !eDateGoal.equals("")){
            Date dstart = WeightUtils.parseIsoDate(sDateGoal);
            Date dend = WeightUtils.parseIsoDate(eDateGoal);
            double days = WeightUtils.fractionalDaysBetween(dstart, dend);
            gainRate = gain / days;
        }
        weightVals = "weight = [\n";
        goalVals = "goal = [];";
        trendVals = "trend = [];";

        // Null bounds default to now, so a null range queries around the current moment only.
        if (startdate == null) startdate = new Date();
        if (endDate == null) endDate = new Date();

        Cursor cursor = weightDb.queryRecordsBetween(startdate, endDate);
        if (hasGoal) {
            goalVals = "goal = [\n";
            trendVals = "trend = [\n";
        }

        // The cursor is walked once, appending one point per record to each array; column 1 is the
        // date text and column 2 the weight.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            String recordDate = cursor.getString(1);
            double curVal = 0;
            if (!sDateGoal.equals("")){
                Date dstart = WeightUtils.parseIsoDate(sDateGoal);
                Date dcur = WeightUtils.parseIsoDate(recordDate);
                double daysdiff = WeightUtils.fractionalDaysBetween(dstart, dcur);
                // Expected weight on the goal line for this date: 8 days after the start with the
                // figures above gives 180 − 8 × 0.5 = 176.
                curVal = (goalStartWeight - (daysdiff * gainRate));
            }
            // Bounds use the integer part of the weight ± 10: a weight of 165.7 reads as 165, so
            // max becomes at least 175 and min at most 155.
            if (cursor.getInt(2) + mod > maxVal)
                maxVal = cursor.getInt(2)  + mod;
            if (cursor.getInt(2) - mod  < minVal)
                minVal = cursor.getInt(2)  - mod ;

            // Only the first point is written without a leading comma. Locale.US keeps '.' as the
            // decimal separator in every locale.
            if (cnt++ == 0){
                weightVals += String.format(Locale.US, "[new Date(\"%s\").getTime(), %4.1f]\n", recordDate, cursor.getFloat(2));
                if (hasGoal) {
                    goalVals += String.format(Locale.US, "[new Date(\"%s\").getTime(), %f]\n", recordDate, goalEndWeight);
                    // Trend points exist only between the goal dates, compared as strings; for
                    // yyyy-MM-dd text this matches date order. Because the first trend point may
                    // come from a later record, the trend array keeps its own leading-comma check.
                    if (recordDate.compareTo(sDateGoal) >= 0 && recordDate.compareTo(eDateGoal) <= 0)
                        trendVals += (trendVals.equals("trend = [\n") ? "" : ",") +
                                String.format(Locale.US, "[new Date(\"%s\").getTime(), %f]\n", recordDate, curVal );
                }
            } else {
                weightVals += String.format(Locale.US, ",[new Date(\"%s\").getTime(), %4.1f]\n", recordDate, cursor.getFloat(2));
                if (hasGoal) {
                    goalVals += String.format(Locale.US, ",[new Date(\"%s\").getTime(), %f]\n", recordDate, goalEndWeight);
                    if (recordDate.compareTo(sDateGoal) >= 0 && recordDate.compareTo(eDateGoal) <= 0)
                        trendVals += (trendVals.equals("trend = [\n") ? "" : ",") +
                                String.format(Locale.US, "[new Date(\"%s\").getTime(), %f]\n", recordDate, curVal);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        // The arrays are closed only after the loop. goal and trend stay the literal "[];" when
        // there is no goal.
        weightVals += "];\n";
        if (hasGoal) {
            goalVals += "];\n";
            trendVals += "];\n";
        }

        // The goal weight also stretches the bounds so the goal line stays visible. A goal of 150
        // with min 155 moves min to 140, and 0 means no goal, so it is skipped.
        if (goalEndWeight + mod > maxVal && goalEndWeight != 0) {
            maxVal =  (int)goalEndWeight + mod;
        }

        if (goalEndWeight - mod < minVal && goalEndWeight != 0) {
            minVal =  (int)goalEndWeight - mod;
        }

        try {
            OutputStreamWriter outputStreamWriter =
                    new OutputStreamWriter(context.openFileOutput("data.js", Context.MODE_PRIVATE));
            // The write order matches the placeholder written for empty data: weight, goal, trend,
            // then min and max.
            outputStreamWriter.write(weightVals);
            outputStreamWriter.write(goalVals);
            outputStreamWriter.write(trendVals);
            outputStreamWriter.write("var min = " + String.valueOf(minVal) +
                    ", max = " + String.valueOf(maxVal) + ";\n");
            outputStreamWriter.close();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

// * Backup functions
    public static boolean exportRecords(Context context, WeightDatabase weightDb){

        // Writes every active record to the export file under getExportPath. The file starts with
        // a Date,Weight,Unit header, each line ends in CRLF and every field is quoted. It returns
        // false when the storage check fails or an IOException occurs.
        if (!WeightUtils.checkStorageWithToast(context))
            return false;

        boolean ret = true;

        try {
            // Make sure the directory exists
            String path = WeightUtils.getExportPath(context);
            File dir = new File(path);
            // The result of mkdirs is not checked; it returns false when the directory already
            // exists, which is harmless here.
            dir.mkdirs();

            String exportFileName = context.getString(R.string.config_exportfilename);
            String file = path + "/" + exportFileName;
            FileWriter fileW = new FileWriter(file);
            BufferedWriter buff = new BufferedWriter(fileW);
            String str;

            Cursor cursor = weightDb.queryActiveRecords();
            buff.write("Date,Weight,Unit" + "\r\n");

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    // Cursor columns 1 to 3 are date, weight and unit, giving the quoted
                    // three-field shape the readers strip quotes from; column 0 is not exported.
                    str = "\"" + cursor.getString(1) + "\",";
                    str += "\"" + cursor.getString(2) + "\",";
                    str += "\"" + cursor.getString(3) + "\"\r\n";

                    buff.write(str);
                    cursor.moveToNext();
                }
            }

            buff.close();
            cursor.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Reads the backup file from the external backup directory. With merge, a date already present
     * is updated and new dates are inserted; without merge, all rows are replaced. It returns true
     * only when every line was read.
     */
    public static boolean restoreBackup(Context context, WeightDatabase weightDb , boolean merge) {

        // In replace mode the current records, with their user, notes and flags, are copied into
        // RecordsBK before clearing, so each failure path below can copy them back.
        if (!merge) {
            // Dropped first so RecordsBK holds only this snapshot, in these columns.
            weightDb.getWritableDatabase().execSQL("DROP TABLE IF EXISTS RecordsBK");

            // The column list matches the insert-select below and putSavedRecordsBack; _id is left
            // out, so restored rows get new ids.
            weightDb.getWritableDatabase()
                    .execSQL("CREATE TABLE IF NOT EXISTS RecordsBK ( "
                            + "_id         integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "RecordDate   date, "
                            + "Weight       text,"
                            + "Unit         text,"
                            + "user_id      integer,"
                            + "Notes        text,"
                            + "isDeleted    integer,"
                            + "isSynced     integer) "
                    );

            // Save Data just incase...
            weightDb.getWritableDatabase().execSQL("insert into RecordsBK (RecordDate, Weight,Unit, user_id, Notes, isDeleted, isSynced) " +
                    "select RecordDate, Weight,Unit, user_id, Notes, isDeleted, isSynced from Records");

            // Records is cleared before the storage check, which is why that check's failure
            // branch has to put the snapshot back.
            weightDb.clearRecords();
        }

        if (!WeightUtils.checkStorageWithToast(context)) {
            if (!merge) {
                putSavedRecordsBack(weightDb);
            }
            return false;
        }

        String backupFileName = context.getString(R.string.config_backupfilename);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path += "/" + context.getString(R.string.config_backupdir);

        try {
            FileReader reader = new FileReader(path + "/" + backupFileName);
            BufferedReader buff = new BufferedReader(reader);
            String line;

            while((line = buff.readLine()) != null){
                // There will be no notes on imports
                String weight = "", unit = "";
                Date recordDate = null;
                String[] fields = line.split(",");

                if (fields.length == 3){
                    try {
                        recordDate = WeightUtils.parseIsoDate(
                                fields[0].replace("\"", ""));
                        weight = fields[1].replace("\"", "");
                        unit = fields[2].replace("\"", "");
                        // Notes are written empty on both update and insert, since backup lines
                        // carry no notes.
                        if (merge && weightDb.hasRecordOn(recordDate)) {
                            weightDb.updateRecordUnsynced(recordDate, weight, unit, "");
                        } else {
                            weightDb.insertRecordRaw(recordDate, weight, unit, "");
                        }
                    } catch (NumberFormatException e) {
                        Log.e(WeightUtils.class.getName(), "Error reading row from file.");
                    }
                } else if (fields.length == 2) {
                    try {
                        recordDate = WeightUtils.parseIsoDate(
                                fields[1].replace("\"", ""));
                        weight = fields[0].replace("\"", "");
                        // Same conversion of grams to one-decimal pounds as in importBackup; these
                        // rows are stored with unit lb.
                        double pounds = (Float.valueOf(weight) / 453.5929094356397);
                        weight = String.format("%4.1f", pounds);
                        if (merge && weightDb.hasRecordOn(recordDate)) {
                            weightDb.updateRecordUnsynced(recordDate, weight, "lb", "");
                        } else {
                            weightDb.insertRecordRaw(recordDate, weight, "lb", "");
                        }
                    } catch (NumberFormatException e) {
                        Log.e(WeightUtils.class.getName(), "Error reading row from file.");
                    }

                } else {
                    // Unrecognised line format: drop the lines read so far, put the saved records
                    // back and fail
                    reader.close();
                    if (!merge) {
                        // Rows inserted from earlier lines are cleared first; otherwise the
                        // snapshot would be added on top of a partial restore and duplicate dates.
                        weightDb.clearRecords();
                        putSavedRecordsBack(weightDb);
                    }
                    return false;
                }
            }

            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The FileReader constructor throws before any row is inserted, so Records is still
            // empty and needs no clearing.
            if (!merge) {
                putSavedRecordsBack(weightDb);
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            if (!merge) {
                // An IOException can happen mid-read after some rows went in, so those are cleared
                // before the snapshot is copied back.
                weightDb.clearRecords();
                putSavedRecordsBack(weightDb);
            }
            return false;
        }

        // In merge mode nothing is rolled back, so rows written before a failure stay in Records.
        return true;
    }

    /**
     * Copies the records that restoreBackup saved in RecordsBK back into Records.
     */
    private static void putSavedRecordsBack(WeightDatabase weightDb) {
        // Inserts without clearing Records first, so callers clear any partial rows themselves.
        // RecordsBK is left in place until the next replace-mode restore drops it.
        weightDb.getReadableDatabase().execSQL("insert into Records (RecordDate, Weight,Unit, user_id, Notes, isDeleted, isSynced) " +
                "select RecordDate, Weight,Unit, user_id, Notes, isDeleted, isSynced from RecordsBK");
    }

    /**
     * Writes each TrackData row as grams followed by the quoted date, with no header, into the
     * backup directory under the given name. This two-field shape is the one the readers convert
     * to pounds. It returns false on a failed storage check or an IOException.
     */
    public static boolean exportTrackData(Context context, String filename, SQLiteDatabase database) {

        boolean ret = true;
        try {
            if (!WeightUtils.checkStorageWithToast(context))
                return false;

            // Make sure the directory exists
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    context.getString(R.string.config_backupdir);

            File dir = new File(path);
            dir.mkdirs();

            String file = dir.getAbsolutePath() + '/' + filename;
            FileWriter fileW = new FileWriter(file);
            BufferedWriter buff = new BufferedWriter(fileW);
            // No ORDER BY, so lines come out in whatever order SQLite returns.
            String sql = "SELECT TrackGrams,TrackDate FROM TrackData;";
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    String str  =  cursor.getString(0) + ",\"" +
                                    cursor.getString(1) + "\"\r\n";

                    buff.write(str);
                    cursor.moveToNext();
                }
            }

            buff.close();
            cursor.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
    /**
     * Writes the same quoted three-field lines as exportRecords, but with no header and to a
     * caller-named file in the backup directory, so restoreBackup reads every line as a record.
     * ret becomes true only after both writers and the cursor close without an IOException.
     */
    public static boolean exportRecordsFile(Context context, String filename, WeightDatabase weightDb){

        boolean ret = false;
        try {
            if (!WeightUtils.checkStorageWithToast(context))
                return false;

            // Make sure the directory exists
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    context.getString(R.string.config_backupdir);
            File dir = new File(path);
            dir.mkdirs();
            String file = dir.getAbsolutePath() + "/" + filename;
            FileWriter fileW = new FileWriter(file);
            BufferedWriter buff = new BufferedWriter(fileW);
            String str;

            Cursor cursor = weightDb.queryActiveRecords();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    str = "\"" + cursor.getString(1) + "\",";
                    str += "\"" + cursor.getString(2) + "\",";
                    str += "\"" + cursor.getString(3) + "\"\r\n";

                    buff.write(str);
                    cursor.moveToNext();
                }
            }

            buff.close();
            cursor.close();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
