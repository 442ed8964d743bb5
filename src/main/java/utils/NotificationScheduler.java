/*
 * Schedules a single wake-up alarm for a local notification and keeps its settings in
 * notification.json in the app's files directory. The stored term day count drives
 * registerLocalNotification, which computes a trigger time that many days ahead, optionally
 * shifted by seconds. It then sets an RTC_WAKEUP alarm aimed at AlarmReceiver, recording when it
 * was set and when it fires. Each getter and setter reloads the whole file, and each write
 * rewrites it with one key changed, so no settings are cached between calls. The value -999 marks
 * a term day that was never stored.
 */
package utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AlarmReceiver;
import com.taldarel.mcpeaddons.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NotificationScheduler {

    private static NotificationScheduler instance;
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized NotificationScheduler getInstance() {
        if (instance == null)
            instance = new NotificationScheduler();
        return instance;
    }

    /**
     * Returns 0 for -999; otherwise now plus delayDays calendar days with milliseconds zeroed,
     * plus delaySeconds. For example, at 10:00:00.500 with 2 days and 30 seconds the result is two
     * days later at 10:00:30.000, in epoch milliseconds.
     */
    public long computeAlarmTime(Context context, int delayDays, int delaySeconds) {
        if (delayDays == -999) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();

        DebugLog.logWarn(DebugLog.callerTag(), "DATE :: Now : " + calendar.getTime());

        calendar.add(Calendar.DATE, delayDays);
        // Zeroing milliseconds puts the trigger on a whole second.
        calendar.set(Calendar.MILLISECOND, 0);

        DebugLog.logWarn(DebugLog.callerTag(), "DATE :: Next : " + calendar.getTime());
        if (delaySeconds != 0) {
            calendar.add(Calendar.SECOND, delaySeconds);

            DebugLog.logWarn(DebugLog.callerTag(), "DATE :: TIME : " + calendar.getTime());
        }

        return calendar.getTime().getTime();
    }

    /**
     * Passes null as the default for a missing DEFAULT_BODY key.
     */
    public String getDefaultBody(Context context) {
        String body = getValue(context, "DEFAULT_BODY", null, String.class);
        DebugLog.logWarn(DebugLog.callerTag(), "body "+body);
        if(body == null){
            return null;
        }
        return body;
    }

    public void setDefaultBody(Context context, String value) {
        putValue(context, "DEFAULT_BODY", value);
    }

    public String getDefaultTitle(Context context) {
        String title = getValue(context, "DEFAULT_TITLE", null, String.class);
        DebugLog.logWarn(DebugLog.callerTag(), "title "+title);
        if(title == null){
            return null;
        }
        return title;
    }

    public void setDefaultTitle(Context context, String value) {
        putValue(context, "DEFAULT_TITLE", value);
    }

    /**
     * The default of -1 applies when no alarm time is stored, as after cancelAlarm removes the
     * key.
     */
    public long getAlarmMs(Context context) {
        long time = getValue(context, "ALARM_MS", -1, long.class);
        DebugLog.logWarn(DebugLog.callerTag(), "alarm ms "+time);
        return time;
    }

    /**
     * Time at which scheduleAlarm last ran, or the default -1 when none is stored.
     */
    public long getCurrentMs(Context context) {
        long time = getValue(context, "CURRENT_MS", -1, long.class);
        DebugLog.logWarn(DebugLog.callerTag(), "registerd ms "+time);
        return time;
    }

    /**
     * Reads the store twice, once for the log; the default -999 applies when no term day is
     * stored.
     */
    public int getTermDay(Context context) {
        DebugLog.logWarn(DebugLog.callerTag(), "check.. "+getValue(context, "TERM_DAY", -999, int.class));
        return getValue(context, "TERM_DAY", -999, int.class);
    }

    /**
     * Zero and negative values are ignored and leave any earlier day count in place, so a term day
     * stored through here is always positive.
     */
    public void setTermDay(Context context, int value) {
        if(value <= 0){
            return;
        }
        DebugLog.logWarn(DebugLog.callerTag(), "check.. set "+value);
        putValue(context, "TERM_DAY", value);
    }

    /**
     * Builds the PendingIntent with the same receiver and request code 100 as scheduleAlarm, so
     * cancel matches the scheduled alarm. It also clears all of the app's notifications and
     * removes both stored times; any failure is printed and ignored.
     */
    public void cancelAlarm(Context context){
        try {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("WAKE_FROM_ADDON_ALARM", true);

            PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancelAll();

            putValue(context, "CURRENT_MS", null);
            putValue(context, "ALARM_MS", null);

            DebugLog.logWarn(DebugLog.callerTag(), "Alarm Test.. reset..");

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancelling before setting keeps a single pending alarm for this PendingIntent; afterwards
     * the set time and the trigger time are stored.
     */
    public void scheduleAlarm(Context context, long alarmTime){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
        PendingIntent sender = PendingIntent.getBroadcast(context, 100, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

        long now = System.currentTimeMillis();

        putValue(context, "CURRENT_MS", now);
        putValue(context, "ALARM_MS", alarmTime);

        DebugLog.logWarn(DebugLog.callerTag(), "Alarm Test.. set.."+now+" :: "+alarmTime);
    }

    /**
     * Does nothing until a term day is stored. For example, with a term day of 3 and delaySeconds
     * 60, the alarm fires three days and one minute from now.
     */
    public void registerLocalNotification(Context context, int delaySeconds) {
        int delayDays = getTermDay(context);
        DebugLog.logWarn(DebugLog.callerTag(),
                "Local Notification Register requested.."+
                        (delayDays != -999)+" :: "+delayDays);

        if(delayDays == -999){
            return;
        }

        long triggerTime = computeAlarmTime(context, delayDays, delaySeconds);

        // Zero is computeAlarmTime's result for the case where no alarm should be set.
        if (triggerTime == 0) {
            return;
        }

        scheduleAlarm(context, triggerTime);
    }


    /**
     * Creates the files directory if needed; a missing, unreadable or unparseable file yields an
     * empty map. Gson reads JSON numbers into a raw Map as Double, so stored ints and longs come
     * back as doubles before conversion.
     */
    private static Map loadStore(Context context) {
        File storeDirectory = context.getFilesDir();
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        Map result = new HashMap();
        File storeFile = new File(storeDirectory, "notification.json");
        if (!storeFile.exists()) {
            return result;
        }
        String json = readFile(storeFile);
        if (json == null) {
            return result;
        }
        try {
            Map readed = new Gson().fromJson(json, Map.class);
            if (readed != null) {
                result.putAll(readed);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the default, converted to clazz, only when the key is absent; otherwise it converts the
     * stored value.
     */
    private <T> T getValue(Context context, String key, Object defaultValue, Class<T> clazz) {
        Map store = loadStore(context);
        if (store.containsKey(key) == false) {
            return ValueConverter.convert(defaultValue, clazz);
        }
        return ValueConverter.convert(store.get(key), clazz);
    }

    /**
     * A null value removes the key rather than storing null, and the whole map is written back to
     * the file.
     */
    private void putValue(Context context, String key, Object value) {
        File storeDirectory = context.getFilesDir();
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        Map map = new HashMap();
        map.putAll(loadStore(context));
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        String json = new Gson().toJson(map);
        File storeFile = new File(storeDirectory, "notification.json");
        writeFile(storeFile, json);
    }

    /**
     * Lines are joined without newlines; read errors are logged and give null, which loadStore
     * treats as an empty store.
     */
    private static String readFile(File file) {
        try (FileInputStream stream = new FileInputStream(file)) {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (FileNotFoundException exc) {
            DebugLog.logWarn(DebugLog.callerTag(), "File not found: " + exc.toString());
        } catch (IOException exc) {
            DebugLog.logWarn(DebugLog.callerTag(), "Can not read file: " + exc.toString());
        }
        return null;
    }

    /**
     * Replaces the file's contents; write errors are logged and the change is dropped.
     */
    private static void writeFile(File file, String content) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
            writer.close();
        } catch (FileNotFoundException exc) {
            DebugLog.logWarn(DebugLog.callerTag(), "File not found: " + exc.toString());
        } catch (IOException exc) {
            DebugLog.logWarn(DebugLog.callerTag(), "Can not write file: " + exc.toString());
        }
    }
}
