/*
 * Static helpers that read and write the User table, mostly for whichever user the Configuration
 * row keyed ActiveUser names, joining the two tables by username. Tokens pass through StringCipher
 * on the way in and out, so stored token values are the encrypted form. Lookups close their cursor
 * before returning, and missing rows map to sentinel results: -1 or 0 for ids, null or an empty
 * string for text. Several writes find the active user with a subquery at execution time, so the
 * order of steps in a rename or logout matters.
 */
package com.garrania.weighttracker.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrania.weighttracker.util.StringCipher;

public class UserDao { 
    /**
     * Returns -1 when no row has the username; getUserIdOrZero returns 0 instead.
     */
    public static int getUserId(String username,WeightDatabase helper)
    { 
        Cursor d;
        d = helper.getReadableDatabase().rawQuery("SELECT _id FROM User WHERE Username = ?", new String [] {username});        
        if(d.moveToFirst())
        { 
            int user_id = d.getInt(0);
            d.close();
            return (user_id);
        } 
        d.close();
        return (-1);
    }

    /**
     * Returns null when the id is not present.
     */
    public static String getUsername(int id, WeightDatabase helper)
    { 
        Cursor dd;
        dd = helper.getReadableDatabase().rawQuery("SELECT Username FROM User WHERE _id = ?", new String [] {String.valueOf(id)});
        if(dd.moveToFirst())
        { 
            String username = dd.getString(0);
            dd.close();
            return (username);
        } 
        dd.close();
        return (null);
    }

    public static String getAccessToken(WeightDatabase helper)
    {
        Cursor dd;
        // Joins on the ActiveUser configuration value, so only the active user's token is read.
        dd = helper.getReadableDatabase().rawQuery("SELECT U.accessToken FROM User U INNER JOIN Configuration C on U.Username = C.Value and C.Key = 'ActiveUser'", null);
        // Kept when no active user row matches, so the result is an empty string in that case and
        // null when the stored token is null.
        String accessToken="";
        if(dd.moveToFirst()) {
            String intermediate = dd.getString(0);
            if (intermediate==null) {
                dd.close();
                return null;
            }
            else
                accessToken = StringCipher.decrypt(intermediate);
        }
        dd.close();
        return(accessToken);
    }


    public static void setLastSyncDate(WeightDatabase helper, String syncDate){
        ContentValues values = new ContentValues();
        values.put("lastSyncDate", syncDate);
        // With no active user, getActiveUserId gives -1 and the update matches no row.
        helper.getWritableDatabase().update("User", values, "_id = ?", new String [] {String.valueOf(getActiveUserId(helper))});
    }

    public static void updateUser(String curusername, String username, String email, String refreshTokenValue, String accessTokenValue,
                                  boolean isConfirmed, WeightDatabase helper)
    {
        // A current username that is not stored gives 0, which matches no AUTOINCREMENT id, so the
        // update changes nothing.
        int user_id = getUserIdOrZero(curusername,helper);
        // Encrypt the security tokens before they are stored
        String refreshToken = StringCipher.encrypt(refreshTokenValue);
        String accessToken = StringCipher.encrypt(accessTokenValue);
        ContentValues values = new ContentValues();

        values.put("Username", username);
        values.put("Email", email);
        values.put("refreshToken", refreshToken);
        values.put("accessToken", accessToken);
        values.put("isConfirmed", isConfirmed);
        // Matches by id while setting Username, so this can rename the row.
        helper.getWritableDatabase().update("User",values,"_id = ?", new String [] {String.valueOf(user_id)});

    }


    public static void upsertUser(String username, String email, String refreshTokenValue, String accessTokenValue,
                                  boolean isConfirmed, WeightDatabase helper, String previousUser)
    {
        // Ids start at 1, so 0 marks a username not yet stored.
        int user_id = getUserIdOrZero(username,helper);
        // Encrypt the security tokens before they are stored
        String refreshToken = StringCipher.encrypt(refreshTokenValue);
        String accessToken = StringCipher.encrypt(accessTokenValue);
        ContentValues values = new ContentValues();

        if (user_id > 0)
        {
            // An existing row keeps its Username and Email; only the tokens and the confirmed flag
            // change.
            values.put("refreshToken", refreshToken);
            values.put("accessToken", accessToken);
            values.put("isConfirmed",isConfirmed);
            helper.getWritableDatabase().update("User",values,"_id = ?", new String [] {String.valueOf(user_id)});
        }
        else
        {
            values.put("Username", username);
            values.put("Email", email);
            values.put("refreshToken", refreshToken);
            values.put("accessToken", accessToken);
            values.put("isConfirmed", isConfirmed);
            helper.getWritableDatabase().insert("User",null, values);
        }
        // Runs on both the update and insert paths.
        helper.updateConfiguration("previousUser", previousUser);
    }

    public static int getUserIdOrZero(String username,WeightDatabase helper)
    {
        Cursor d;
        d = helper.getReadableDatabase().rawQuery("SELECT _id FROM User WHERE Username = ?", new String [] {username});
        int user_id = 0;
        if(d.moveToFirst())
        {
            user_id = d.getInt(0);

        }
        d.close();
        return (user_id);
    }

    public static void confirmActiveUser(WeightDatabase helper)
    {
        // The subquery resolves the active username when the statement executes.
        helper.getWritableDatabase().execSQL("UPDATE User SET isConfirmed = 1 WHERE Username = (SELECT Value FROM Configuration WHERE Key = 'ActiveUser')");
    }

    public static void renameActiveUser(WeightDatabase helper, String newUsername)
    {
        // The User row is renamed while Configuration still holds the old name; swapping the two
        // statements would make this subquery match nothing.
        helper.getWritableDatabase().execSQL("UPDATE User SET Username = ? WHERE Username = (SELECT Value FROM Configuration WHERE Key = 'ActiveUser')", new String[] {newUsername});
        helper.getWritableDatabase().execSQL("UPDATE Configuration SET Value = ? WHERE Key = 'ActiveUser'", new String[] {newUsername});
    }


    public static String getLastSyncDate(WeightDatabase helper)
    {
        Cursor d;
        // Returns an empty string when no active row matches and null when the column is empty.
        d = helper.getReadableDatabase().rawQuery("SELECT U.LastSyncDate FROM User U INNER JOIN Configuration C on U.Username = C.Value and C.Key = 'ActiveUser'", null);
        String lastSyncDate = "";
        if(d.moveToFirst())
            lastSyncDate = (d.getString(0));
        d.close();
        return(lastSyncDate);
    }

    // Get the currently active user id
    public static int getActiveUserId(WeightDatabase helper)
    {
        Cursor d;
        // A result of -1 means ActiveUser names no stored user.
        d = helper.getReadableDatabase().rawQuery("SELECT U._id FROM User U INNER JOIN Configuration C on U.Username = C.Value and C.Key = 'ActiveUser'", null);
        int user_id = -1;
        if (d.moveToFirst())
            user_id = d.getInt(0);
        d.close();
        return (user_id);
    }

    public static String getActiveUsername(WeightDatabase helper)
    {
        return(helper.getConfigurationValue("ActiveUser"));
    }

    public static void logout(WeightDatabase helper)
    {
        // Clears the credentials before ActiveUser is switched, so the subquery still names the
        // user logging out.
        helper.getWritableDatabase().execSQL("UPDATE User SET accessToken = null, refreshToken = null,  lastSyncDate = null WHERE Username = (SELECT Value FROM Configuration WHERE Key = 'ActiveUser')");
        // Row 1 is the first inserted user, which the database helper seeds as LOCAL, so logout
        // falls back to that user.
        helper.updateConfiguration("ActiveUser", getUsername(1, helper));
    }

    public static CurrentUser newUserSession(WeightDatabase helper)
    {
        return(new CurrentUser(helper));
    }

    public static boolean isLoggedIn(WeightDatabase helper)
    {
        Cursor d;
        // Same join as getAccessToken, but the token is only tested for null and never decrypted.
        d = helper.getReadableDatabase().rawQuery("SELECT U.accessToken FROM User U INNER JOIN Configuration C on U.Username = C.Value and C.Key = 'ActiveUser'", null);
        String accessToken = "";
        if(d.moveToFirst())
            accessToken = (d.getString(0));
        d.close();
        // logout sets the token to null, which makes this false.
        return(accessToken!=null);

    }

}
