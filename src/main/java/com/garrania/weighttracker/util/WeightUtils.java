/*
 * Static helpers for a weight-tracking Android app: they convert weights between pounds, kilograms
 * and stone and heights between feet-and-inches and metric pairs, format numbers, dates and
 * durations, build SQL CASE expressions that bring a stored Weight column to one unit, and manage
 * preference setup, dialogs, sharing and external-storage backup checks. Settings live in
 * SharedPreferences, not in instances. initFirstRun must run before checkAppUpgrade, because the
 * version code it records is what checkAppUpgrade compares against. BMI flows through
 * lengthAsDouble, which calls convertLength, and through convertWeight. The date helpers rely on
 * formatDate and parseDate, which pass null through.
 */
package com.garrania.weighttracker.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrania.weighttracker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import static android.os.Environment.MEDIA_BAD_REMOVAL;
import static android.os.Environment.MEDIA_CHECKING;
import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Environment.MEDIA_MOUNTED_READ_ONLY;
import static android.os.Environment.MEDIA_NOFS;
import static android.os.Environment.MEDIA_REMOVED;
import static android.os.Environment.MEDIA_SHARED;
import static android.os.Environment.MEDIA_UNMOUNTABLE;
import static android.os.Environment.MEDIA_UNMOUNTED;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class WeightUtils {

    /**
     * Stored unit codes. Every switch compares against these exact strings, and the SQL builders
     * below hard-code the same 'lb', 'kg' and 'st' literals, so both must change together.
     */
    private static final String WEIGHT_UNIT_POUND = "lb";
    private static final String WEIGHT_UNIT_KILOGRAM = "kg";
    private static final String WEIGHT_UNIT_STONE = "st";
    private static final String LENGTH_UNIT_INCH = "in";
    private static final String LENGTH_UNIT_CENTIMETER = "cm";

    /**
     * PREF_FEET and PREF_INCHES hold the whole and fractional parts of the height in whatever unit
     * PREF_HEIGHT_UNIT names; under "cm" the pair is metres and hundredths, for example 1 and 75
     * for 1.75.
     */
    private static final String PREF_THEME = "preference_theme";
    private static final String PREF_FIRSTAPPRUN = "FirstAppRun";
    private static final String PREF_APP_VERSION_CODE_LAST = "AppVersionCode";
    private static final String PREF_FEET = "UserHeight";
    private static final String PREF_INCHES = "UserHeightDecimal";
    private static final String PREF_HEIGHT_UNIT = "UserHeightUnit";

    /**
     * Keys that getThemedResource switches on.
     */
    private static final String RESOURCE_PRIMARY = "primary";
    private static final String RESOURCE_RED = "red";
    private static final String RESOURCE_GREEN = "green";
    private static final String RESOURCE_SLIDE_COLLAPSE = "slide_collapse";
    private static final String RESOURCE_SLIDE_EXPAND = "slide_expand";

    public static boolean globalFlag;
    /**
     * Indexed 0 for pounds, 1 for kilograms and 2 for any other unit; stone gets two fraction
     * digits, and width 4 pads short values, so 5.0 becomes " 5.0".
     */
    public static final String[] decimalFormats = {"%4.1f", "%4.1f", "%4.2f"};
    /**
     * The '+' flag forces a sign, so a stone change of 1.25 shows as "+1.25" and a loss of 0.5 lb
     * as "-0.5".
     */
    public static final String[] signedFormats = {"%+4.1f", "%+4.1f", "%+4.2f"};
    /**
     * Built by reversing each of four literal pieces separately and joining them in the order
     * written, so each piece's characters are reversed but the pieces themselves stay in sequence.
     */
    public static String combinedValue = reverseString("FMNrM2JXFKCUPMk2oyrVGUsAw6RouFiGtjQtVJ3L2Llsr50NyXHIMhAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM")
            + reverseString("yREPU0xE/jJb1jzvm9L4OkrrGHnQ8sFCgjlfz9yOiCHd4EU62sS0YCePn8xJ09uDG9iJ7ZQOpbAiSbZ1RiGSzbfAyzRkb4s1EEf")
            + reverseString("13JbHJ2gNnNxsxIXcWFuV8zjO7cZ1N0ypxnYFH9h4O6PINKlCoekIpGhtmj89jE14Lra5YpX9T2DL0vDFsLL0yuDsjWnL1Nx5C")
            + reverseString("BAQADIQx1+YAv8E1RFktCJy9EIOkX4c+hKT5bta7FNXCP3y+sqWb/ayS2OHnrcn2fMpZuj8ryZ3VMLwvR5A5xyU5a7iwu8jbY");

    /**
     * Returns true only when the package com.android.vending exists and its label is non-null and
     * not "Market"; if the package is missing, NameNotFoundException gives false.
     */
    public static boolean isMarketInstalled(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            String marketLabel = (String) packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(packageManager);
            return marketLabel != null
                    && !marketLabel.equals("Market");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The flag defaults to true when absent, so this returns true exactly once per preference
     * store. Migration runs before the writes because it clears the default preferences, which
     * would erase the writes if pref is that same store.
     */
    public static boolean initFirstRun(@NonNull Context context, @NonNull SharedPreferences pref) {
        boolean firstRun = pref.getBoolean(PREF_FIRSTAPPRUN, true);

        if(firstRun){
            migrateOldPreferences(context);
            pref.edit().putBoolean(PREF_FIRSTAPPRUN, false).apply();
            // Recording the current version code here makes checkAppUpgrade see no upgrade on a
            // fresh install, so the changelog is not shown then.
            pref.edit().putInt(PREF_APP_VERSION_CODE_LAST, new AppInfo(context).getVersionCode()).apply();
        }
        return firstRun;
    }

    /**
     * Both checks read the previously stored version code, and only the second block overwrites
     * it, so the height split must stay before the update at the end.
     */
    public static void checkAppUpgrade(@NonNull Context context, @NonNull SharedPreferences pref) {
        AppInfo appInfo = new AppInfo(context);
        // heights stored before version code 25 were a single float; split them into whole and decimal parts
        if (pref.getInt(PREF_APP_VERSION_CODE_LAST, 0) < 25 && pref.contains(PREF_FEET)) {
            try {
                // Two fixed decimals with Locale.US give one '.' to split on: 5.11 becomes "5.11",
                // stored as 5 and 11, and 5.5 becomes "5.50", stored as 5 and 50. Any exception,
                // such as a key already holding an int, leaves the preferences unchanged.
                String[] split = String.format(Locale.US, "%4.2f", pref.getFloat(PREF_FEET, 0)).split("\\.");
                int wholePart = Integer.parseInt(split[0]);
                int decimalPart = Integer.parseInt(split[1]);
                pref.edit().putInt(PREF_FEET, wholePart).putInt(PREF_INCHES, decimalPart).apply();
            } catch (Exception ignored) {}
        }
        // A missing key reads as 0, so any stored version lower than the current one shows the
        // changelog once and then records the current code.
        if (pref.getInt(PREF_APP_VERSION_CODE_LAST, 0) < appInfo.getVersionCode()) {
            showChangelog(context);
            pref.edit().putInt(PREF_APP_VERSION_CODE_LAST, appInfo.getVersionCode()).apply();
        }
    }

    /**
     * Moves the default preference file aside under an _old name, clears the default preferences,
     * then copies units and height back from the renamed store. The clear happens even when
     * nothing is copied.
     */
    public static void migrateOldPreferences(@NonNull Context context) {
        File oldPrefFile = new File("/data/data/com.garrania.weighttracker/shared_prefs/" + "com.garrania.weighttracker_preferences.xml");
        if (oldPrefFile.exists()) {
            oldPrefFile.renameTo(new File("/data/data/com.garrania.weighttracker/shared_prefs/" + "com.garrania.weighttracker_preferences_old.xml"));
        }
        SharedPreferences newPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        newPreferences.edit().clear().apply();
        SharedPreferences oldPreferences = context.getSharedPreferences("com.garrania.weighttracker_preferences_old", Context.MODE_PRIVATE);
        // Values are copied only when the old store held a height; otherwise the new preferences
        // stay empty.
        if (oldPreferences.contains("UserHeight")) {
            if(oldPreferences.contains("WeightUnits"))
                newPreferences.edit().putString("WeightUnits", oldPreferences.getString("WeightUnits","lb").replace("lbs","lb")).apply();
            if(oldPreferences.contains("LengthUnits"))
                newPreferences.edit().putString("LengthUnits", oldPreferences.getString("LengthUnits","in")).apply();
            if (oldPreferences.contains(PREF_FEET)) {
                // Dividing by 100 and keeping two fraction digits turns 175 into "1.75", which is
                // stored as 1 and 75 under the cm unit, and 105 into 1 and 5. Locale.US keeps '.'
                // as the separator that the split relies on.
                String[] split = String.format(Locale.US, "%.2f", oldPreferences.getFloat("UserHeight", 0) / 100.00).split("\\.");
                int wholePart = Integer.parseInt(split[0]);
                int decimalPart = Integer.parseInt(split[1]);
                newPreferences.edit().putInt(PREF_FEET, wholePart).putInt(PREF_INCHES, decimalPart).putString(PREF_HEIGHT_UNIT, LENGTH_UNIT_CENTIMETER).apply();
            }
        }
    }

    /**
     * The Ok button only dismisses; the body is the changelog layout inflated without a parent,
     * since the dialog supplies its own container.
     */
    public static void showChangelog(@NonNull final Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.changelog, null);
        b.setTitle(context.getString(R.string.app_name));
        b.setView(view);
        b.show();
    }

    /**
     * Fills the about layout's version field from AppInfo before showing it; a null listener on Ok
     * still lets the button close the dialog.
     */
    public static void showAboutDialog(@NonNull Context context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.dialog_about, null);
        ((TextView) view.findViewById(R.id.textViewAppVersion)).setText(new AppInfo(context).getVersionName());
        b.setTitle("About");
        b.setView(view);
        b.setPositiveButton("Ok", null);
        b.show();
    }

    /**
     * For example, "abc" becomes "cba".
     */
    public static String reverseString(String toReverse) {
        return new StringBuilder(toReverse).reverse().toString();
    }

    public static void openMarketPage(@NonNull Context context) {
        if (!isEmulator()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paths are built by plain concatenation, so both directory strings must end with a separator,
     * for example "/a/" + "f.db". The output directory is created if missing, and data moves in
     * 1024-byte chunks until read returns -1. Both catch branches only log the message under
     * "tag".
     */
    public static void copyFile(String sFileName, String sDirIn, String sDirOut) {
        String error = null;
        try {
            File dir = new File(sDirOut);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = new FileInputStream(sDirIn + sFileName);
            OutputStream out = new FileOutputStream(sDirOut + sFileName);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            error = e.getMessage();
        } catch (Exception e) {
            error = e.getMessage();
        }

        if (error != null) {
            Log.e("tag", error);
        }
    }

    /**
     * The same text is first shown as a toast and then offered to a share chooser as plain text;
     * for example, "a#b#c" with position 1 becomes "c\na\nb".
     */
    public static void shareText(@NonNull String item, int position, @NonNull Context context) {
        boolean shortForm = position == 0;
        // The text must hold at least two '#'-separated fields, or three when position is
        // non-zero. The third field is then placed first.
        String[] result = item.split("#");
        String data = shortForm ? result[0] + "\n" + result[1] : result[2] + "\n" + result[0] + "\n" + result[1];

        showToast(context, data);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.text_share_with)));
    }

    /**
     * True when the build's product name contains "sdk".
     */
    public static boolean isEmulator() {
        return Build.PRODUCT.contains("sdk");
    }

    // colour or drawable for the current theme; 0 when the theme is neither dark nor light
    public static int getThemedResource(@NonNull String defaultDrawableName, @NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // When no theme is stored, "dark" is assumed.
        String theme = preferences.getString(PREF_THEME, "dark");
        // Slide names yield drawable resource ids, while primary, red and green yield resolved
        // colour values, so the caller must know which kind it asked for.
        switch (defaultDrawableName) {
            case RESOURCE_SLIDE_COLLAPSE:
                switch (theme) {
                    case "dark":
                        return R.drawable.ic_action_collapse_dark ;
                    case "light":
                        return R.drawable.ic_action_collapse_light;
                    default:
                        return 0;
                }
            case RESOURCE_SLIDE_EXPAND:
                switch (theme) {
                    case "dark":
                        return R.drawable.ic_action_expand_dark;
                    case "light":
                        return R.drawable.ic_action_expand_light;
                    default:
                        return 0;
                }
            case RESOURCE_PRIMARY:
                switch (theme) {
                    case "dark":
                        return ContextCompat.getColor(context, android.R.color.primary_text_dark);
                    case "light":
                        return ContextCompat.getColor(context, android.R.color.primary_text_light);
                    default:
                        return 0;
                }
            case RESOURCE_RED:
                switch (theme) {
                    case "dark":
                        return ContextCompat.getColor(context, android.R.color.holo_red_dark);
                    case "light":
                        return ContextCompat.getColor(context, android.R.color.holo_red_light);
                    default:
                        return 0;
                }
            case RESOURCE_GREEN:
                switch (theme) {
                    case "dark":
                        return ContextCompat.getColor(context, android.R.color.holo_green_dark);
                    case "light":
                        return ContextCompat.getColor(context, android.R.color.holo_green_light);
                    default:
                        return 0;
                }
        }
        // Reached only for an unlisted name, and returns the dark primary text colour whatever the
        // theme.
        return context.getResources().getColor(android.R.color.primary_text_dark);
    }

    public static void showToast(@NonNull Context context, @NonNull String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only sets flags to true; passing false leaves any existing value untouched, and nothing here
     * clears them.
     */
    public static void requestRefresh(SharedPreferences preferences, boolean refreshData, boolean refreshStats) {
        if (refreshData) {
            preferences.edit().putBoolean("RefreshRecordData", true).apply();
        }
        if (refreshStats) {
            preferences.edit().putBoolean("RefreshRecordStats", true).apply();
        }
    }

    /**
     * Rounds to one decimal first, then takes the text before '.', so 72.96 formats as "73.0" and
     * gives 73, while 5.3 formats as " 5.3", which the space removal turns into 5.
     */
    public static int integerPart(double componentValue) {
        String format = String.format(Locale.US, "%4.1f", componentValue).replace(" ", "");
        return Integer.valueOf(format.substring(0, format.indexOf(".")));
    }

    /**
     * Takes the digit after '.' from the same rounded text as integerPart, so the two stay
     * consistent: 72.34 gives 3, and 72.96 gives 0 because it rounds to 73.0.
     */
    public static int decimalPart(double componentValue) {
        String floatText = String.format(Locale.US, "%4.1f", componentValue);
        return Integer.valueOf(floatText.substring(floatText.indexOf(".") + 1, floatText.length()));
    }

    /**
     * @param integerPart  number to the left of the decimal
     * @param decimalPart  number to the right of the decimal
     * @return the Double representation of the parameters
     */
    public static double combineDecimal(int integerPart, int decimalPart) {
        String value = String.valueOf(integerPart) + "." + String.valueOf(decimalPart);
        return Double.valueOf(value);
    }

    public static String formatDateAndValue(Date date, Float value, String unit){
        // The value is formatted with one decimal in the default locale, for example "... - 72.3
        // kg" when the unit is "kg".
        return formatDate(date, "MMM d, yyyy") + " - " + String.format("%2.1f", value)+ " " + unit;
    }

    /**
     *
     * @param isoDate date in "yyyy-MM-dd" format
     * @return formatted date in "MMM d, yyyy" format
     */
    public static String formatDateShort(String isoDate) {
        // Input that does not parse as yyyy-MM-dd makes parseDate return null, and formatDate then
        // returns null.
        return formatDate(parseIsoDate(isoDate), "MMM d, yyyy");
    }

    public static String reformatDate(String dateString, String inputPattern, String outputPattern) {
        return formatDate(parseDate(dateString, inputPattern), outputPattern);
    }

    public static String formatDateWithDay(Date date) {
         return formatDate(date, "EEE MMM d, yyyy");
    }

    public static String formatDateMedium(Date date) {
        return formatDate(date, "MMM d, yyyy");
    }

    public static String formatIsoDate(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String dateString, String pattern) {
        if(dateString == null) return null;
        // The ParsePosition overload returns null on failure instead of throwing and ignores any
        // trailing text after a match. A fresh formatter per call avoids sharing SimpleDateFormat,
        // which is not thread-safe, and it uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(dateString, new ParsePosition(0));
    }

    public static Date parseIsoDate(String dateString) {
        return parseDate(dateString, "yyyy-MM-dd");
    }

    public static String formatDate(Date date, String pattern) {
        // Null in gives null out, which lets the parse and format helpers chain without checks.
        if(date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    public static String formatWeight(double value, String unit) {
        // For example, 72.34 with "kg" gives "72.3 kgs", and any unit other than lb or kg uses the
        // two-decimal stone pattern. String.format uses the default locale, so the decimal
        // separator can vary.
        return String.format(getFormatWithUnit(unit), value);
    }

    /**
     *
     * @param value
     * @param unit
     * @return String formatted value with sign, and unit
     */
    public static String formatSignedWeight(double value, String unit) {
        // For example, -1.25 with "st" gives "-1.25 st".
        return String.format(getSignedFormatWithUnit(unit), value);
    }

    public static String formatWeightValue(double value, String unit) {
        // Produces the same text as formatWeight.
        return String.format(getFormatWithUnit(unit), value);
    }

    /**
     * Returns the signed pattern without a unit suffix, for callers that add the label themselves.
     */
    public static String getSignedFormat(String unit){
        switch (unit) {
            case WEIGHT_UNIT_POUND:
                return signedFormats[0];
            case WEIGHT_UNIT_KILOGRAM:
                return signedFormats[1];
            default:
                return signedFormats[2];
        }
    }

    /**
     * The suffixes are display labels ("lbs", "kgs", "st"), not the stored codes, and any
     * unrecognized unit falls to the stone pattern.
     */
    public static String getFormatWithUnit(String unit){
        switch (unit) {
            case WEIGHT_UNIT_POUND:
                return decimalFormats[0] + " lbs";
            case WEIGHT_UNIT_KILOGRAM:
                return decimalFormats[1] + " kgs";
            default:
                return decimalFormats[2] + " st";
        }
    }

    public static String getSignedFormatWithUnit(String unit) {
        switch (unit) {
            case WEIGHT_UNIT_POUND:
                return signedFormats[0] + " lbs";
            case WEIGHT_UNIT_KILOGRAM:
                return signedFormats[1] + " kgs";
            default:
                return signedFormats[2] + " st";
        }
    }

    /**
     * Needs an array of at least two elements. Any unit other than "in" takes the metric branch.
     */
    public static String formatHeight(int[] splitHeight, String heightUnit) {
        String heightDisplay;
        if(heightUnit.equals(LENGTH_UNIT_INCH)) {
            heightDisplay = splitHeight[0] + "' "+ splitHeight[1] + "\"";
        } else {
            // The fraction is two digits after '.', so {1, 75} shows as "1.75" and {2, 5} as
            // "2.05". The tiny addition lets a value that sits just below a rounding boundary in
            // binary still round up. In inches, {5, 11} shows as 5' 11".
            heightDisplay = String.format("%2.2f",(double) splitHeight[0] + (Double.valueOf("." + String.format(Locale.US, "%02d", splitHeight[1])) + 0.000001));
        }
        return heightDisplay;
    }

    /**
     *
     * @param fromDate
     * @param toDate
     * @return formatted duration string (months, days)
     */
    public static String formatDurationText(Date fromDate, Date toDate){
        // Years are folded into months, so 1 year, 2 months and 3 days becomes "14 months, 3
        // days". The comma appears only when both parts are non-empty, and equal dates give an
        // empty string.
        Calendar fromDateCal = Calendar.getInstance();
        fromDateCal.setTime(fromDate);
        Calendar toDateCal   = Calendar.getInstance();
        toDateCal.setTime(toDate);

        int[] dateDiff = calculateDateDiff(fromDateCal, toDateCal);

        int year  = dateDiff[0];
        int month = dateDiff[1];
        int day   = dateDiff[2];

        int totalMonths = month + (year * 12);
        String monthsString = totalMonths > 0 ? totalMonths + (totalMonths == 1 ? " month" : " months") : "";
        String daysString = day > 0 ? day + (day == 1 ? " day" : " days") : "";
        return monthsString + ((daysString.equals("") || monthsString.equals("")) ? "" : ", ") + daysString;
    }

    /**
     * Always prints all three parts with singular or plural words, for example "1 year, 0 months,
     * 5 days".
     */
    public static String formatAgeDuration(Date fromDate, Date toDate){
        Calendar fromDateCal = Calendar.getInstance();
        fromDateCal.setTime(fromDate);
        Calendar toDateCal   = Calendar.getInstance();
        toDateCal.setTime(toDate);

        int[] dateDiff = calculateDateDiff(fromDateCal, toDateCal);

        int year  = dateDiff[0];
        int month = dateDiff[1];
        int day   = dateDiff[2];

        return year + (year == 1 ? " year, " : " years, ")
                + month + (month == 1 ? " month, " : " months, ")
                + day + (day == 1 ? " day" : " days");
    }

    public static String daysBetween(Date fromDate, Date toDate, boolean allowNegativeInDays) {

        // The millisecond difference is divided by 86,400,000, which fits in an int, with integer
        // division that truncates toward zero, so +36 hours gives 1 and -36 hours gives -1.
        int dday = (int) ((toDate.getTime() - fromDate.getTime()) / (1000 * 60 * 60 * 24));

        // Negative counts become 0 unless the caller allows them.
        if(!allowNegativeInDays && dday < 0) dday = 0;

        String duration = String.format(dday == 1 ? "%d day" : "%d days", dday);

        return duration;
    }

    public static double fractionalDaysBetween(Date fromDate, Date toDate) {

        // Floating-point division keeps the fraction, so 36 hours gives 1.5.
        return (toDate.getTime() - fromDate.getTime()) / (1000.0 * 60 * 60 * 24);
    }

    /**
     *
     * @param fromDate
     * @param toDate
     * @return array of ints - {years, months, days, total days}
     */
    public static int[] calculateDateDiff(Calendar fromDate, Calendar toDate){
        // -1 marks February, resolved by leap year below
        int[] daysInMonths = {31,-1,31,30,31,30,31,31,30,31,30,31};

        Calendar min, max;
        // The earlier calendar becomes min, so the result is the same whichever order the
        // arguments come in and is never negative.
        if (fromDate.after(toDate)) {
            min = toDate;
            max = fromDate;
        } else {
            min = fromDate;
            max = toDate;
        }

        int months = 0;
        int year = 0;
        int days = 0;

        int dayOfYearMax = max.get(DAY_OF_MONTH);
        int dayOfYearMin = min.get(DAY_OF_MONTH);
        int minMonth = min.get(MONTH);

        int daysInLastMonth = 0;
        // When min's day of month is past max's, the days borrow the length of min's month;
        // otherwise daysInLastMonth stays 0 and no borrow occurs.
        if (dayOfYearMin > dayOfYearMax) {
            daysInLastMonth = daysInMonths[minMonth];
        }

        if (daysInLastMonth == -1) { // February
            // February's length comes from whether min's year is a leap year.
            GregorianCalendar gc = new GregorianCalendar();
            daysInLastMonth = gc.isLeapYear(min.get(YEAR)) ? 29 : 28;
        }

        int monthsAdjust = 0;
        // For example, from the 30th of month 0 to the 2nd of month 2 in the same year: 2 + 31 -
        // 30 = 3 days, and the borrow adds one to min's month for the month step.
        if (daysInLastMonth != 0) {
            days = max.get(DAY_OF_MONTH) + daysInLastMonth - min.get(DAY_OF_MONTH);
            monthsAdjust = 1;
        } else {
            days = max.get(DAY_OF_MONTH) - min.get(DAY_OF_MONTH);
        }

        // When min's month, after the day borrow, passes max's month, a year is borrowed. For
        // example, from the 5th of month 10 to the 5th of month 2 of the next year: 14 - 10 = 4
        // months and a year difference of 0.
        if (min.get(MONTH) + monthsAdjust > max.get(MONTH)) {
            months = (max.get(MONTH) + 12) - (min.get(MONTH) + monthsAdjust);
            monthsAdjust = 1;
        } else {
            months = max.get(MONTH) - (min.get(MONTH) + monthsAdjust);
            monthsAdjust = 0;
        }
        year = max.get(YEAR) - (min.get(YEAR) + monthsAdjust);

        // Total whole days are truncated by integer division and cast to int for the fourth slot.
        long days2 = (max.getTimeInMillis() - min.getTimeInMillis()) / (1000 * 60 * 60 * 24);

        return new int[]{year, months, days, (int) days2};
    }

    public static boolean checkStorageWithToast(Context context) {
        // Same check as checkExternalStorage, with a toast explaining any unavailable state.
        return checkExternalStorage(context, true);
    }

    /**
     * Checks the state of external storage and sends informationnal message to user
     * on the reason why external storage is not available. Available values can be found
     * in Environment.
     *
     * @see android.os.Environment
     */
    public static boolean checkExternalStorage(Context context, boolean sendToast) {
        String state = Environment.getExternalStorageState();

        switch (state) {
            case MEDIA_BAD_REMOVAL:
                if(sendToast){
                    showToast(context, "Memory Card was removed before it was unmounted");
                    return false;
                }
                break;
            case MEDIA_CHECKING:
                if(sendToast)
                    showToast(context, "Memory Card is present and being disk-checked");
                return true;
            case MEDIA_MOUNTED:
                return true; //good
            case MEDIA_MOUNTED_READ_ONLY:
                if(sendToast)
                    showToast(context, "Memory Card is present and mounted with readonly access");
                return true;
            case MEDIA_NOFS:
                if(sendToast){
                    showToast(context, "Memory Card is present but is blank or using unsupported file system");
                    return false;
                }
                break;
            case MEDIA_REMOVED:
                if(sendToast){
                    showToast(context, "Memory Card is not present");
                    return false;
                }
                break;
            case MEDIA_SHARED:
                if(sendToast){
                    showToast(context, "Memory Card is present but shared via USB mass storage");
                    return false;
                }
                break;
            case MEDIA_UNMOUNTABLE:
                if(sendToast){
                    showToast(context, "Memory Card is present but cannot be mounted");
                    return false;
                }
                break;
            case MEDIA_UNMOUNTED:
                if(sendToast){
                    showToast(context, "Memory Card is present but not mounted");
                    return false;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    public static Date getBackupDate(Context context) {
        // The path is the external storage root plus the configured backup directory and file
        // name; the result is the file's last-modified time, or null when the file does not exist.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.config_backupdir) + "/" + context.getString(R.string.config_backupfilename);
        File f = new File(path);
        if(f.exists()) {
            return new Date(f.lastModified());
        } else {
            return null;
        }
    }

    public static double convertWeight(double weight, String fromUnit, String toUnit) {
        // The case key is the two codes joined, such as "lbkg", built from compile-time constants
        // so they can be case labels. The factors are 2.2046244 pounds per kilogram and 14 pounds
        // per stone, so 70 kg to stone gives about 11.02. Any unrecognized pair returns the weight
        // unchanged.
        switch (fromUnit + toUnit) {
            case WEIGHT_UNIT_POUND + WEIGHT_UNIT_KILOGRAM:
                weight /= 2.2046244;
                break;
            case WEIGHT_UNIT_POUND + WEIGHT_UNIT_POUND:
                break;
            case WEIGHT_UNIT_POUND + WEIGHT_UNIT_STONE:
                weight  /= 14d;
                break;
            case WEIGHT_UNIT_KILOGRAM + WEIGHT_UNIT_POUND:
                weight *= 2.2046244;
                break;
            case WEIGHT_UNIT_KILOGRAM + WEIGHT_UNIT_KILOGRAM:
                break;
            case WEIGHT_UNIT_KILOGRAM + WEIGHT_UNIT_STONE:
                weight *= 2.2046244 / 14d;
                break;
            case WEIGHT_UNIT_STONE + WEIGHT_UNIT_POUND:
                weight *= 14d;
                break;
            case WEIGHT_UNIT_STONE + WEIGHT_UNIT_KILOGRAM:
                weight *= 14d / 2.2046244;
                break;
            case WEIGHT_UNIT_STONE + WEIGHT_UNIT_STONE:
                break;
        }
        return weight;
    }

    /**
     * @return {whole part, decimal part} of the length converted from lengthUnit to wanted
     */
    public static int[] convertLength(int whole, int fraction, String lengthUnit, String wanted) {
        int[] converted = {0, 0};
        // For "in" the pair is feet and inches, and for "cm" it is metres and hundredths; any
        // unknown pair gives {0, 0}.
        switch (lengthUnit + wanted) {
            case LENGTH_UNIT_INCH + LENGTH_UNIT_INCH:
                converted[0] = whole;
                converted[1] = fraction;
                return converted;
            case LENGTH_UNIT_CENTIMETER + LENGTH_UNIT_CENTIMETER:
                converted[0] = whole;
                converted[1] = fraction;
                return converted;
            case LENGTH_UNIT_INCH + LENGTH_UNIT_CENTIMETER: {
                // For example, 5 feet 11 inches is 71 inches, times 0.0254 gives 1.8034, which
                // formats as "1.80" and yields {1, 80}.
                double totalInches = whole * 12 + fraction;
                String[] split = String.format(Locale.US, "%.2f", totalInches * 0.0254).split("\\.");
                converted[0] = Integer.parseInt(split[0]);
                converted[1] = Integer.parseInt(split[1]);
                return converted;
            }
            case LENGTH_UNIT_CENTIMETER + LENGTH_UNIT_INCH: {
                // Zero-padding puts the fraction in hundredths, so {1, 5} reads as 1.05. Then {1,
                // 80} gives 1.80 / 0.0254 ≈ 70.87 inches, which truncates to 5 feet and 10 inches.
                double totalInches = Double.valueOf(String.valueOf(whole) + "." + String.format(Locale.US, "%02d", fraction)) / 0.0254;
                converted[0] = (int) (totalInches / 12.0);
                converted[1] = (int) (totalInches % 12.0);
                return converted;
            }
            default:
                return new int[]{0, 0};
        }
    }

    public static Double lengthAsDouble(int feet, int inches, String lengthUnit, String wanted) {
        int[] converted = convertLength(feet, inches, lengthUnit, wanted);
        // Joins the converted pair with a two-digit fraction, so a metric {1, 80} gives 1.80
        // metres. For an "in" target it gives the feet and inches digits, so {5, 11} gives 5.11.
        return Double.parseDouble(String.valueOf(converted[0]) + "." + String.format(Locale.US, "%02d", converted[1]));
    }

    public static double computeBmi(double weightValue, String weightUnit, int feet, int inches, String lengthUnit) {
        // The "cm" target yields metres, so the result is kg per square metre; for example, 80 kg
        // and 1.80 give 80 / 3.24 ≈ 24.7.
        double height = WeightUtils.lengthAsDouble(feet, inches, lengthUnit, "cm");
        return WeightUtils.convertWeight(weightValue, weightUnit, "kg") / Math.pow(height, 2);
    }

    /**
     *
     * @param dbUnit
     * @return formatted user-friendly weight unit
     */
    public static String getUnitLabel(Context context, String dbUnit) {
        switch (dbUnit) {
            case WEIGHT_UNIT_KILOGRAM: return context.getResources().getStringArray(R.array.preference_WeightUnits)[1];
            case WEIGHT_UNIT_STONE: return context.getResources().getStringArray(R.array.preference_WeightUnits)[2];
            case WEIGHT_UNIT_POUND:
            default: return context.getResources().getStringArray(R.array.preference_WeightUnits)[0];
        }
    }

    /**
     * The prefix is prepended as-is to the Unit and Weight column names, so "r." gives r.Unit and
     * r.Weight. Results are rounded to 3 decimals for stone, 2 for kilograms and 1 for pounds. A
     * row whose Unit is none of the three yields NULL, since the CASE has no ELSE. An unknown
     * storedUnit returns the raw column.
     */
    public static String buildWeightSql(String storedUnit, String prefix) {
        String sql;
        switch (storedUnit) {
            case WEIGHT_UNIT_STONE:
                sql = "    CASE    WHEN " + prefix + "Unit = 'lb' THEN ROUND(" + prefix + "Weight/14,3)\n" +
                        "            WHEN " + prefix + "Unit = 'kg' THEN ROUND(" + prefix + "Weight*2.2046244/14,3)\n" +
                        "            WHEN " + prefix + "Unit = 'st' THEN " + prefix + "Weight\n" +
                        "        END";
                break;
            case WEIGHT_UNIT_KILOGRAM:
                sql = "    CASE    WHEN  " + prefix + "Unit = 'lb' THEN  ROUND(" + prefix + "Weight/2.2046244,2)\n" +
                        "            WHEN " + prefix + "Unit = 'kg' THEN " + prefix + "Weight\n" +
                        "            WHEN " + prefix + "Unit = 'st' THEN ROUND(" + prefix + "Weight*14/2.2046244,2)\n" +
                        "        END";
                break;
            case WEIGHT_UNIT_POUND:
                sql = "    CASE    WHEN " + prefix + "Unit = 'lb' THEN " + prefix + "Weight\n" +
                        "            WHEN " + prefix + "Unit = 'kg' THEN ROUND(" + prefix + "Weight*2.2046244,1) \n" +
                        "            WHEN " + prefix + "Unit = 'st' THEN ROUND(" + prefix + "Weight*14,1)\n" +
                        "        END";
                break;
            default:
                sql = prefix + "Weight";
                break;
        }
        return sql;
    }

    // SQL expression giving the Weight column converted to the stored unit
    public static String buildWeightColumnSql(String storedUnit) {
        // Gives the same expressions as buildWeightSql with an empty prefix, apart from
        // whitespace.
        String sql;
        switch (storedUnit) {
            case WEIGHT_UNIT_STONE:
                sql = "    CASE    WHEN Unit = 'lb' THEN ROUND(Weight/14,3)\n" +
                        "            WHEN Unit = 'kg' THEN ROUND(Weight*2.2046244/14,3)\n" +
                        "            WHEN Unit = 'st' THEN Weight\n" +
                        "        END";
                break;
            case WEIGHT_UNIT_KILOGRAM:
                sql = "    CASE    WHEN Unit = 'lb' THEN  ROUND(Weight/2.2046244,2)\n" +
                        "            WHEN Unit = 'kg' THEN Weight\n" +
                        "            WHEN Unit = 'st' THEN ROUND(Weight*14/2.2046244,2)\n" +
                        "        END";
                break;
            case WEIGHT_UNIT_POUND:
                sql = "    CASE    WHEN Unit = 'lb' THEN Weight\n" +
                        "            WHEN Unit = 'kg' THEN ROUND(Weight*2.2046244,1) \n" +
                        "            WHEN Unit = 'st' THEN ROUND(Weight*14,1)\n" +
                        "        END";
                break;
            default:
                sql = "Weight";
                break;
        }
        return sql;
    }

    public static String getExportPath(Context context){
        // A fixed "export" path under the app's private files directory.
        return context.getFilesDir() + "/export";
    }

    public static String todayDate() {
        // Today's date as yyyy-MM-dd in the default time zone.
        return formatDate(new Date(), "yyyy-MM-dd");
    }

    public static String formatDateOrNone(String lastActionDate) {
        // Null gives "None", while non-null text that fails to parse gives null through
        // formatDateShort.
        return lastActionDate != null ? formatDateShort(lastActionDate) : "None";
    }

    /**
     *
     * @param context Activity
     * @return String array of size 3 = 0:RecordCount 1:BeginDate 2:EndDate
     */
    public static String[] readBackupSummary(Context context) {
        String[] summary = new String[3];
        // When storage is unavailable, a toast is shown and all three entries become "None".
        if(checkStorageWithToast(context)) {
            String sFileName = context.getString(R.string.config_backupfilename);
            String sDirIn = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.config_backupdir);
            BufferedReader br;
            String line;
            int recordCount = 0;
            FileReader fr;
            String firstRecordDate = "";
            String lastRecordDate = "";
            try
            {
                fr = new FileReader(sDirIn + "/" + sFileName);
                br = new BufferedReader(fr);
                String[] temp;
                // Every line counts as a record, including blank ones. The first comma-separated
                // field, with quotes removed, is treated as a date, and plain string comparison
                // finds the earliest and latest, which orders yyyy-MM-dd text correctly.
                while((line = br.readLine()) != null)
                {
                    recordCount++;
                    temp = line.split(",");
                    temp[0] = temp[0].replace("\"", "");

                    // An empty string means no date has been seen yet, so the first record sets
                    // both the earliest and the latest date.
                    if(firstRecordDate.equals("") || temp[0].compareTo(firstRecordDate) < 0) {
                        firstRecordDate = temp[0];
                    }
                    if(lastRecordDate.equals("") || lastRecordDate.compareTo(temp[0]) < 0) {
                        lastRecordDate = temp[0];
                    }
                }
                fr.close();
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }

            summary[0] = String.valueOf(recordCount);
            summary[1] = formatDateShort(firstRecordDate);
            summary[2] = formatDateShort(lastRecordDate);
        } else {
            summary[0] = "None";
            summary[1] = "None";
            summary[2] = "None";
        }
        return summary;
    }
}
