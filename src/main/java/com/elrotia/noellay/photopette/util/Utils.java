/*
 * Static helpers used across the app for dialogs, date and number formatting, version comparison,
 * location lookup, notifications, share intents, keyboard and screen queries, and removing files
 * from disk. Each public method is static and builds its formatter, dialog or intent fresh on
 * every call, so the methods share no state. Dates use two patterns: "dd MMM yyyy" in English,
 * parsed by stringToDate and reused by changeDateWithLocale, and "dd MMM yy, hh:mm:ss aa", written
 * by the current-date-time methods and parsed back by getTimeDifference. clearApplicationData
 * relies on deleteFile to walk each directory. Both share intents convert their HTML body through
 * fromHtml.
 */
package com.elrotia.noellay.photopette.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.service.GPSService;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class Utils {

    /**
     * Shows a dialog that cannot be cancelled and whose only button dismisses it. The button is
     * tinted only after show(), because getButton returns null until the dialog has been shown.
     */
    public static final void okAlertDialogShow(final Context context, String title, String msg) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Builds the same dialog as okAlertDialogShow, but its OK button also finishes the given
     * activity. Because setCancelable(false) blocks the back key and outside taps, the user can
     * leave only through that button, which then closes the activity.
     */
    public static final void okAlertDialogWithFinishShow(final Context context, String title, String msg, final Activity activity) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        activity.finish();
                    }
                });
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Formats to exactly three decimals using DecimalFormat's default HALF_EVEN rounding and the
     * default locale's separator, e.g. 1.23456 gives "1.235" and 2.5 gives "2.500". A null value
     * yields the text NaN instead of throwing.
     */
    public static final String showNDecimalPlace(Double value) {
        if(value != null)
            return  new DecimalFormat("0.000").format(value);
        else
            return "NaN";
    }

    /**
     * Uses a pattern supplied by the caller, e.g. "0.0" turns 3.14159 into "3.1". An invalid
     * pattern makes the DecimalFormat constructor throw IllegalArgumentException.
     */
    public static final String showNDecimalPlace(String format, Double value) {
        if(value != null)
            return  new DecimalFormat(format).format(value);
        else
            return "NaN";
    }

    public static final String getCurrentDateTime(Context ctx) {
        String currentTimeStamp = "";
        // Month names and the AM/PM marker follow the device locale here. Only the US variant
        // below produces the English names that getTimeDifference parses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa",getCurrentLocale(ctx));
        Date date = new Date();
        currentTimeStamp = dateFormat.format(date).toString();
        return currentTimeStamp;
    }

    /**
     * Fixed US locale, so the text is a two-digit day, a short English month, a two-digit year and
     * 12-hour time with seconds and AM/PM. getTimeDifference can read this output back.
     */
    public static final String getCurrentDateTimeWithLocaleUS() {
        String currentTimeStamp = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa", Locale.US);
        Date date = new Date();
        currentTimeStamp = dateFormat.format(date).toString();
        return currentTimeStamp;
    }

    public static final String getCurrentDateTimeWithoutSecondsWithLocaleUS() {
        String currentTimeStamp = "";
        // The pattern has no seconds field, so getTimeDifference cannot parse this output; it
        // would hit its ParseException branch and return 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm aa", Locale.US);
        Date date = new Date();
        currentTimeStamp = dateFormat.format(date).toString();
        return currentTimeStamp;
    }

    /**
     * Method @changeDateWithLocale serves the purpose of changing the date based on the present locale.
     * Eg - "25 Dec 2019" will be changed to "25 Dez 2019" if device locale is German.
     */
    public static final String changeDateWithLocale(Context ctx, String dateString) {
        String date = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy",getCurrentLocale(ctx));
        // stringToDate returns null when the input is not "dd MMM yyyy" with English month names,
        // and formatting that null then throws. Callers must pass the English form.
        Date utilDate = stringToDate(dateString);
        date = dateFormat.format(utilDate).toString();
        return date;
    }

    public static final String getCurrentTime() {
        String currentTime = "";
        // android.text.format.DateFormat with "hh:mm aaa" gives 12-hour time and the marker of the
        // default locale; no locale is passed explicitly.
        currentTime = DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime()).toString();
        return currentTime;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when
     * that resource is absent, and the height then stays 0 instead of failing.
     */
    private int getStatusBarHeight(Context ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, e.g. maker "acme" with
     * model "acme X1" gives "Acme X1", and model "X1" also gives "Acme X1". The prefix test is
     * case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest untouched. Null or empty input
     * yields an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads versionName from the app's own package info. On NameNotFoundException the stack trace
     * is printed and the empty string is returned.
     */
    public static final String getVersionName(Context ctx) {
        String versionName = "";
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static final InputFilter setDoubleQuoteInputFilter(final Context ctx) {
        // The filter rejects any insertion that contains a double quote. Returning "" drops the
        // whole inserted range, not just the quote, and shows a short toast, so pasting a"b
        // inserts nothing. Returning null keeps the text as typed.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                char[] forbiddenChars = new char[]{'\"'};
                for (int i = start; i < end; i++){
                    if(new String(forbiddenChars).contains(String.valueOf(source.charAt(i)))) {
                        Toast.makeText(ctx, ctx.getString(R.string.doubleQuoteInputWarning),
                                Toast.LENGTH_SHORT).show();
                        return "";
                    }
                }
                return null;
            }
        };

        return filter;
    }

    /**
     * True when Double.parseDouble accepts the text, which includes "NaN", "Infinity", "1e3" and
     * padding with surrounding whitespace. A null argument throws NullPointerException, which is
     * not caught.
     */
    private boolean isDouble(String string) {
        try {
            Double.parseDouble(string);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1, 0 or 1. Leading parts that are equal as text are skipped, then the first
     * differing pair is compared as integers, so "1.10" against "1.9" gives 1. If one string runs
     * out of parts first, the longer one is greater: "1.2" against "1.2.0" gives -1. A non-numeric
     * differing part throws NumberFormatException.
     */
    public static final int compareVersion(String a, String b) {
        String[] sa = a.split("\\.");
        String[] sb = b.split("\\.");
        int i = 0;
        while (i < sa.length && i < sb.length && sa[i].equals(sb[i])){
            i++;
        }

        if (i < sa.length && i < sb.length){
            return Integer.signum(Integer.valueOf(sa[i]).compareTo(Integer.valueOf(sb[i])));
        }
        else{
            return Integer.signum(sa.length - sb.length);
        }
    }

    public static final boolean isSixMonthAgo(Date date){
        // Calendar.add clamps the day when the target month is shorter, so a call on 31 August
        // compares against the last day of February. A date exactly at the cutoff instant is not
        // before it, so the result is false.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -6);
        return date.before(c.getTime());
    }

    public static final boolean isOneYearAgo(Date date){
        Calendar c = Calendar.getInstance();
        // Uses the same month arithmetic with twelve months, so from a 29 February the cutoff
        // lands on 28 February of the year before.
        c.add(Calendar.MONTH, -12);
        return date.before(c.getTime());
    }

    public static final Date stringToDate(String date) {
        Date d = null;
        // SimpleDateFormat is lenient by default, so day 32 rolls into the next month instead of
        // failing. Text that does not match prints a stack trace and returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public static final String[] getLatAndLong(GPSService gpsService) {
        // string[] of latitude and longitude.
        // arr[0] - latitude
        // arr[1] - longitude
        String[] arr = new String[2];
        // Both entries start as "0.0", and the caller gets that pair when neither provider is
        // enabled or tracking did not start. The tracking flag is read only after getLocation()
        // has been called.
        arr[0] = "0.0";
        arr[1] = "0.0";

        if (gpsService.isGPSEnable() || gpsService.isNetworkEnabled()) {
            gpsService.getLocation();
            // check if GPS tracking is enabled
            if (gpsService.getIsGPSTrackingEnabled()) {
                String latitude = String.valueOf(gpsService.getLatitude());
                String longitude = String.valueOf(gpsService.getLongitude());

                Logs.showInfoLog("LatLong",  latitude + "," + longitude);
                arr[0] = latitude;
                arr[1] = longitude;
            }
        }

        return arr;
    }

    /**
     * Posts a high-priority notification with the default sound, vibration and lights under the
     * fixed id 33, so a repeat call replaces the earlier notification instead of adding another.
     * The channel id string is passed as is; from API 26 the notification appears only if a
     * channel with that id exists.
     */
    public static final void showLocalNotification(Context ctx) {
        final NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(ctx, "<<PHOTOPETTE_NOTI>>");
        notiBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notiBuilder.setContentInfo("Photopette");
        notiBuilder.setContentTitle(ctx.getString(R.string.warning));
        notiBuilder.setContentText(ctx.getString(R.string.backgroundNotificationMessage));
        notiBuilder.setDefaults(Notification.DEFAULT_ALL);
        notiBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // The BigTextStyle constructor attaches the style to the builder, so setting bigText here
        // changes what build() produces even though bigStyle is not referenced again.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(notiBuilder);
        bigStyle.bigText(ctx.getString(R.string.backgroundNotificationMessage));

        final NotificationManager notiManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.notify(33, notiBuilder.build());
    }

    /**
     * setPackage targets a single app, so starting this intent throws ActivityNotFoundException if
     * that package is absent or cannot handle ACTION_SEND. NEW_TASK lets a context that is not an
     * activity start it.
     */
    public static final Intent getGmailIntent(String gmailPkg, String[] addressees, String subject, String body, Uri fileUri, String type) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        shareIntent.setPackage(gmailPkg);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_EMAIL, addressees);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(body));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        return shareIntent;
    }

    /**
     * Sets no package and adds no new-task flag, so this intent must be started from an activity
     * context. ACTION_SEND_MULTIPLE carries the whole URI list in EXTRA_STREAM.
     */
    public static final Intent getIntent(String subject, String body, ArrayList<Uri> fileArrList, String type) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, fromHtml(body));
        shareIntent.setType(type);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileArrList);
        return shareIntent;
    }

    private static final Spanned fromHtml(String html){
        if (Build.VERSION.SDK_INT >= 24) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    public static final void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Takes the window token from the decor view's root, so the keyboard is hidden whichever
        // view in that window has focus.
        View currentView = activity.getWindow().getDecorView().getRootView();
        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Returns {width, height} in pixels. getRealMetrics includes the area taken by system bars,
     * unlike getMetrics.
     */
    public static final int[] getScreenSize(Activity activity) {
        int[] arr = new int[2];
        arr[0] = 0;
        arr[1] = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        arr[0] = metrics.widthPixels;
        arr[1] = metrics.heightPixels;

        return arr;
    }

    /**
     * Parses both strings in the format written by getCurrentDateTimeWithLocaleUS and returns end
     * minus start in whole seconds, truncated toward zero, e.g. 10:00:00 AM to 10:01:30 AM gives
     * 90. An earlier end gives a negative value, and a string that fails to parse leaves the
     * result at 0.
     */
    public static final long getTimeDifference(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy, hh:mm:ss aa", Locale.ENGLISH);
        long seconds = 0;
        try {
          Date startDateInConvertDateForm = format.parse(startDate);
          Date endDateInConvertDateForm = format.parse(endDate);
          long diff = endDateInConvertDateForm.getTime() - startDateInConvertDateForm.getTime();
          seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        } catch (ParseException e) {
          e.printStackTrace();
        }
        return seconds;
    }

    public static final Locale getCurrentLocale(Context ctx){
        // From API 24 the configuration holds a list of locales, and the first entry is the user's
        // primary one. Older versions expose a single locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return ctx.getResources().getConfiguration().getLocales().get(0);
        } else{
            return ctx.getResources().getConfiguration().locale;
        }
    }

    private double getDoubleFromString(Context ctx, String numberStr) {
        // Parses with the device locale's grouping and decimal separators, so "1.234,5" reads as
        // 1234.5 under German but as 1.234 under English.
        NumberFormat format =  NumberFormat.getInstance(getCurrentLocale(ctx));
        Number number = null;
        try {
            number = format.parse(numberStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return number.doubleValue();
    }

    public static final boolean clearApplicationData(Context ctx) {
        File cache = ctx.getCacheDir();
        // The app's data directory is taken as the parent of the cache directory. The result
        // starts true once the directory exists, and it is false when the directory is missing.
        File appDir = new File(cache.getParent());
        boolean result = false;
        if(appDir.exists()){
            String[] children = appDir.list();
            result = true;
            for(String s : children){
                if(!s.equals("lib")){
                    // Every entry but lib is deleted; the result is false if any delete failed.
                    result = deleteFile(new File(appDir, s)) && result;
                }
            }
        }
        return result;
    }

    // Directories only have their contents removed; plain files are deleted.
    public static final boolean deleteFile(File fileOrDirectory) {
        boolean result = true;
        if(fileOrDirectory != null){
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call sits before && so it still runs after an earlier failure.
                    // Writing result && deleteFile(...) would stop deleting at the first failure.
                    result = deleteFile(new File(fileOrDirectory, children[i])) && result;
                }
            } else {
                result = fileOrDirectory.delete();
            }
        }
        return result;
    }

    /**
     * Reports online only when an active network exists and is connected; with no active network
     * the result is false.
     */
    public static final boolean isDeviceOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(
                ctx.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static final Spanned getSpannedText(String msg){
        Spanned messageHtml = null;

        // COMPACT mode separates block elements with a single line break, whereas fromHtml above
        // uses legacy mode with two. Before API 24 only the legacy behaviour exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            messageHtml = Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT);
        } else {
            messageHtml = Html.fromHtml(msg);
        }

        return messageHtml;
    }

    /**
     * Doubles each single quote so the text can sit inside a single-quoted SQL literal, e.g. it's
     * becomes it''s.
     */
    public static final String doubleUpQuoteSQL(String originalString) {
        return originalString.replace("\'", "\'\'");
    }

    /**
     * Starts the default notification sound four times on fresh Ringtone objects. play() does not
     * block, so the loop does not wait between calls. Any exception, such as a null Ringtone, is
     * printed and the next attempt continues.
     */
    public static final void playSong(Context ctx) {
        for(int i = 0; i < 4; i++) {
            try {
                Uri notification =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(ctx, notification);
                r.play();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the digit count of the absolute whole part minus one, which is the exponent of the
     * highest power of ten not above it. For example, 0.7 and 9 give 0, 42.9 gives 1 and -1500
     * gives 3.
     */
    public static final int getTenPower(Double amount){

        amount = amount < 0 ? (-1) * amount : amount;
        String str = Integer.toString((int) (double) amount);
        if (str.length() < 2){
            return 0;
        }

        String cutValue = Long.toString( (long) (double) amount);
        return cutValue.length() -1 ;
    }

    public static final void clearCache(Context ctx) {
        try {
            // FileUtils.deleteDirectory removes the cache directory itself along with its
            // contents, whereas deleteFile keeps directories. An IOException is printed and
            // ignored.
            FileUtils.deleteDirectory(ctx.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the values with commas and no spaces, e.g. [1, 2, 3] gives "1,2,3", and an empty list
     * gives "". getArrayListFromString reads this form back.
     */
    public static String getDeviceTypeString(List<Integer> arrList) {
        String str = "";
        for (int i = 0; i < arrList.size(); i++) {
            str += String.valueOf(arrList.get(i));
            if(i<arrList.size()-1){
                str += ",";
            }
        }

        return str;
    }

    public static ArrayList<Integer> getArrayListFromString(String str) {
        ArrayList<Integer> arrList = new ArrayList<>();
        // Splits on commas with any whitespace around them, so "1, 2 ,3" gives [1, 2, 3]. An empty
        // string gives an empty list. A blank entry such as "1,,2", or leading or trailing spaces
        // on the whole string, make parseInt throw.
        if(str.length() != 0) {
            String[] tempArr = str.split("\\s*,\\s*");
            for (int i = 0; i < tempArr.length; i++) {
                arrList.add(Integer.parseInt(tempArr[i]));
            }
        }
        return arrList;
    }

    // Splits the string into chunks of three characters and parses each as an integer.
    public static ArrayList<Integer> getArrayFromString (String str) {
        ArrayList<Integer> arr = new ArrayList();
        int count = 0;
        int step = 3;
        while(count<str.length()) {
            // The last chunk may be shorter, e.g. "0010207" splits into "001", "020" and "7",
            // giving [1, 20, 7], and leading zeros vanish in parsing.
            int end = Math.min(count+step, str.length());
            int intVal = Integer.parseInt(str.substring(count, end));
            arr.add(intVal);
            count+= step;
        }
        return arr;
    }

    public static final int convertToMilisec(int hrs, int mins, int secs) {
        // The arithmetic is in int, e.g. 1 h 2 min 3 s is 3723 s and so 3,723,000 ms.
        int totalSeconds = (hrs * 3600) + (mins * 60) + secs;
        int totalMilisec = totalSeconds * 1000;
        return totalMilisec;
    }
}
