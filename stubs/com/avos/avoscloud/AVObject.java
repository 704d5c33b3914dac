// Stand-in for LeanCloud's Android SDK (not served): an object of a class in the local store
// (see LocalCloud). Parcelable (not Serializable) so it can travel in an Intent.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject implements Parcelable {
    static final Set<String> RESERVED = new HashSet<>(Arrays.asList("objectId", "createdAt", "updatedAt"));

    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    final Map<String, Object> data = new LinkedHashMap<>();
    final Set<String> dirty = new LinkedHashSet<>();
    /** What add appended since the last save, by key: the save appends it to the stored array. */
    final Map<String, List<Object>> added = new LinkedHashMap<>();
    /** True once the object holds the store's fields (fetched, included or saved), not just a pointer. */
    boolean fetched;

    public AVObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Object get(String key) {
        switch (key) {
            case "objectId": return objectId;
            case "createdAt": return createdAt;
            case "updatedAt": return updatedAt;
            default: return data.get(key);
        }
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Number getNumber(String key) {
        Object v = get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object v = get(key);
        return v instanceof List ? (List) v : null;
    }

    @SuppressWarnings("rawtypes")
    public Map getMap(String key) {
        Object v = get(key);
        return v instanceof Map ? (Map) v : null;
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        try {
            if (v instanceof Map || v instanceof AVObject) {
                return (JSONObject) LocalCloud.toJson(LocalCloud.encode(v, true, new IdentityHashMap<>()));
            }
            if (v instanceof String) {
                Object j = new JSONTokener((String) v).nextValue();
                return j instanceof JSONObject ? (JSONObject) j : null;
            }
        } catch (JSONException | AVException e) {
            return null;
        }
        return null;
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        try {
            if (v instanceof List) {
                return (JSONArray) LocalCloud.toJson(LocalCloud.encode(v, true, new IdentityHashMap<>()));
            }
            if (v instanceof String) {
                Object j = new JSONTokener((String) v).nextValue();
                return j instanceof JSONArray ? (JSONArray) j : null;
            }
        } catch (JSONException | AVException e) {
            return null;
        }
        return null;
    }

    public AVObject getAVObject(String key) {
        Object v = get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    /** Text is kept as a String and org.json values as ArrayList/HashMap, as the SDK does. */
    public void put(String key, Object value) {
        if (value instanceof CharSequence && !(value instanceof String)) {
            value = value.toString();
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            value = LocalCloud.decode(LocalCloud.fromJson(value), false, Collections.emptySet());
        }
        data.put(key, value);
        dirty.add(key);
        added.remove(key);
    }

    /** The SDK's Add: appends here at once, and to the array the store holds when saved. */
    @SuppressWarnings("unchecked")
    public void add(String key, Object value) {
        List<Object> list = getList(key) == null ? new ArrayList<>() : new ArrayList<>(getList(key));
        list.add(value);
        data.put(key, list);
        dirty.add(key);
        added.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        // Unlike the LeanCloud SDK, which saves off the calling thread, this stub writes to the
        // local store on the calling thread before returning; only the callback is posted, so the
        // object is already stored before done runs.
        AVException error = null;
        try {
            saveNow(new IdentityHashMap<>());
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        LocalCloud.post(() -> {
            if (callback != null) callback.done(result);
        });
    }

    void saveNow(IdentityHashMap<Object, Boolean> seen) throws AVException {
        LocalCloud.save(this, seen);
    }

    /** Copies each file into the stand-in's files folder; isSync answers at once, else on the main thread. */
    public static void saveFileBeforeSave(List<AVFile> files, boolean isSync, final SaveCallback callback) {
        AVException error = null;
        try {
            for (AVFile f : files) f.saveNow();
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        if (isSync) {
            if (callback != null) callback.done(result);
        } else {
            LocalCloud.post(() -> {
                if (callback != null) callback.done(result);
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Class name, id, dates, fields and included objects go as the store's JSON form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(LocalCloud.toJson(LocalCloud.encode(this, true, new IdentityHashMap<>())).toString());
        } catch (JSONException | AVException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel source) {
            try {
                Object tree = LocalCloud.fromJson(new JSONTokener(source.readString()).nextValue());
                return (AVObject) LocalCloud.decode(tree, false, Collections.emptySet());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
