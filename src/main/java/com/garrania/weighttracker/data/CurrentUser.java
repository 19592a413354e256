/*
 * Loads the active user's account row once, when constructed, by joining User with the
 * Configuration entry whose Key is 'ActiveUser' on a matching username. The public fields hold
 * that snapshot and are not refreshed afterwards.
 */
package com.garrania.weighttracker.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CurrentUser {

    public int userId;
    public String username;
    public String email;
    public String accessToken;
    public String refreshToken;
    public boolean confirmed;
    public boolean hasAccessToken;

    public CurrentUser(WeightDatabase database){

        SQLiteDatabase readableDatabase = database.getReadableDatabase();
        String sql = "SELECT U._id, Username, Email, accessToken, refreshToken, isConfirmed " +
                "FROM User U INNER JOIN Configuration C on U.Username = C.Value and C.Key = 'ActiveUser'";
        Cursor cursor = readableDatabase.rawQuery(sql, null);
        // With no matching row, every field keeps its default: userId 0, the strings null and both
        // flags false.
        if (cursor.moveToFirst()){
            userId = cursor.getInt(0);
            username = cursor.getString(1);
            email = cursor.getString(2);
            accessToken = cursor.getString(3);
            refreshToken = cursor.getString(4);
            // The account counts as confirmed only when isConfirmed is exactly 1.
            confirmed = cursor.getInt(5) == 1;
            hasAccessToken = (accessToken != null);
        }
        cursor.close();
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
