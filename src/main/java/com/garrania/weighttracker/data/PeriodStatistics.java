/*
 * Computes weight statistics for the active user from a start date onward, in the given unit, by
 * running a series of SQLite queries in the constructor. Each query's results go into a
 * ContentValues map under keys such as "Highest.Weight", and the fields are filled from that map
 * at the end, so the getters return values fixed at construction. Period figures cover non-deleted
 * Records on or after fromDate, while the max and min dates, the total count and the earliest
 * record cover all of the user's non-deleted records. When the period holds no records, the
 * constructor returns early.
 */
package com.garrania.weighttracker.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrania.weighttracker.util.WeightUtils;

import java.util.Date;

public class PeriodStatistics {

    int totalRecords;
    float highestWeight;
    float lowestWeight;
    float lastWeight;
    float firstWeight;
    float averageWeight;
    float weightChange;
    int totalRecordsPeriod;
    Date highestDate;
    Date lowestDate;
    Date lastDate;
    Date firstDate;
    /**
     * Starts true and is cleared only by the empty-period branch; in that case the other fields
     * stay 0 or null, so check this flag before reading them.
     */
    public boolean hasRecords = true;
    Date maxDate;
    Date minDate;
    /**
     * firstRecordWeight and dateFirst come from the user's earliest record overall, unlike
     * firstWeight and firstDate, which are limited to the period.
     */
    float firstRecordWeight;
    Date dateFirst;


    public PeriodStatistics(WeightDatabase database, Date fromDate, String weightUnit){

        ContentValues statistics = new ContentValues();
        SQLiteDatabase readableDatabase = database.getReadableDatabase();
        Cursor cursor;

        // An aggregate query always yields one row even when nothing matches, so moveToFirst lands
        // on data here, and COUNT is 0 in the empty case.
        String sqlQuery = "SELECT COUNT(*) TotalRecords, AVG(" +
                WeightUtils.buildWeightColumnSql(weightUnit) +
                ") RecordsAverage FROM Records WHERE RecordDate >= '" +
                WeightUtils.formatIsoDate(fromDate) + "' and isDeleted = 0 and user_id = ?";
        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("TotalRecordsPeriod", cursor.getInt(0));
        statistics.put("AverageRecords", cursor.getFloat(1));

        cursor.close();
        if (statistics.getAsInteger("TotalRecordsPeriod") == 0){
            hasRecords = false;
            maxDate = minDate = null;
            totalRecords = 0;
            return;
        }

        // Ties on the highest weight go to the most recent date because of the second sort key.
        sqlQuery = "SELECT " + WeightUtils.buildWeightColumnSql(weightUnit) + " AS Weight, RecordDate FROM Records WHERE RecordDate >= '" +
                WeightUtils.formatIsoDate(fromDate) + "' and isDeleted = 0 and user_id = ?" +
                "ORDER BY Weight DESC, RecordDate DESC LIMIT 1";

        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("Highest.Weight", cursor.getFloat(0));
        statistics.put("Highest.RecordDate", cursor.getString(1));
        cursor.close();

        // Ascending weight order gives the lowest weight, and among equal lowest weights the
        // latest date wins.
        sqlQuery = "SELECT " + WeightUtils.buildWeightColumnSql(weightUnit) + " AS Weight, RecordDate FROM Records WHERE RecordDate >= '" +
                WeightUtils.formatIsoDate(fromDate) + "' and isDeleted = 0 and user_id = ?" +
                "ORDER BY Weight, RecordDate DESC LIMIT 1";

        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("Lowest.Weight", cursor.getFloat(0));
        statistics.put("Lowest.RecordDate", cursor.getString(1));
        cursor.close();

        // The earliest record in the period becomes firstWeight and firstDate.
        sqlQuery = "SELECT " + WeightUtils.buildWeightColumnSql(weightUnit) + " AS Weight, RecordDate FROM Records WHERE RecordDate >= '" +
                WeightUtils.formatIsoDate(fromDate) + "' and isDeleted = 0 and user_id = ?" +
                "ORDER BY RecordDate LIMIT 1";

        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("First.Weight", cursor.getFloat(0));
        statistics.put("First.RecordDate", cursor.getString(1));
        cursor.close();

        // The latest record in the period gives lastWeight and is the end point of weightChange.
        sqlQuery = "SELECT " + WeightUtils.buildWeightColumnSql(weightUnit) +
                " AS Weight," +
                " RecordDate FROM Records WHERE RecordDate >= '" +
                WeightUtils.formatIsoDate(fromDate) +
                "' and isDeleted = 0 and user_id = ?ORDER BY RecordDate DESC LIMIT 1";

        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("Last.Weight", cursor.getFloat(0));
        statistics.put("Last.RecordDate", cursor.getString(1));
        cursor.close();

        // Not filtered by fromDate. The fourth column joins each date to its weight, left-padded
        // with zeros to 20 characters, and takes the smallest string; because the date comes
        // first, this picks the earliest record. Among records on the same date, the smaller
        // padded text wins. For a weight of 150.5, the padded part is fifteen zeros followed by
        // 150.5.
        sqlQuery = "SELECT MAX(RecordDate), MIN(RecordDate), COUNT(*) ,MIN(RecordDate||','||substr('00000000000000000000'||" +
                WeightUtils.buildWeightColumnSql(weightUnit) +
                ",-20,20))FROM Records WHERE isDeleted = 0 and user_id = ?";

        cursor = readableDatabase.rawQuery(sqlQuery, new String[]{database.userId});
        cursor.moveToFirst();
        statistics.put("Max.RecordDate", cursor.getString(0));
        statistics.put("Min.RecordDate", cursor.getString(1));
        // COUNT is read as a string here; ContentValues.getAsInteger converts it back to an
        // integer later.
        statistics.put("TotalRecords", cursor.getString(2));
        // Splitting on the comma gives back the date and the padded weight, and Float.valueOf
        // accepts the leading zeros, so the padded text parses back to 150.5.
        statistics.put("DateFirst", cursor.getString(3).split(",")[0]);
        statistics.put("WeightFirst", Float.valueOf(cursor.getString(3).split(",")[1]));
        cursor.close();

        highestDate = WeightUtils.parseIsoDate(statistics.getAsString("Highest.RecordDate"));
        highestWeight = statistics.getAsFloat("Highest.Weight");
        lowestDate = WeightUtils.parseIsoDate(statistics.getAsString("Lowest.RecordDate"));
        lowestWeight = statistics.getAsFloat("Lowest.Weight");
        lastDate = WeightUtils.parseIsoDate(statistics.getAsString("Last.RecordDate"));
        lastWeight = statistics.getAsFloat("Last.Weight");
        firstDate = WeightUtils.parseIsoDate(statistics.getAsString("First.RecordDate"));
        firstWeight = statistics.getAsFloat("First.Weight");
        totalRecordsPeriod = statistics.getAsInteger("TotalRecordsPeriod");
        averageWeight = statistics.getAsFloat("AverageRecords");
        // A negative value means a loss over the period: a first weight of 180.0 and a last weight
        // of 172.5 give -7.5.
        weightChange = lastWeight - firstWeight;

        maxDate = WeightUtils.parseIsoDate(statistics.getAsString("Max.RecordDate"));
        minDate = WeightUtils.parseIsoDate(statistics.getAsString("Min.RecordDate"));
        totalRecords = statistics.getAsInteger("TotalRecords");
        dateFirst = WeightUtils.parseIsoDate(statistics.getAsString("DateFirst"));
        firstRecordWeight = statistics.getAsFloat("WeightFirst");
    }

    public float getAverageWeight() {
        return averageWeight;
    }

    public float getWeightChange() {
        return weightChange;
    }

    public Date getHighestDate() {
        return highestDate;
    }

    public Date getLowestDate() {
        return lowestDate;
    }

    public Date getFirstDate() {
        return firstDate;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public float getHighestWeight() {
        return highestWeight;
    }

    public float getLowestWeight() {
        return lowestWeight;
    }

    public float getFirstWeight() {
        return firstWeight;
    }

    public float getLastWeight() {
        return lastWeight;
    }

    public int getTotalRecordsPeriod() {
        return totalRecordsPeriod;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public float getFirstRecordWeight()
    {
        return firstRecordWeight;
    }

    public Date getDateFirst() {
        return dateFirst;
    }
}
