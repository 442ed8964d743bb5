/*
 * Helpers for an add-on browsing app. They compare and range dot-separated version strings, format
 * times, counts and file sizes for display, and persist add-on records. Stored add-ons are a JSON
 * array in storedAddons.json under the app files directory; each save or remove reads the whole
 * array through readFile and rewrites it through writeFile. Recent items are a JSON string in
 * SharedPreferences, newest first and capped at five. Tag definitions are cached in the static
 * tagDefinitions map, which setTagDefinitions fills or getTagDefinitions loads lazily from an
 * asset, and addTagView reads it to colour tag chips.
 */
package com.taldarel.mcpeaddons;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nex3z.flowlayout.FlowLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AssetUtils;

public class AddonUtils {

    /**
     * Cache from tag key to definition map. It stays null until setTagDefinitions or
     * getTagDefinitions fills it, and each fill replaces it whole rather than merging.
     */
    public static HashMap tagDefinitions;

    /**
     * Returns the versionName of the package queried, or null when that package is not installed;
     * the version code is only logged.
     */
    public static String getInstalledMcVersion(Context context ) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0);
            DebugLog.logWarn( DebugLog.callerTag(), "MCVERSION Installed " + pInfo.versionName );
            DebugLog.logWarn( DebugLog.callerTag(), "MCVERSION Installed " + pInfo.versionCode );
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DebugLog.logWarn( DebugLog.callerTag(), "MCVERSION Installed Exception.. " );
            return null;
        }
    }

    /**
     * True only when v1 is strictly newer than v2, comparing dot-separated parts as integers from
     * left to right; parts missing from v2 count as 0. Example: "1.16.2" against "1.16" compares
     * 1=1, 16=16, then 2>0, so true; "1.16" against "1.16.0" ties on both of v1's parts and
     * returns false. Null or empty input gives false, and a non-numeric part throws
     * NumberFormatException.
     */
    public static boolean isVersionNewer( String v1, String v2 ){
        if ( v1 == null || v1.length() == 0 || v2 == null || v2.length() == 0 ) return false;
        String[] arr2 = v2.split("\\.");
        int cnt = 0;
        String[] arr1 = v1.split("\\.");
        for ( String s1 : arr1 ) {
            int c1 = Integer.parseInt(s1);
            int c2 = (arr2.length - 1) >= cnt ? Integer.parseInt( arr2[cnt] ): 0;
            cnt++;
            DebugLog.logWarn(DebugLog.callerTag(), "MCVERSION Version check this " + c1 + " : " + c2);
            if (c1 > c2) return true;
            if (c1 < c2) return false;
        }
        if ( arr2.length < arr1.length ){
            return Integer.parseInt( arr1[arr1.length-1] ) != 0;
        }
        return false;
    }

    /**
     * Unit lengths from largest to smallest, with a year taken as 365 days and a month as 30. The
     * three lists are parallel by index, and formatTimeAgo depends on that order to pick the
     * largest fitting unit.
     */
    public final static List<Long> unitMillis = Arrays.asList(
            TimeUnit.DAYS.toMillis(365),
            TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1));
    public final static List<String> unitLetters = Arrays.asList("Y", "M", "D", "h", "m", "s");
    public final static List<String> unitNames = Arrays.asList("year", "month", "day", "hour", "min", "sec" );

    /**
     * t is an elapsed duration in milliseconds, not a timestamp. The first unit whose whole count
     * is at least 1 wins and the remainder is dropped. Example: 90,000 ms gives 90000/60000 = 1,
     * so "1 min ago"; 7,200,000 ms gives "2 hours ago". Under one second, including zero or
     * negative input, no unit matches.
     */
    public static String formatTimeAgo(long t) {
        StringBuffer res = new StringBuffer();
        for (int i = 0; i< AddonUtils.unitMillis.size(); i++) {
            Long current = AddonUtils.unitMillis.get(i);
            long count = t / current;
            if (count > 0) {
                res.append(count).append(" ").append(AddonUtils.unitNames.get(i)).append( count > 1 ? "s" : "").append(" ago");
                break;
            }
        }
        // An empty buffer means no unit reached a count of 1.
        if ("".equals(res.toString()))
            return "now";
        else {
            return res.toString();
        }
    }

    /**
     * Compares day-of-month numbers only, so a time from an earlier month with a higher day
     * number, such as the 28th seen on the 3rd, returns false; callers must pair it with an
     * elapsed-time bound.
     */
    public static boolean isEarlierDayOfMonth( long tm ) {
        // used to determine if a time range in the past switches day of month
        Calendar now = Calendar.getInstance();
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        // The current day is read before the same Calendar is moved to tm.
        now.setTimeInMillis(tm);
        int tmDay = now.get(Calendar.DAY_OF_MONTH);
        return tmDay < nowDay;
    }

    public static String formatTimestamp( Context context, long timestamp ){
        Date date = new Date(timestamp);
        // Both tests are needed: the 24-hour bound rejects an older month whose day number is
        // higher, and the day test rejects yesterday evening seen shortly after midnight. For
        // example, 23:00 seen at 01:00 is only 2 hours old, but it falls on an earlier day, so the
        // locale date is shown.
        if ( !isEarlierDayOfMonth(timestamp) && System.currentTimeMillis() - timestamp <= 24 * 60 * 60 * 1000 ) {
            // same day: relative time within the last hour, clock time otherwise
            if ( System.currentTimeMillis() - timestamp < 60 * 60 * 1000 ) {
                return AddonUtils.formatTimeAgo( System.currentTimeMillis() - timestamp );
            } else {
                return DateFormat.getTimeFormat(context).format(date);
            }
        }
        return DateFormat.getDateFormat(context).format( date );
    }

    /**
     * daysCutoff is in days; the long literals keep daysCutoff * 86,400,000 from overflowing int,
     * e.g. 7 days is 604,800,000 ms. Past the cutoff the date is shown.
     */
    public static String formatRecentTime( Context context, long timestamp, long daysCutoff ){
        Date date = new Date(timestamp);
        long millisAgo = System.currentTimeMillis() - timestamp;
        if ( millisAgo < daysCutoff * 86400L * 1000L ) {
            // The relative text uses the largest fitting unit, so 3 days with a cutoff of 7 gives
            // "3 days ago", and a cutoff above 30 days can yield "1 month ago".
            return AddonUtils.formatTimeAgo( System.currentTimeMillis() - timestamp );
        }
        return DateFormat.getDateFormat(context).format( date );
    }

    /**
     * Negative input is clamped to 0. In compact mode the largest of T, B, M or K with a quotient
     * of at least 1 is chosen. A quotient of 10 or more prints as a truncated integer, and 1 to 9
     * prints with one truncated decimal, so 1,250 gives "1.2K" and 15,900 gives "15K". Below
     * 1,000, or with compact mode off, the full number is grouped in US style, such as "1,234".
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public static String formatCountCompact(long number, boolean isCompactNum){

        if ( number < 0 ) number = 0;

        if (isCompactNum) {

            if ((number/1000000000000L) > 9) {
                return String.format("%dT",(number/1000000000000L));
            } else if (number/1000000000000L > 0){
                // truncate to single decimal (1.0)
                return String.format("%.1fT",(float)( ((int)(number/ 100000000000L) ) *   100000000000L)/1000000000000L);
            }

            if ((number/1000000000L) > 9) {
                return String.format("%dB",(number/1000000000));
            } else if (number/1000000000 > 0){
                // Here number is below 10 billion, so number/100,000,000 is at most 99 and fits
                // the int cast; 3,456,789,012 gives 34, then 3.4B.
                return String.format("%.1fB",(float)( ((int)(number/ 100000000) ) *   100000000L)/1000000000);
            }
            if ((number/1000000) > 9) {
                return String.format("%dM",(number/1000000));
            } else if (number/1000000 > 0){
                // The float cast applies before the division, so 2,750,000 gives 27 × 100,000 =
                // 2,700,000f / 1,000,000 = 2.7 rather than integer 2.
                return String.format("%.1fM",(float)( ((int)(number/ 100000) ) *   100000)/1000000);
            }
            if ((number/1000) > 9) {
                return String.format("%dK",(number/1000));
            } else if (number/1000 > 0){
                // 1,999 gives (int)(19.99) = 19, so "1.9K": the value is truncated, never rounded
                // up.
                return String.format("%.1fK",(float)( ((int)(number/ 100) ) *   100)/ 1000.0f);
            }
        }
        return NumberFormat.getNumberInstance(java.util.Locale.US).format(number);
    }
    /**
     * The int is widened to long, so negative counts also show as 0.
     */
    public static String formatCount(int count, boolean isCompactNum){
        return formatCountCompact( count, isCompactNum );
    }

    /**
     * Uses a fixed month/day/two-digit-year pattern with a 12-hour clock and AM/PM marker, in the
     * default locale and time zone; "xx" is returned if formatting throws.
     */
    public static String formatDateTime( long timestamp ){
        String when = "xx";
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy hh:mm aa");
            when = formatter.format(date);
        } catch(Exception e){
        }
        return when;
    }

    /**
     * The suffix is chosen from the trailing digits of the formatted text. 11 to 13 are tested
     * first, so 11 becomes "11th" instead of "11st", while 21 gives "21st", 22 "22nd" and 23
     * "23rd". The month name follows the default locale.
     */
    public static String formatDateWithOrdinal( long timestamp ){
        String when = "xx";
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM d");
            when = formatter.format(date);
            if ( when.endsWith("11") || when.endsWith("12") || when.endsWith("13") ) {
                when += "th";
            } else if ( when.endsWith("1") ) {
                when += "st";
            } else if ( when.endsWith("2") ) {
                when += "nd";
            } else if ( when.endsWith("3") ) {
                when += "rd";
            } else {
                when += "th";
            }
        } catch(Exception e){
        }
        return when;
    }


    /**
     * Case-insensitive exact match; unknown values give an empty string. type must not be null.
     */
    public static String toAddonTypeLabel(String type ){
        if ( type.toLowerCase().contentEquals("mcpack") ) {
            return "McPack";
        } else if ( type.toLowerCase().contentEquals("mcworld") ) {
            return "McWorld";
        } else if ( type.toLowerCase().contentEquals("other") ) {
            return "Other";
        }
        return "";
    }

    /**
     * Any unrecognised status falls back to "Requesting". status must not be null.
     */
    public static String toStatusLabel(String status ){
        if ( status.toLowerCase().contentEquals("requesting") ) {
            return "Requesting";
        } else if ( status.toLowerCase().contentEquals("completed") ) {
            return "Completed";
        } else if ( status.toLowerCase().contentEquals("inprogress") ) {
            return "In Progress";
        } else if ( status.toLowerCase().contentEquals("duplicate") ) {
            return "Duplicate";
        } else if ( status.toLowerCase().contentEquals("onhold") ) {
            return "On Hold";
        }
        return "Requesting";
    }

    /**
     * Drops every record whose id equals targetid ignoring case and writes the rest back. A
     * missing file leaves nothing to do. Malformed JSON here propagates JsonSyntaxException to the
     * caller.
     */
    public static void removeStoredAddon(@NonNull Context context, String targetid ) {
        if ( targetid == null ) return;
        File documentsDir = context.getFilesDir();
        if ( !documentsDir.exists() ) documentsDir.mkdirs();
        File filename = new File(documentsDir, "storedAddons.json");
        if ( !filename.exists() ) {
            return;
        }
        Gson gson = new Gson();
        String data = readFile(filename);
        List<Addon> items = new ArrayList<>();
        // When readFile fails, data is null, items stays empty, and the file is rewritten as an
        // empty array.
        if ( data != null ) {
            // Gson with a raw List yields plain maps (JSON numbers become Double), and Addon(Map)
            // rebuilds each record from them.
            List<Map<String, Object>> itemMap = gson.fromJson(data, List.class);
            if ( itemMap != null ){
                for ( Map<String,Object> record: itemMap ){
                    Addon info = new Addon(record);
                    if ( targetid.equalsIgnoreCase( info.getId() )) {
                        // skip the addon being removed
                        continue;
                    }
                    items.add(info);
                }
            }
        }
        String json = gson.toJson(items);
        writeFile( filename, json );
    }

    /**
     * Upsert: existing records are loaded, the first one with the same id (ignoring case) is
     * removed, and info is appended, so a re-saved add-on moves to the end. A missing file reads
     * as null and the writer creates it. Malformed JSON is logged and treated as empty, so the
     * file is replaced by this single add-on.
     */
    public static void saveStoredAddon(@NonNull Context context, Addon info) {
        if ( info == null ) return;
        File documentsDir = context.getFilesDir();
        if ( !documentsDir.exists() ) documentsDir.mkdirs();
        File filename = new File(documentsDir, "storedAddons.json");
        Gson gson = new Gson();
        String data = readFile(filename);
        List<Addon> items = new ArrayList<>();
        if ( data != null ) {
            List<Map<String, Object>> itemMap = null;
            try {
                itemMap = gson.fromJson(data, List.class);
            } catch( JsonSyntaxException e ){
                e.printStackTrace();
            }
            if ( itemMap != null ){
                for ( Map<String,Object> record: itemMap ){
                    items.add( new Addon(record) );
                }
            }
        }
        // Stored records need a non-null id, or getId().equalsIgnoreCase throws. The break after
        // the single removal also stops the iterator from touching the modified list.
        Iterator i = items.iterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            DebugLog.logWarn( DebugLog.callerTag(), "ITEMS... dup check " + obj.getClass());
            if ( obj instanceof Addon &&
                    ((Addon) obj).getId().equalsIgnoreCase( info.getId() )) {
                items.remove(obj);
                break;
            }
        }
        items.add( info );
        String json = gson.toJson(items);
        writeFile( filename, json );
    }

    /**
     * Returns an empty list when the file is missing or unreadable. Records keep file order, which
     * is oldest-saved first because saveStoredAddon appends. Malformed JSON throws.
     */
    public static List<Addon> loadStoredAddons(@NonNull Context context) {
        File documentsDir = context.getFilesDir();
        if ( !documentsDir.exists() ) documentsDir.mkdirs();
        List<Addon> items = new ArrayList<>();

        File filename = new File(documentsDir, "storedAddons.json");
        if ( !filename.exists() ) return items;

        String data = readFile(filename);
        if ( data == null ) return items;

        Gson gson = new Gson();
        List<Map<String,Object>> itemMap = gson.fromJson(data, List.class );
        if ( itemMap != null ){
            for ( Map<String,Object> record: itemMap ){
                items.add( new Addon(record) );
            }
        }
        return items;
    }

    /**
     * Keeps a newest-first list of at most five maps. The first entry with a matching id is
     * removed, comparing ids as strings ignoring case (String.valueOf turns a missing id into
     * "null", so two id-less items match). If five or more remain, the last is dropped, then item
     * goes to the front. Example: [A,B,C,D,E] saving C gives [C,A,B,D,E]; saving F drops E and
     * gives [F,A,B,C,D].
     */
    public static void saveRecentItem(@NonNull Context context, Map item) {
        SharedPreferences prefs = context.getSharedPreferences(
                "PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        List<Map> items = loadRecentItems(context);
        List<Map> newitems = new ArrayList<>();
        if ( items != null ) {
            newitems.addAll(items);
            int listIndex = 0;
            for ( Object obj : items ) {
                boolean removed = false;
                // Entries come from JsonUtils, which builds HashMaps, so this test holds for
                // stored items.
                if (obj instanceof HashMap) {
                    HashMap hit = (HashMap) obj;
                    if (String.valueOf( item.get("id")).equalsIgnoreCase(String.valueOf(hit.get("id")))) {
                        // duplicate exists, removed before adding
                        newitems.remove(listIndex);
                        removed = true;
                    }
                }
                if (removed) break;
                listIndex++;
            }
        }
        if ( newitems.size() >= 5){
            newitems.remove(newitems.size()-1);
        }
        newitems.add(0, item);

        for( Map recent : newitems ){
            DebugLog.logWarn( DebugLog.callerTag(), recent.get("id") + "] " + recent.get("title"));
        }

        Gson gson = new Gson();
        String stored = gson.toJson(newitems);
        // clean up the old single-item key
        prefs.edit().remove( "RECENT_ITEM" ).commit();
        prefs.edit().putString( "RECENT_ITEMS", stored ).commit();
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the stored JSON cannot be parsed,
     * so callers must check for null as saveRecentItem does.
     */
    public static List loadRecentItems(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        String stored = prefs.getString( "RECENT_ITEMS", null );
        if ( stored == null ) return null;
        try {
            return JsonUtils.jsonArrayToList(new JSONArray( stored ));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true immediately below API 23, or when at least one of the two storage permissions
     * is already granted, because the test requires both to be missing. Otherwise it requests both
     * with request code 100 and returns false. The answer arrives later in the activity's
     * onRequestPermissionsResult, and the rationale branches differ only by showing a toast first.
     */
    public static boolean ensureStoragePermission( Activity context ){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show a short explanation, then request the permission.
                    Toast.makeText(context, "Please allow a requested permission to upload.", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(context,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                    return false;
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show a short explanation, then request the permission.
                    Toast.makeText(context, "Please allow a requested permission to upload.", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(context,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                    return false;

                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(context,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * exp is floor(log base unit of bytes) and picks the prefix at index exp-1. Example: 1536 with
     * binary units gives exp 1, so "Ki", and 1536/1024 = 1.5, giving "1.5 KiB"; with SI units it
     * gives "1.5 kB". Values below the unit print as plain bytes, such as "512 B".
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns 32 lowercase hex digits, while md5OfFile returns uppercase, so their results are not
     * string-equal for the same content. getBytes() uses the platform default charset. Returns ""
     * if MD5 is unavailable.
     */
    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update (message.getBytes ());
            byte[] hash = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<hash.length; i++) {
                hexString.append(String.format("%02x", 0xFF & hash[i] ));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Streams the file in 1 KB chunks into the digest and returns uppercase hex, or "" on any read
     * or digest failure.
     */
    public static String md5OfFile( String path ){
        try {

            byte[] b = new byte[1024];
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            InputStream is = new BufferedInputStream(new FileInputStream(path));

            int bytesRead = -1;
            // read returns -1 at end of stream, which ends the loop.
            while ( (bytesRead = is.read(b)) > 0 ) {
                algorithm.update(b, 0, bytesRead );
            }
            is.close();

            byte[] messageDigest = algorithm.digest();

            StringBuffer md5 = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                md5.append(String.format("%02X", 0xFF & messageDigest[i]));
            }

            return md5.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * A focused view is needed to supply the window token, so with no focus this does nothing.
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if( inputMethodManager != null ) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Replaces the cache with the parsed object. Null or empty input, or a parse error, leaves the
     * existing cache unchanged.
     */
    public static void setTagDefinitions( String json ){
        if ( json == null || json.length() == 0 ) {
            DebugLog.logWarn( DebugLog.callerTag(), "Tag Info is empty.." );
            return;
        }
        try {
            Map<String, Object> map = JsonUtils.jsonObjectToMap( new JSONObject( json ) );
            AddonUtils.tagDefinitions = new HashMap( map );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads tags/tags-defs.json on first use through the Application singleton's context. It
     * returns null if parsing fails and the cache was never set.
     */
    public static Map getTagDefinitions(){
        Context context = Application.getInstance();
        if( AddonUtils.tagDefinitions == null ){
            JSONObject jsonObject = AssetUtils.loadJsonFromAsset( context, "tags/tags-defs.json" );
            try {
                Map<String, Object> map = JsonUtils.jsonObjectToMap(jsonObject);
                AddonUtils.tagDefinitions = new HashMap( map );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return AddonUtils.tagDefinitions;
    }

    /**
     * Display text and colour come first from the cached definition for info's tag, and explicit
     * display or color entries in info then override them. Nothing is added when either value is
     * still null.
     */
    public static void addTagView(Context context, Map info, FlowLayout fl_tags ){
        if (info == null ){
            DebugLog.logWarn( DebugLog.callerTag(), "Info is null" );
            return;
        }
        String tag = null;
        String display = null;
        String color = null;
        if( info.containsKey("tag")){
            tag = String.valueOf( info.get("tag"));
            if ( tag.length() == 0 ) {
                DebugLog.logWarn( DebugLog.callerTag(), "tag is null" );
                return;
            }
            Map<String, Map<String,Object>> defs = AddonUtils.getTagDefinitions();
            if ( defs.containsKey(tag)){
                Map<String,Object> tagDef = defs.get(tag);
                display = String.valueOf( tagDef.get("display") );
                color = String.valueOf( tagDef.get("color") );
            }
        }

        if ( info.containsKey("display")){
            display = String.valueOf( info.get("display") );
        }
        if ( info.containsKey("color")){
            color = String.valueOf( info.get("color") );
        }

        if ( display == null || color == null ){
            DebugLog.logWarn( DebugLog.callerTag(), "display or color is null " + display + " : " + color );
            return;
        }

        // Values of six or fewer characters get "#" prepended, so "FF8800" becomes "#FF8800";
        // longer values go to Color.parseColor unchanged, which throws IllegalArgumentException on
        // formats it does not know.
        String colorValue = color.length() > 6 ? color : "#" + color;
        View itemView = LayoutInflater.from( context ).inflate(R.layout.item_tag_type, null);
        TextView txt_type = itemView.findViewById( R.id.txt_type );

        // SRC_ATOP tints only the drawn pixels of the background, keeping its shape.
        txt_type.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(colorValue), PorterDuff.Mode.SRC_ATOP));
        txt_type.setText(display);
        fl_tags.addView(itemView);
    }


    /**
     * Parts are compared numerically. When one version is a prefix of the other, the longer wins,
     * so "1.2" against "1.2.0" gives "1.2.0". Equal versions return v2, and null or empty input
     * returns null.
     */
    public static String maxVersion( String v1, String v2 ){
        if ( v1 == null || v1.length() == 0 ) return null;
        if ( v2 == null || v2.length() == 0 ) return null;

        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int maxLen = Math.max(arr1.length, arr2.length);
        for (int i = 0; i< maxLen; i++) {
            if (i > arr1.length-1) return v2;
            if (i > arr2.length-1) return v1;
            int c1 = Integer.parseInt(arr1[i]);
            int c2 = Integer.parseInt(arr2[i]);
            if (c1 < c2) return v2;
            if (c1 > c2) return v1;
        }
        return v2;
    }


    /**
     * Mirrors maxVersion: the shorter prefix wins, so "1.2" against "1.2.0" gives "1.2". Equal
     * versions return v2.
     */
    public static String minVersion( String v1, String v2 ){
        if ( v1 == null || v1.length() == 0 ) return null;
        if ( v2 == null || v2.length() == 0 ) return null;

        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int maxLen = Math.max(arr1.length, arr2.length);
        for (int i = 0; i< maxLen; i++) {
            if (i > arr1.length-1) return v1;
            if (i > arr2.length-1) return v2;
            int c1 = Integer.parseInt(arr1[i]);
            int c2 = Integer.parseInt(arr2[i]);
            if (c1 < c2) return v1;
            if (c1 > c2) return v2;
        }
        return v2;
    }

    /**
     * list must not be null. An empty list gives null, and a single String gives min = max = that
     * value. Otherwise String elements are folded through minVersion and maxVersion, and other
     * elements are ignored. Example: ["1.16","1.14.2","1.17"] gives min "1.14.2" and max "1.17". A
     * list with no Strings returns an empty map.
     */
    public static Map buildVersionRange( List list ){
        Map range = new HashMap();
        if ( list.size() == 0 ){
            return null;
        } else if ( list.size() < 2 && list.get(0) instanceof String ) {
            range.put("min", String.valueOf(list.get(0)));
            range.put("max", String.valueOf(list.get(0)));
            return range;
        }
        String min = null;
        String max = null;
        Iterator i = list.iterator();
        while ( i.hasNext() ) {
            Object obj = i.next();
            if ( obj instanceof String ){
                String ver = ( String )obj;
                // The first String seeds both ends, so its own comparison below returns it
                // unchanged.
                if ( min == null ){
                    if ( max == null ){
                        min = ver;
                        max = min;
                    } else {
                        min = ver;
                    }
                }
                min = minVersion( ver, min );
                max = maxVersion( ver, max );
            }
        }
        if ( min != null ) range.put("min", min);
        if ( max != null ) range.put("max", max);
        return range;
    }

    /**
     * FileWriter truncates, so the whole file is replaced. Failures are only logged, and callers
     * cannot tell that the write was lost.
     */
    private static void writeFile( File filename, String data ){
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
            bw.write(data);
            bw.close();
        } catch (FileNotFoundException e) {
            DebugLog.logWarn( DebugLog.callerTag(), "File not found: " + e.toString());
        } catch (IOException e) {
            DebugLog.logWarn( DebugLog.callerTag(), "Can not write file: " + e.toString());
        }
    }

    /**
     * Lines are joined without separators, which suits single JSON values. The default charset is
     * used, and null is returned when the file is missing or unreadable.
     */
    private static String readFile( File filename ){
        try {
            InputStream inputStream = new FileInputStream(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder data = new StringBuilder();
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                data.append(receiveString);
            }
            inputStream.close();
            return data.toString();
        } catch (FileNotFoundException e) {
            DebugLog.logWarn( DebugLog.callerTag(), "File not found: " + e.toString());
        } catch (IOException e) {
            DebugLog.logWarn( DebugLog.callerTag(), "Can not read file: " + e.toString());
        }
        return null;
    }

    /**
     * Once the file is deleted, loadStoredAddons returns an empty list.
     */
    public static void clearStoredAddons(@NonNull Context context) {
        File documentsDir = context.getFilesDir();
        if ( !documentsDir.exists() ) documentsDir.mkdirs();
        File filename = new File(documentsDir, "storedAddons.json");
        if( filename.exists() ){
            filename.delete();
        }
    }

    /**
     * Hashes ANDROID_ID with SHA-1 and turns the hash into a name-based UUID, stable for the same
     * ANDROID_ID. For the one compared constant, a fresh random UUID is returned on every call.
     * Any exception, including a null ANDROID_ID, yields null. The FacebookSdk application context
     * must already be initialised.
     */
    public static String getDeviceId( ){
        String deviceId;
        String android_id = Settings.Secure.getString(FacebookSdk.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(android_id.getBytes("UTF-8"));
            if ( "9774d56d682e549c".equals( android_id) ) {
                UUID random = UUID.randomUUID();
                DebugLog.logWarn( DebugLog.callerTag(), "ANDROID ID : RANDOM UUID[" + random.toString() + "]" );
                return random.toString();
            }
            if ( bytes != null ) {
                UUID hash = UUID.nameUUIDFromBytes(bytes);
                try {
                    DebugLog.logWarn( DebugLog.callerTag(), "ANDROID ID : [" + android_id + "] UUID [" + hash.toString() + "]" );
                } catch( Exception e ){
                    e.printStackTrace();
                }
                if ( hash != null ) {
                    return hash.toString();
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes ) {
                sb.append(String.format("%02X", b));
            }
            deviceId = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return deviceId;
    }


}
