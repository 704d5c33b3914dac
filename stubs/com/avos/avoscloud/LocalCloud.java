// Stand-in for LeanCloud's Android SDK (not served): the "cloud" on this machine. One JSON store of
// objects by class name in <filesDir>/leancloud/store.json, first filled from the seed file named by
// the system property leancloud.data (default stubs/leancloud-data.json); queries, saves, users, SMS codes.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

final class LocalCloud {
    static final Object LOCK = new Object();
    static final String TAG = "AVOSCloud";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static File dir;
    /** className -> objectId -> record, records held as the JSON tree of the store file. */
    private static LinkedHashMap<String, LinkedHashMap<String, Map<String, Object>>> classes;
    /**
     * Codes live only in memory and never expire, unlike the service's codes, which time out. A
     * restart drops every pending code.
     */
    private static final Map<String, String> signUpCodes = new HashMap<>(); // phone -> last code
    private static final Map<String, String> resetCodes = new HashMap<>();  // user objectId -> last code
    static volatile AVUser currentUser;

    private LocalCloud() {}

    /** A where-condition; value is already in store (JSON tree) form. */
    static final class Cond {
        final String key, op;
        final Object value;
        Cond(String key, String op, Object value) { this.key = key; this.op = op; this.value = value; }
    }

    private record Ptr(String id) {}

    // ---------------------------------------------------------------- start, files

    static void init(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            dir = new File(app.getFilesDir(), "leancloud");
            File storeFile = new File(dir, "store.json");
            File source = storeFile.isFile() ? storeFile
                    : new File(System.getProperty("leancloud.data", "stubs/leancloud-data.json"));
            classes = new LinkedHashMap<>();
            if (source.isFile()) {
                Map<String, Object> root = asMap(fromJson(readJson(source)));
                for (Map.Entry<String, Object> e : root.entrySet()) {
                    LinkedHashMap<String, Map<String, Object>> table = table(e.getKey());
                    for (Object row : (List<?>) e.getValue()) {
                        Map<String, Object> rec = asMap(row);
                        String id = rec.get("objectId") instanceof String ? (String) rec.get("objectId") : newId(table);
                        Date created = toDate(rec.get("createdAt"));
                        if (created == null) created = new Date();
                        Date updated = toDate(rec.get("updatedAt"));
                        rec.put("objectId", id);
                        rec.put("createdAt", iso(created));
                        rec.put("updatedAt", iso(updated == null ? created : updated));
                        Object pw = rec.get("password");
                        if ("_User".equals(e.getKey()) && pw instanceof String && !((String) pw).startsWith("sha256:")) rec.put("password", hashPassword((String) pw));
                        table.put(id, rec);
                    }
                }
            } else {
                Log.w(TAG, "no data file at " + source.getAbsolutePath() + ", starting with an empty store");
            }
            File userFile = new File(dir, "currentUser.json");
            currentUser = userFile.isFile()
                    ? (AVUser) decode(fromJson(readJson(userFile)), false, Collections.emptySet()) : null;
        }
    }

    static void requireInit() throws AVException {
        if (classes == null) throw new AVException("AVOSCloud.initialize has not been called");
    }

    private static LinkedHashMap<String, Map<String, Object>> table(String className) {
        return classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    static File filesDir() throws AVException {
        requireInit();
        return dir;
    }

    private static Object readJson(File f) {
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return new JSONTokener(text).nextValue();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + f.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static void writeJson(File f, Object tree) throws AVException {
        try {
            f.getParentFile().mkdirs();
            Object json = toJson(tree);
            String text = json instanceof JSONObject ? ((JSONObject) json).toString(1) : json.toString();
            File tmp = new File(f.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(f)) throw new IOException("cannot replace " + f);
        } catch (IOException | JSONException e) {
            throw new AVException("cannot write " + f.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    private static void persistStore() throws AVException {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Map<String, Object>>> e : classes.entrySet()) {
            root.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        }
        writeJson(new File(dir, "store.json"), root);
    }

    static void setCurrentUser(AVUser user) throws AVException {
        currentUser = user;
        File f = new File(dir, "currentUser.json");
        if (user == null) {
            f.delete();
        } else {
            writeJson(f, encode(user, true, new IdentityHashMap<>()));
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- JSON tree <-> org.json

    static Object fromJson(Object j) {
        if (j == null || j == JSONObject.NULL) return null;
        if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.opt(k)));
            }
            return m;
        }
        if (j instanceof JSONArray) {
            JSONArray a = (JSONArray) j;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.opt(i)));
            return l;
        }
        return j;
    }

    static Object toJson(Object t) throws JSONException {
        if (t == null) return JSONObject.NULL;
        if (t instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        if (t instanceof List) {
            JSONArray a = new JSONArray();
            for (Object v : (List<?>) t) a.put(toJson(v));
            return a;
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    // ---------------------------------------------------------------- dates, ids

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** An ISO string or a {"__type":"Date","iso":...} map; anything else gives null. */
    static Date toDate(Object v) {
        if (v instanceof Map && "Date".equals(((Map<?, ?>) v).get("__type"))) v = ((Map<?, ?>) v).get("iso");
        if (!(v instanceof String)) return null;
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse((String) v);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String newId(Map<String, ?> table) {
        String id;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 24; i++) b.append(Character.forDigit(RANDOM.nextInt(16), 16));
            id = b.toString();
        } while (table.containsKey(id));
        return id;
    }

    // ---------------------------------------------------------------- live value <-> store value

    /**
     * Live value to store form. With full, AVObjects holding data are embedded as "Object" (for
     * parcels and the current-user file); otherwise they become pointers, unsaved ones saved first.
     */
    static Object encode(Object v, boolean full, IdentityHashMap<Object, Boolean> seen) throws AVException {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer
                || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Float) return Double.valueOf(v.toString());
        if (v instanceof Byte || v instanceof Short) return ((Number) v).intValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof Date) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("__type", "Date");
            m.put("iso", iso((Date) v));
            return m;
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (!full) f.saveNow();
            return f.toTree();
        }
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            boolean embed = full && !seen.containsKey(o) && (o.objectId == null || o.fetched || !o.data.isEmpty());
            if (!embed && o.objectId == null) {
                if (full || seen.containsKey(o)) throw new AVException("cannot store a circular reference to an unsaved object");
                o.saveNow(seen);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("__type", embed ? "Object" : "Pointer");
            m.put("className", o.className);
            if (o.objectId != null) m.put("objectId", o.objectId);
            if (embed) {
                if (o.createdAt != null) m.put("createdAt", iso(o.createdAt));
                if (o.updatedAt != null) m.put("updatedAt", iso(o.updatedAt));
                seen.put(o, true);
                for (Map.Entry<String, Object> e : o.data.entrySet()) {
                    Object enc = encode(e.getValue(), true, seen);
                    if (enc != null) m.put(e.getKey(), enc);
                }
                seen.remove(o);
            }
            return m;
        }
        if (v instanceof JSONObject || v instanceof JSONArray) return encode(fromJson(v), full, seen);
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), encode(e.getValue(), full, seen));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) v) l.add(encode(e, full, seen));
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Object[]) v) l.add(encode(e, full, seen));
            return l;
        }
        throw new IllegalArgumentException("LeanCloud cannot store a " + v.getClass().getName());
    }

    /**
     * Store form to live value, the way the SDK hands values out: arrays are ArrayLists, plain
     * objects HashMaps, typed objects Dates, AVFiles or AVObjects. A pointer is fetched from the
     * store only when resolve is set (the query included it); sub holds the include paths below it.
     */
    static Object decode(Object t, boolean resolve, Set<String> sub) {
        if (t instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object e : (List<?>) t) l.add(decode(e, resolve, sub));
            return l;
        }
        if (!(t instanceof Map)) return t;
        Map<String, Object> m = asMap(t);
        Object type = m.get("__type");
        if ("Date".equals(type)) return toDate(m);
        if ("File".equals(type)) return new AVFile(str(m.get("name")), str(m.get("url")), str(m.get("objectId")));
        if ("Pointer".equals(type) || "Object".equals(type)) {
            String cls = str(m.get("className"));
            String id = str(m.get("objectId"));
            if ("Object".equals(type)) return toObject(cls, m, sub);
            Map<String, Object> rec = resolve && classes != null && classes.containsKey(cls) ? classes.get(cls).get(id) : null;
            if (rec != null) return toObject(cls, rec, sub);
            AVObject bare = newObject(cls);
            bare.objectId = id;
            return bare;
        }
        HashMap<String, Object> h = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) h.put(e.getKey(), decode(e.getValue(), false, Collections.emptySet()));
        return h;
    }

    private static AVObject newObject(String cls) {
        return "_User".equals(cls) ? new AVUser() : new AVObject(cls);
    }

    static AVObject toObject(String cls, Map<String, Object> rec, Set<String> includes) {
        AVObject o = newObject(cls);
        o.objectId = str(rec.get("objectId"));
        o.createdAt = toDate(rec.get("createdAt"));
        o.updatedAt = toDate(rec.get("updatedAt"));
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            String k = e.getKey();
            if (AVObject.RESERVED.contains(k) || k.equals("__type") || k.equals("className")
                    || (k.equals("password") && o instanceof AVUser)) continue;
            boolean resolve = false;
            Set<String> sub = new LinkedHashSet<>();
            for (String p : includes) {
                if (p.equals(k)) resolve = true;
                else if (p.startsWith(k + ".")) {
                    resolve = true;
                    sub.add(p.substring(k.length() + 1));
                }
            }
            o.data.put(k, decode(e.getValue(), resolve, sub));
        }
        o.fetched = true;
        return o;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    // ---------------------------------------------------------------- saving

    static void save(AVObject o, IdentityHashMap<Object, Boolean> seen) throws AVException {
        synchronized (LOCK) {
            requireInit();
            LinkedHashMap<String, Map<String, Object>> table = table(o.className);
            Map<String, Object> old = null;
            if (o.objectId != null) {
                old = table.get(o.objectId);
                if (old == null) throw new AVException("101: Object not found: " + o.className + " " + o.objectId);
            }
            seen.put(o, true);
            Map<String, Object> changes = new LinkedHashMap<>();
            for (String k : old == null ? o.data.keySet() : o.dirty) {
                if (!AVObject.RESERVED.contains(k)) changes.put(k, encode(o.data.get(k), false, seen));
            }
            for (Map.Entry<String, List<Object>> e : old == null ? Collections.<String, List<Object>>emptyMap().entrySet() : o.added.entrySet()) {
                // An add appends to the array as the store holds it now, not as this object read it.
                List<Object> list = old.get(e.getKey()) instanceof List ? new ArrayList<>((List<?>) old.get(e.getKey())) : new ArrayList<>();
                list.addAll((List<?>) encode(e.getValue(), false, seen));
                changes.put(e.getKey(), list);
            }
            seen.remove(o);
            String password = o instanceof AVUser ? ((AVUser) o).pendingPassword : null;
            if (password != null) changes.put("password", hashPassword(password));
            if ("_User".equals(o.className)) {
                // Both clashes report 202 here, while the service reports a taken mobile phone
                // number with 214.
                for (String unique : new String[] {"username", "mobilePhoneNumber"}) {
                    Object v = changes.get(unique);
                    Map<String, Object> other = v == null ? null : findOne("_User", unique, v);
                    if (other != null && !other.get("objectId").equals(o.objectId)) {
                        throw new AVException("202: " + unique + " " + v + " has already been taken.");
                    }
                }
            }
            Date now = new Date();
            Map<String, Object> rec = old;
            if (rec == null) {
                rec = new LinkedHashMap<>();
                o.objectId = newId(table);
                o.createdAt = now;
                rec.put("objectId", o.objectId);
                rec.put("createdAt", iso(now));
                table.put(o.objectId, rec);
            }
            rec.put("updatedAt", iso(now));
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                if (e.getValue() == null) rec.remove(e.getKey());
                else rec.put(e.getKey(), e.getValue());
            }
            o.updatedAt = now;
            o.dirty.clear();
            o.added.clear();
            o.fetched = true;
            if (o instanceof AVUser) ((AVUser) o).pendingPassword = null;
            persistStore();
            if (o == currentUser) setCurrentUser(currentUser);
        }
    }

    // ---------------------------------------------------------------- queries

    static List<AVObject> find(AVQuery<?> q) throws AVException {
        synchronized (LOCK) {
            List<Map<String, Object>> rows = match(q);
            int limit = q.limit < 0 ? 100 : Math.min(q.limit, 1000);
            List<AVObject> out = new ArrayList<>();
            for (int i = Math.max(q.skip, 0); i < rows.size() && out.size() < limit; i++) {
                out.add(toObject(q.className, rows.get(i), q.includes));
            }
            return out;
        }
    }

    static int count(AVQuery<?> q) throws AVException {
        synchronized (LOCK) {
            return match(q).size();
        }
    }

    private static List<Map<String, Object>> match(AVQuery<?> q) throws AVException {
        requireInit();
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Map<String, Object>> table = classes.get(q.className);
        if (table == null) return rows;
        for (Map<String, Object> rec : table.values()) {
            if (!all(rec, q.conds)) continue;
            if (q.orGroups != null) {
                boolean any = false;
                for (List<Cond> g : q.orGroups) any |= all(rec, g);
                if (!any) continue;
            }
            rows.add(rec);
        }
        if (!q.orders.isEmpty()) {
            Comparator<Map<String, Object>> cmp = null;
            for (String o : q.orders) {
                final boolean desc = o.startsWith("-");
                final String key = desc ? o.substring(1) : o;
                Comparator<Map<String, Object>> c = (a, b) -> order(norm(key, a.get(key)), norm(key, b.get(key)));
                if (desc) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        return rows;
    }

    private static boolean all(Map<String, Object> rec, List<Cond> conds) {
        for (Cond c : conds) if (!test(rec, c)) return false;
        return true;
    }

    private static boolean test(Map<String, Object> rec, Cond c) {
        Object raw = rec.get(c.key);
        Object f = norm(c.key, raw);
        Object v = norm(c.key, c.value);
        switch (c.op) {
            case "eq": return v == null ? f == null : equalOrHas(f, v);
            case "ne": return v == null ? f != null : !equalOrHas(f, v);
            case "gt": return comparable(f, v) && order(f, v) > 0;
            case "lt": return comparable(f, v) && order(f, v) < 0;
            case "in":
                if (v instanceof List) for (Object e : (List<?>) v) if (equalOrHas(f, e)) return true;
                return false;
            case "contains": return raw instanceof String && ((String) raw).contains((String) c.value);
            case "exists": return f != null;
            case "notexists": return f == null;
            default: throw new IllegalStateException(c.op);
        }
    }

    /** Store value to a comparable one: Dates, Ptr (by objectId), Doubles, Strings, Booleans, lists, maps. */
    private static Object norm(String key, Object t) {
        if (t instanceof String && (key.equals("createdAt") || key.equals("updatedAt"))) return toDate(t);
        if (t instanceof Number) return ((Number) t).doubleValue();
        if (t instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) t) l.add(norm("", e));
            return l;
        }
        if (t instanceof Map) {
            Map<String, Object> m = asMap(t);
            Object type = m.get("__type");
            if ("Date".equals(type)) return toDate(m);
            if ("Pointer".equals(type) || "Object".equals(type) || "File".equals(type)) {
                return new Ptr(str(m.get("objectId") != null ? m.get("objectId") : m.get("url")));
            }
            Map<String, Object> n = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) n.put(e.getKey(), norm("", e.getValue()));
            return n;
        }
        return t;
    }

    private static boolean equalOrHas(Object f, Object v) {
        return Objects.equals(f, v) || (f instanceof List && !(v instanceof List) && ((List<?>) f).contains(v));
    }

    private static boolean comparable(Object a, Object b) {
        return a != null && b != null && rank(a) == rank(b) && rank(a) != 3 && rank(a) != 4;
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Double) return 1;
        if (o instanceof String) return 2;
        if (o instanceof Map || o instanceof Ptr) return 3;
        if (o instanceof List) return 4;
        if (o instanceof Boolean) return 5;
        return 6; // Date
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Ptr) return ((Ptr) a).id().compareTo(((Ptr) b).id());
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return 0;
    }

    // ---------------------------------------------------------------- users and SMS codes

    private static Map<String, Object> findOne(String cls, String key, Object value) {
        Map<String, Map<String, Object>> table = classes.get(cls);
        if (table == null || value == null) return null;
        for (Map<String, Object> rec : table.values()) if (value.equals(rec.get(key))) return rec;
        return null;
    }

    static AVUser logIn(String username, String password) throws AVException {
        synchronized (LOCK) {
            requireInit();
            Map<String, Object> rec = findOne("_User", "username", username);
            if (rec == null) throw new AVException("211: Could not find user.");
            if (!checkPassword(rec.get("password"), password)) throw new AVException("210: The username and password mismatch.");
            // No session token is issued or stored, unlike the service's log-in. The user is only
            // built from the record and saved as current.
            AVUser user = (AVUser) toObject("_User", rec, Collections.emptySet());
            setCurrentUser(user);
            return user;
        }
    }

    /**
     * No SMS is sent. The six-digit code is only written to the log at info level, where a tester
     * reads it, while the service delivers it by text message.
     */
    private static String newCode(String phone) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        Log.i("AVOSCloud", "SMS code for " + phone + ": " + code);
        return code;
    }

    static void requestSignUpCode(String phone) throws AVException {
        synchronized (LOCK) {
            requireInit();
            // Only a null or empty number is refused, while the service also checks the number's
            // format. Any other string gets a code.
            if (phone == null || phone.isEmpty()) throw new AVException("127: Invalid mobile phone number.");
            signUpCodes.put(phone, newCode(phone));
        }
    }

    static AVUser signUpOrLogIn(String phone, String code) throws AVException {
        synchronized (LOCK) {
            requireInit();
            if (phone == null || code == null || !code.equals(signUpCodes.get(phone))) throw new AVException("603: Invalid SMS code.");
            signUpCodes.remove(phone);
            Map<String, Object> rec = findOne("_User", "mobilePhoneNumber", phone);
            if (rec == null) {
                if (findOne("_User", "username", phone) != null) throw new AVException("202: Username has already been taken.");
                LinkedHashMap<String, Map<String, Object>> table = table("_User");
                String now = iso(new Date());
                rec = new LinkedHashMap<>();
                rec.put("objectId", newId(table));
                rec.put("createdAt", now);
                rec.put("updatedAt", now);
                rec.put("username", phone);
                rec.put("mobilePhoneNumber", phone);
                table.put((String) rec.get("objectId"), rec);
                persistStore();
            }
            AVUser user = (AVUser) toObject("_User", rec, Collections.emptySet());
            setCurrentUser(user);
            return user;
        }
    }

    static void requestResetCode(String phone) throws AVException {
        synchronized (LOCK) {
            requireInit();
            Map<String, Object> rec = findOne("_User", "mobilePhoneNumber", phone);
            if (rec == null) throw new AVException("213: Could not find user with this mobile phone number.");
            resetCodes.put((String) rec.get("objectId"), newCode(phone));
        }
    }

    static void resetPassword(String code, String password) throws AVException {
        synchronized (LOCK) {
            requireInit();
            String userId = null;
            for (Map.Entry<String, String> e : resetCodes.entrySet()) if (e.getValue().equals(code)) userId = e.getKey();
            if (userId == null) throw new AVException("603: Invalid SMS code.");
            resetCodes.remove(userId);
            Map<String, Object> rec = table("_User").get(userId);
            if (rec == null) throw new AVException("211: Could not find user.");
            rec.put("password", hashPassword(password));
            rec.put("updatedAt", iso(new Date()));
            persistStore();
        }
    }

    private static String hashPassword(String password) {
        StringBuilder salt = new StringBuilder();
        for (int i = 0; i < 16; i++) salt.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return "sha256:" + salt + ":" + sha256(salt + password);
    }

    /** Passwords are kept as "sha256:salt:hex" (a seed's plain password is hashed on loading). */
    private static boolean checkPassword(Object stored, String given) {
        if (!(stored instanceof String) || given == null) return false;
        String[] p = ((String) stored).split(":", 3);
        return p.length == 3 && p[0].equals("sha256") && MessageDigest.isEqual(
                p[2].getBytes(StandardCharsets.UTF_8), sha256(p[1] + given).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format(Locale.US, "%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
