/*
 * Wraps the app's SQLite database with the queries and writes for weight records, configuration
 * values and the active user. The constructor reads the preferred weight unit and the 'ActiveUser'
 * configuration value, resolves that user's id and loads a CurrentUser. Most record queries then
 * bind this cached userId, so they apply to whoever was active when the object was built or when
 * reloadActiveUser last ran. Records are soft-deleted through isDeleted; deletes, restores and
 * unsynced updates clear isSynced, so queryUnsyncedRecords returns those rows until
 * markRecordsSynced runs. Read queries give the weight as the expression WeightUtils builds for
 * weightUnit.
 */
package com.garrania.weighttracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garrania.weighttracker.util.WeightUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;

public class WeightDatabase extends WeightDatabaseHelper {

    /**
     * Result of getRecordStatus: whether a row exists for a date and, if it does, whether it is
     * soft-deleted.
     */
    public enum RecordStatus{
        DELETED,
        EXISTS,
        NOT_EXISTS,
    }

    SharedPreferences preferences;
    public String weightUnit;
    String userId;
    String activeUsername;
    public CurrentUser currentUser;

    public WeightDatabase(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "lb" when the preference has never been set; this value also fills the Unit
        // column of several read queries.
        weightUnit = preferences.getString("WeightUnits", "lb");
        activeUsername = getConfigurationValue("ActiveUser");
        // userId is set here, before any record method can run, because the record queries bind
        // it; it is kept as a String so it can be passed as a query argument.
        userId = String.valueOf(UserDao.getUserId(activeUsername, this));
        currentUser = new CurrentUser(this);
    }

    /**
     * Copies TrackData rows whose date has no Records row of the active user, to that user. Returns
     * how many were counted, or -1 on any failure.
     */
    public int importTrackData(Context context){

        try {
            SQLiteDatabase db = getReadableDatabase();
            // The count uses the same filter as the insert and runs before it, so the returned
            // number is the count of rows the insert is about to add.
            String sql = "SELECT COUNT(*) FROM TrackData WHERE TrackDate not in (SELECT RecordDate FROM Records WHERE user_id = ?)";
            Cursor cursor = db.rawQuery(sql, new String[]{userId});
            cursor.moveToFirst();
            int importedRecords = cursor.getInt(0);
            cursor.close();

            // Grams become a pound value rounded to one decimal and stored as text; for example,
            // 45359.29 g gives 100.0. The user id is bound twice, once for the new rows and once
            // for the duplicate-date filter.
            sql = "INSERT INTO Records (RecordDate, Weight,Unit,user_id) " +
                "SELECT TrackDate, " +
                "CAST(ROUND(TrackGrams / 453.5929094356397,1) AS TEXT), " +
                "'lb', ?" +
                " FROM TrackData" +
                " WHERE TrackDate not in (SELECT RecordDate FROM Records WHERE user_id = ?);";
            db = getWritableDatabase();
            db.execSQL(sql, new Object[]{userId, userId});
            return importedRecords;

        }catch (Exception exception){
            return -1;
        }

    }

    public Cursor queryRecordsForUser(String username)
    {
        // Filters by username through the User table rather than by the cached userId. Columns are
        // _id, date, weight in weightUnit, weightUnit as Unit, isDeleted and Notes, the same
        // layout as queryActiveRecords and queryUnsyncedRecords. The caller owns the returned
        // cursor and must close it.
        String query = "select R._id, RecordDate," + WeightUtils.buildWeightColumnSql(weightUnit) + "," + "'" + weightUnit + "' as Unit,  isDeleted, Notes from Records R " +
                "INNER JOIN User U ON R.user_id = U._id AND U.Username = ? " +
                "  and isDeleted = 0 order by RecordDate DESC";

        return getReadableDatabase().rawQuery(query, new String[]{username});
    }

    public Cursor queryRecordsSince(Date recordDate) {

        // Returns records strictly after recordDate, newest first. Column 2 is the weight in
        // weightUnit, while columns 3 and 4 are the stored Unit and the raw Weight.
        String query = "select\n" +
                "  _id,\n" +
                "  RecordDate,\n" +
                WeightUtils.buildWeightColumnSql(weightUnit) + ",\n" +
                "  Unit,\n" +
                "  Weight\n" +
                " from Records\n" +
                " WHERE RecordDate > \"" +
                WeightUtils.formatIsoDate(recordDate) +
                "\"   AND user_id = ?\n" +
                "  and isDeleted = 0 order by RecordDate DESC\n\n";

        return getReadableDatabase().rawQuery(query, new String[]{userId});
    }

    public Cursor queryRecordsBetween(Date startDate, Date endDate)
    {
        // BETWEEN includes both end dates; dates are compared as text against the stored
        // RecordDate strings.
        String query = "select\n" +
                "  _id,\n" +
                "  RecordDate,\n" +
                WeightUtils.buildWeightColumnSql(weightUnit) + ",\n" +
                "  Unit,\n" +
                "  Weight\n" +
                " from Records\n" +
                " WHERE RecordDate BETWEEN \"" +
                WeightUtils.formatIsoDate(startDate) +
                "\" AND \"" +
                WeightUtils.formatIsoDate(endDate) +
                "\"   and user_id = ?\n" +
                "  and isDeleted = 0 order by RecordDate DESC\n\n";

        return getReadableDatabase().rawQuery(query, new String[]{userId});
    }

    public void markRecordDeleted(int id)
    {
        SQLiteDatabase database = getWritableDatabase();
        // Matches by row id alone. Clearing isSynced keeps the deletion in queryUnsyncedRecords
        // until the next markRecordsSynced.
        database.execSQL("UPDATE Records set isDeleted = 1, isSynced = 0 WHERE _id = " + id);
        database.close();
    }

    public void updateConfiguration(String key, String value)
    {
        SQLiteDatabase database = getWritableDatabase();

        // Only rewrites an existing key; when no row has this key, nothing is stored.
        String sql = "UPDATE Configuration set Value = ? WHERE Key = ?";
        String[] params = new String[]{value, key};
        database.execSQL(sql, params);
    }

    /**
     * Inserts a row for the active user with the flags as given. RecordDate is written as
     * yyyy-MM-dd, the same pattern hasRecordOn, markRecordDeletedOn and restoreRecordOn use for
     * their lookups.
     */
    public void insertRecord(Date recordDate, float weight, String weightUnit, String notes, int isDeleted, int isSynced)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("RecordDate", WeightUtils.formatDate(recordDate, "yyyy-MM-dd"));
        values.put("Weight", weight);
        values.put("Unit", weightUnit);
        values.put("Notes", notes);
        values.put("user_id", userId);
        values.put("isDeleted", isDeleted);
        values.put("isSynced", isSynced);
        database.insert("Records", null, values);
        database.close();
    }

    /**
     * Works like insertRecord but keeps the weight text as given and leaves isDeleted and isSynced
     * to the table's defaults.
     */
    public void insertRecordRaw(Date recordDate, String weight, String weightUnit, String notes)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("RecordDate", WeightUtils.formatDate(recordDate, "yyyy-MM-dd"));
        values.put("Weight", weight);
        values.put("Unit", weightUnit);
        values.put("Notes", notes);
        values.put("user_id", userId);
        database.insert("Records", null, values);
        database.close();
    }

    /**
     * Expects recordDate already in the stored text form and looks only at the first matching row.
     */
    public RecordStatus getRecordStatus(String recordDate){
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = database.rawQuery("select isDeleted from Records where RecordDate = ? and user_id = ?", new String[]{recordDate, userId});
        if (c.moveToFirst()){
            boolean deleted = c.getInt(0) == 1;
            c.close();
            if (deleted) return RecordStatus.DELETED;
            else return RecordStatus.EXISTS;
        }
        c.close();
        return RecordStatus.NOT_EXISTS;
    }

    public ArrayList<WeightEntry> getWeightHistory(int fromDays){

        Calendar startSearchDate = Calendar.getInstance();
        Calendar endSearchDate = Calendar.getInstance();
        // The range is anchored at the newest active record rather than at today, and
        // getLatestRecord returns null when the user has none, so at least one active record is
        // required.
        Date latestRecordDate = getLatestRecord().getDate();
        startSearchDate.setTime(latestRecordDate);
        endSearchDate.setTime(latestRecordDate);

        // Range codes: 1 is one week; 2 to 5 are one, two, three or twelve months back; 6 is the
        // start of the current calendar year; anything else means everything since 1900.
        // getChartPoints uses the same codes.
        switch (fromDays){
            case 1:
                startSearchDate.add(Calendar.DATE, -7);
                break;
            case 2:
                startSearchDate.add(Calendar.MONTH, -1);
                break;
            case 3:
                startSearchDate.add(Calendar.MONTH, -2);
                break;
            case 4:
                startSearchDate.add(Calendar.MONTH, -3);
                break;
            case 5:
                startSearchDate.add(Calendar.MONTH, -12);
                break;
            case 6:
                // Day 0 of January rolls back to 31 December of the previous year under the
                // lenient Calendar, so the strict comparison in queryRecordsSince still includes 1
                // January.
                startSearchDate.set(Calendar.getInstance().get(Calendar.YEAR), 0 ,0);
                break;
            default:
                startSearchDate.set(1900,0,1);
        }

        ArrayList<WeightEntry> entries = new ArrayList<>();
        // queryRecordsSince excludes the boundary day itself: with the latest record on the 20th
        // and code 1, the 13th is left out and the 14th onward is kept. Entries come newest first.
        Cursor c = queryRecordsSince(startSearchDate.getTime());
        if (c.moveToFirst()){
            while (c.isAfterLast() == false) {
                Date date = WeightUtils.parseIsoDate(c.getString(1));
                entries.add(new WeightEntry(date, c.getFloat(2)));
                c.moveToNext();
            }
        }
        c.close();
        return entries;
    }



    public void reloadActiveUser()
    {
        activeUsername = getConfigurationValue("ActiveUser");
        // Only activeUsername and userId change; currentUser keeps what was loaded in the
        // constructor.
        userId = String.valueOf(UserDao.getUserId(activeUsername, this));
    }

    public void updateRecord(Date recordDate, float weight, String weightUnit, String notes, int isDeleted, int isSynced)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Weight", weight);
        values.put("Unit", weightUnit);
        values.put("Notes", notes);
        values.put("isDeleted", isDeleted);
        values.put("isSynced", isSynced);

        // Matches by date and user; when no row exists for that date, nothing is written and no
        // row is inserted.
        String where = "RecordDate = ? and user_id = ?";
        String[] whereArgs = new String[] { WeightUtils.formatIsoDate(recordDate), userId };
        database.update("Records", values, where, whereArgs);
        database.close();
    }

    public void updateRecordUnsynced(Date recordDate, String weight, String weightUnit, String notes)
    {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Weight", weight);
        values.put("Unit", weightUnit);
        values.put("Notes", notes);
        values.put("isSynced", 0);
        // Also clears isDeleted, so updating a soft-deleted day brings it back.
        values.put("isDeleted", 0);

        String where = "RecordDate = ? and user_id = ?";
        String[] whereArgs = new String[] { WeightUtils.formatIsoDate(recordDate), userId };
        database.update("Records", values, where, whereArgs);
        database.close();
    }

    public boolean hasRecordOn(Date recordDate)
    {
        // The count includes soft-deleted rows, so a deleted day still reports true here.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDateString = df.format(recordDate) ;

        String query = "select count(*) from Records where RecordDate = ? and user_id = ?";
        Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { formattedDateString, userId });
        cursor.moveToFirst();
        int totalItems = cursor.getInt(0);
        cursor.close();
        return totalItems > 0;
    }
    public Cursor queryActiveRecords() {


        // Uses the same column layout as queryRecordsForUser but filters by the cached userId.
        String query = "select\n" +
                "  _id,\n" + "  RecordDate,\n" +
                WeightUtils.buildWeightColumnSql(weightUnit ) + ",\n" +
                "'" + weightUnit + "' as Unit," +
                "\n  isDeleted, Notes\n" + " from Records\n where user_id = ? " +
                " and isDeleted = 0 order by RecordDate DESC\n";

        return getReadableDatabase().rawQuery(query, new String[]{userId});
    }

    public List<PointValue> getChartPoints(int range){

        // Unlike in getWeightHistory, the boundary here is counted back from today and the query
        // ends at today, so future-dated records are left out.
        Calendar historyBoundary = Calendar.getInstance();
        switch (range){
            case 1:
                historyBoundary.add(Calendar.DATE, -7);
                break;
            case 2:
                historyBoundary.add(Calendar.MONTH, -1);
                break;
            case 4:
                historyBoundary.add(Calendar.MONTH, -3);
                break;
            case 3:
                historyBoundary.add(Calendar.MONTH, -2);
                break;
            case 5:
                historyBoundary.add(Calendar.MONTH, -12);
                break;
            case 6:
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                historyBoundary.set(year, 0 ,0);
                break;
            default:
                historyBoundary.set(1900,0,1);
                break;
        }

        SQLiteDatabase database = getReadableDatabase();
        List<PointValue> chartPoints = new ArrayList<>();

        // Rows come oldest first, so points are added in increasing time order along the x axis.
        String sql = "select\n  _id,\n" +
                "  RecordDate,\n" + WeightUtils.buildWeightColumnSql(weightUnit ) + ",\n" + "'" + weightUnit + "' as Unit," +
                "\n  Weight\n" + " from Records\n" + " WHERE RecordDate BETWEEN " + "\"" + WeightUtils.formatIsoDate(historyBoundary.getTime()) +
                "\" AND \"" + WeightUtils.formatIsoDate(new Date()) + "\" " +
                "and user_id = ? and isDeleted = 0 order by RecordDate";

        Cursor cursor = database.rawQuery(sql, new String[]{userId});

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            float weight = cursor.getFloat(2);

            Date date = WeightUtils.parseIsoDate(cursor.getString(1));
            long time = date.getTime();

            // x is the record date in epoch milliseconds and y is the weight in weightUnit; the
            // label text comes from formatDateAndValue.
            PointValue point = new PointValue(time, weight);
            point.setLabel(WeightUtils.formatDateAndValue(WeightUtils.parseIsoDate(cursor.getString(1)), weight, weightUnit).toCharArray());
            chartPoints.add(point);
            cursor.moveToNext();
        }
        cursor.close();
        return chartPoints;
    }

    public void markRecordDeletedOn(Date recordDate)
    {
        SQLiteDatabase database = getWritableDatabase();
        // Deletes by date rather than by row id, limited to the active user.
        database.execSQL("UPDATE Records set isDeleted = 1, isSynced = 0 WHERE RecordDate = ? and user_id = ?",
                new String[] { WeightUtils.formatDate(recordDate, "yyyy-MM-dd"), userId });

        database.close();
    }

    /**
     * Does the same check as hasRecordOn but takes the date already as text; deleted rows count
     * too.
     */
    public boolean recordExists(String recordDate) {
        String recordQuery = "select count(*) from Records where RecordDate = ? and user_id = ?";

        Cursor cursor = getReadableDatabase().rawQuery(recordQuery, new String[] { recordDate, userId });
        cursor.moveToFirst();
        int totalItems = cursor.getInt(0);
        cursor.close();
        return totalItems > 0;
    }

    public Cursor queryUnsyncedRecords() {
        // Includes soft-deleted rows, so deletions and restores appear here as well; row order is
        // left unspecified.
        String query = "select\n" +
                "  _id,\n" +
                         "  RecordDate,\n" +
                         WeightUtils.buildWeightColumnSql(weightUnit) +
                         ",\n" +
                "'" + weightUnit + "' as Unit," +
                         "\n" +
                         "  isDeleted, Notes\n" +
                         " from Records\n where" +
                         " isSynced = 0\n" +
                         "   and user_id = ?" ;

        return getReadableDatabase().rawQuery(query, new String[]{userId});
    }

    public String getConfigurationValue(String key)
    {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT Value FROM Configuration WHERE Key = ?",
                new String[] { key });
        // Returns null when the key has no row.
        String value = null;
        if(cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public void restoreRecordOn(Date recordDate)
    {
        SQLiteDatabase database = getWritableDatabase();
        // Reverses markRecordDeletedOn and clears isSynced so that the restore is picked up as
        // unsynced.
        database.execSQL("UPDATE Records set isDeleted = 0, isSynced = 0 WHERE RecordDate = ? and user_id = ?",
                new String[] { WeightUtils.formatDate(recordDate, "yyyy-MM-dd"), userId });

        database.close();
    }

    public WeightEntry getNextRecordAfter(Date minimumDate){

        Cursor cursor = getReadableDatabase().rawQuery("select RecordDate, " + WeightUtils.buildWeightColumnSql(weightUnit) + " from Records " +
                        "WHERE RecordDate > \"" + WeightUtils.formatIsoDate(minimumDate) +"\" " +
                        "and user_id =  ? and isDeleted = 0 ORDER BY RecordDate ASC",
                new String[] { userId });
        WeightEntry record;
        // Only the first row of the ascending result is used, which is the earliest record
        // strictly after minimumDate. When there is none, an empty WeightEntry is returned,
        // whereas getLatestRecordAfter returns null.
        if(cursor.moveToFirst()) {
            record = new WeightEntry(WeightUtils.parseIsoDate(cursor.getString(0)), cursor.getFloat(1));
        }
        else{
            record = new WeightEntry();
        }
        cursor.close();
        return record;
    }

    public void markRecordsSynced() {
        // Marks every unsynced row of the active user as synced, soft-deleted ones included; here
        // userId is joined into the SQL text.
        String updateSql = "UPDATE Records set isSynced = 1 WHERE isSynced = 0 and user_id = " + String.valueOf(userId);
        getWritableDatabase().execSQL(updateSql);
    }

    public WeightEntry getFirstRecord()
    {
        // A record dated exactly 1900-01-01 falls outside the strict comparison.
        return getNextRecordAfter(WeightUtils.parseIsoDate("1900-01-01"));
    }

    public WeightEntry getLatestRecordAfter(Date minimumDate){

        Cursor cursor = getReadableDatabase().rawQuery("select RecordDate, " + WeightUtils.buildWeightColumnSql(weightUnit) + " from Records " +
                        "WHERE RecordDate > \"" + WeightUtils.formatIsoDate(minimumDate) + "\" " +
                        "and user_id = ? and isDeleted = 0 ORDER BY RecordDate Desc",
                new String[] { userId });
        WeightEntry record;
        if(cursor.moveToFirst()) {
            record = new WeightEntry(WeightUtils.parseIsoDate(cursor.getString(0)), cursor.getFloat(1));
        }
        else{
            record = null;
        }
        cursor.close();
        return record;
    }

    public int countRecordsAfter(Date minimumDate){

        Cursor cursor = getReadableDatabase().rawQuery("select count(*) from Records " +
                        "WHERE RecordDate > \"" + WeightUtils.formatIsoDate(minimumDate) + "\" " +
                        "and user_id = ? and isDeleted = 0 ",
                new String[] { userId });
        int counter = 0;
        if(cursor.moveToFirst()) {
            counter = cursor.getInt(0);
        }
        cursor.close();
        return counter;
    }


    /**
     * Returns null when the user has no active record.
     */
    public WeightEntry getLatestRecord() {
        return getLatestRecordAfter(WeightUtils.parseIsoDate("1900-01-01"));
    }

    /**
     * Counts only the active user's non-deleted records.
     */
    public int countAllRecords() {
        return countRecordsAfter(WeightUtils.parseIsoDate("1900-01-01"));
    }

    public boolean hasTrackData() {
        // sqlite_sequence gets a TrackData row once an AUTOINCREMENT TrackData table has taken
        // inserts, so this reports whether that table has ever held rows, not how many it holds
        // now.
        Cursor cursor = getReadableDatabase().rawQuery
                ("select count(*) from sqlite_sequence where name = 'TrackData'", null);
        cursor.moveToFirst();
        int totalItems = cursor.getInt(0);
        cursor.close();
        return totalItems > 0;
    }
}
