/*
 * Stores each token's notifications in one SharedPreferences file, under the token's decimal
 * string, as a JSON array of objects with id, body, time and everyday keys. Adding loads the
 * array, appends one object and writes the whole string back. Reading turns each object back into
 * a NotificationEntity. Cleaning removes the key. The file is reached through the application
 * context, and one instance is shared by every caller.
 */
package com.pelvero.jni.notification;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps each token's notifications as a JSON array in SharedPreferences, so they
 * outlive the process until the token is cancelled.
 */
public class NotificationInfoUtil {
    private static NotificationInfoUtil sInstance = null;
    private final SharedPreferences preferences;

    private NotificationInfoUtil(Context context) {
        // Only the preferences object is kept. A later call with another context gets this same
        // instance.
        preferences = context.getApplicationContext().getSharedPreferences("notification_info", Context.MODE_PRIVATE);
    }

    public static NotificationInfoUtil shareNotificationInfoUtil(Context context) {
        // The first call creates the instance and there is no locking around the check.
        if (sInstance == null) {
            sInstance = new NotificationInfoUtil(context);
        }
        return sInstance;
    }

    private JSONArray load(long token) throws JSONException {
        // A token with nothing stored yields an empty array, so the first add starts a new list
        // and reading gives an empty list.
        return new JSONArray(preferences.getString(String.valueOf(token), "[]"));
    }

    public void addNotificationInfo(long token, NotificationEntity entity) {
        try {
            JSONArray array = load(token);
            array.put(new JSONObject().put("id", entity.getNotificationId()).put("body", entity.getAlertBody())
                    .put("time", entity.getTriggerTime()).put("everyday", entity.isNotifyEveryday()));
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new string for the next load.
            preferences.edit().putString(String.valueOf(token), array.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<NotificationEntity> getNotificationInfoList(long token) {
        List<NotificationEntity> list = new ArrayList<NotificationEntity>();
        try {
            // A malformed item ends the loop in the catch, so the entries read before it are still
            // returned.
            JSONArray array = load(token);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new NotificationEntity(item.getLong("id"), item.getString("body"),
                        item.getLong("time"), item.getBoolean("everyday")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void cleanNotificationInfo(long token) {
        preferences.edit().remove(String.valueOf(token)).apply();
    }

    public void setNotifyFlag(boolean notify) {
        preferences.edit().putBoolean("notify_flag", notify).apply();
    }
}
