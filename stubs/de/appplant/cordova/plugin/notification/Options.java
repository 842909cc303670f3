/*
 * Stand-in for the local-notification plugin fork's Options, which is not available here: the
 * options of one alarm, kept as the JSON object the page passes to saveAlarms (the plugin's page
 * form). Keys read:
 *   id         int, the notification id (also the AlarmManager request code)
 *   title      string, the notification title
 *   text       string, the notification text
 *   at         trigger time since the epoch, in seconds or milliseconds (values below 10^11 are
 *              taken as seconds); firstAt is read when at is missing
 *   every      repeat interval: "minute", "hour", "day", "week", "month", "year" or a number of
 *              minutes; missing or anything else means the alarm does not repeat
 *   icon       drawable name ("res://" prefix and extension allowed), default ic_action_notification
 *   smallIcon  drawable name of the status bar icon; none means the icon is used
 *   color      "RRGGBB", "#RRGGBB" or "AARRGGBB"
 *   sound      raw resource name, default alarmsound
 *   snooze     snooze delay in minutes, default 10
 *   forSnooze  true on a snooze copy (written by LocalNotification.scheduleSnooze)
 * Trigger times written back (the next time of a repeating alarm, a snooze time) are in ms.
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Options {

    private static final long DEFAULT_SNOOZE_MINUTES = 10;

    private final Context context;
    private final JSONObject dict;

    public Options(Context context, JSONObject dict) {
        this.context = context;
        this.dict = dict;
    }

    public JSONObject getDict() {
        return dict;
    }

    public int getId() {
        return dict.optInt("id", 0);
    }

    String getTitle() {
        return dict.optString("title", "");
    }

    String getText() {
        return dict.optString("text", "");
    }

    boolean isForSnooze() {
        return dict.optBoolean("forSnooze", false);
    }

    /** Trigger time in milliseconds since the epoch. */
    public long getTriggerTime() {
        long at = dict.has("at") ? dict.optLong("at") : dict.optLong("firstAt", System.currentTimeMillis());
        return at < 100000000000L ? at * 1000 : at;
    }

    public Date getTriggerDate() {
        return new Date(getTriggerTime());
    }

    void setTriggerTime(long millis) {
        try {
            dict.put("at", millis);
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        dict.remove("firstAt");
    }

    /** The repeat interval as {Calendar field, amount}, or null when the alarm does not repeat. */
    private int[] getInterval() {
        switch (dict.optString("every", "")) {
            case "minute": return new int[] {Calendar.MINUTE, 1};
            case "hour": return new int[] {Calendar.HOUR_OF_DAY, 1};
            case "day": return new int[] {Calendar.DATE, 1};
            case "week": return new int[] {Calendar.DATE, 7};
            case "month": return new int[] {Calendar.MONTH, 1};
            case "year": return new int[] {Calendar.YEAR, 1};
        }
        int minutes = dict.optInt("every", 0);
        return minutes > 0 ? new int[] {Calendar.MINUTE, minutes} : null;
    }

    boolean isRepeating() {
        return getInterval() != null;
    }

    /**
     * The first trigger time of a repeating alarm that is later than after (local calendar steps,
     * so a daily alarm keeps its hour across daylight saving changes).
     */
    long getNextTriggerTime(long after) {
        int[] interval = getInterval();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTriggerTime());
        while (interval != null && calendar.getTimeInMillis() <= after) {
            calendar.add(interval[0], interval[1]);
        }
        return calendar.getTimeInMillis();
    }

    public long getSnoozeDelay() {
        return dict.optLong("snooze", DEFAULT_SNOOZE_MINUTES) * 60000L;
    }

    /** ARGB colour, or 0 (the system default) when none is given. */
    public int getColor() {
        String hex = dict.optString("color", "").replace("#", "");
        try {
            int color = (int) Long.parseLong(hex, 16);
            return hex.length() <= 6 ? color | 0xFF000000 : color;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Resource name given under key, without "res://" and extension. */
    private String getResourceName(String key) {
        return dict.optString(key, "").replaceFirst("^res://", "").replaceFirst("\\.[^.]*$", "");
    }

    /** Id of the named resource of the app, 0 when there is none. */
    private int getResourceId(String name, String type) {
        return name.isEmpty() ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The status bar icon given by smallIcon, 0 when none. */
    public int getSmallIcon() {
        return getResourceId(getResourceName("smallIcon"), "drawable");
    }

    public int getIcon() {
        int icon = getResourceId(getResourceName("icon"), "drawable");
        return icon != 0 ? icon : getResourceId("ic_action_notification", "drawable");
    }

    public Bitmap getLargeIconBitmap() {
        return BitmapFactory.decodeResource(context.getResources(), getIcon());
    }

    /** Name of the raw resource to ring with. */
    String getSound() {
        String name = getResourceName("sound");
        return getResourceId(name, "raw") != 0 ? name : "alarmsound";
    }

    @Override
    public String toString() {
        return dict.toString();
    }
}
