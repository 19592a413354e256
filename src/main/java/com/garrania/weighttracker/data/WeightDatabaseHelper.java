/*
 * Owns the SQLite file for weight records, users and key-value configuration at schema version 6.
 * onCreate builds the current tables and indexes and seeds a LOCAL user marked active. onUpgrade
 * steps an older file forward with cumulative version checks, so an old database ends with the
 * same table columns as a new one. The Context kept in the constructor is used only by the version
 * 4 upgrade for the backup export and import. clearRecords empties the records table for all users
 * at once.
 */
package com.garrania.weighttracker.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrania.weighttracker.R;
import com.garrania.weighttracker.util.DataBackup;

public class WeightDatabaseHelper extends SQLiteOpenHelper {

    Context context;

    public WeightDatabaseHelper(Context context) {
        // Raising this version number makes existing installs run onUpgrade with their old number
        // as oldVersion.
        super(context, "WeightTracker.db", null, 6);
        this.context = context;
    }

    public void clearRecords() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("DELETE FROM Records");
        // Resets the AUTOINCREMENT counter so the next inserted record gets _id 1.
        database.execSQL("UPDATE sqlite_sequence SET seq = 0 WHERE name='Records'");
        // VACUUM rebuilds the file so the pages freed by the delete are given back.
        database.execSQL("VACUUM");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Weight is stored as text; isDeleted and isSynced default to 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS Records ( _id          integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "user_id      integer," +
                "RecordDate   date, " +
                "Weight       text," +
                "Unit         text," +
                "Notes         text," +
                "isDeleted    integer DEFAULT 0," +
                "isSynced     integer DEFAULT 0) ");

        database.execSQL("CREATE TABLE IF NOT EXISTS User ( _id    integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "Username text," +
                "Email text," +
                "accessToken text," +
                "isConfirmed int DEFAULT 0," +
                "refreshToken text," +
                "lastSyncDate text )");

        database.execSQL("CREATE TABLE IF NOT EXISTS Configuration ( _id    integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "Key    text," +
                "Value  text )");

        database.execSQL("CREATE INDEX ix_Records_RecordDate ON Records (RecordDate);");
        database.execSQL("CREATE INDEX ix_Records_RecordDate_user_id ON Records (RecordDate, user_id);");
        database.execSQL("CREATE INDEX ix_User_Username ON User (Username);");

        // This first row gets _id 1, which the upgrade's user_id default and logout both point to.
        database.execSQL("INSERT INTO User (Username) VALUES ('LOCAL')");
        database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('ActiveUser','LOCAL')");
        // Placeholder rows for these keys, holding null until set.
        database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('Username',null)");
        database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('accessToken',null)");
        database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('refreshToken',null)");
        database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('previousUser',null)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(WeightDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

        // The checks are not else-if, so a version 3 file runs all three blocks in order.
        if (oldVersion < 4) {
            // Creates the older Records shape; the version 5 and 6 blocks add the remaining
            // columns.
            database.execSQL("CREATE TABLE IF NOT EXISTS Records ( _id         integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "RecordDate   date, " +
                    "Weight       text," +
                    "Unit         text) ");
            database.execSQL("CREATE INDEX ix_Records_RecordDate ON Records (RecordDate);");
            // Back up the existing track data, then import the backup into the database
            DataBackup.exportTrackData(context, context.getResources().getString(R.string.config_backupfilename), database);
            DataBackup.importBackup(context, database);
        }

        if (oldVersion < 5) {
            // Existing records get user_id 1, the LOCAL user inserted below.
            database.execSQL("ALTER TABLE Records ADD COLUMN user_id INTEGER DEFAULT 1");
            database.execSQL("ALTER TABLE Records ADD COLUMN isDeleted INTEGER DEFAULT 0");
            database.execSQL("ALTER TABLE Records ADD COLUMN isSynced INTEGER DEFAULT 0");
            database.execSQL("CREATE TABLE IF NOT EXISTS User ( _id    integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "Username text," +
                    "Email text," +
                    "accessToken text," +
                    "isConfirmed int DEFAULT 0," +
                    "refreshToken text," +
                    "lastSyncDate text )");

            database.execSQL("CREATE TABLE IF NOT EXISTS Configuration ( _id         integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "Key    text," +
                    "Value  text)");

            // Seeds the same rows as onCreate for files that had no User or Configuration table.
            database.execSQL("INSERT INTO User (Username) VALUES ('LOCAL')");
            database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('ActiveUser','LOCAL')");
            database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('Username',null)");
            database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('accessToken',null)");
            database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('refreshToken',null)");
            database.execSQL("INSERT INTO Configuration (Key, Value) VALUES ('previousUser',null)");
            database.execSQL("CREATE INDEX ix_User_Username ON User (Username);");
        }

        if (oldVersion < 6) {
            // Existing rows get null notes, which RecordsAdapter hides.
            database.execSQL("ALTER TABLE Records ADD COLUMN Notes TEXT");
        }
    }
}
