// Stand-in for LeanCloud's Android SDK (not served): a query on one class of the local store
// (see LocalCloud): filters, or-queries, ordering, paging (default limit 100, at most 1000) and include.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AVQuery<T extends AVObject> {
    final String className;
    final List<LocalCloud.Cond> conds = new ArrayList<>();
    List<List<LocalCloud.Cond>> orGroups;
    final List<String> orders = new ArrayList<>();
    final Set<String> includes = new LinkedHashSet<>();
    int limit = -1;
    int skip;

    public AVQuery(String theClassName) {
        className = theClassName;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<>(className);
    }

    /** Matches what any of the queries (all on one class) matches. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        q.orGroups = new ArrayList<>();
        for (AVQuery<T> sub : queries) q.orGroups.add(new ArrayList<>(sub.conds));
        return q;
    }

    private AVQuery<T> where(String key, String op, Object value) {
        try {
            conds.add(new LocalCloud.Cond(key, op, LocalCloud.encode(value, true, new IdentityHashMap<>())));
        } catch (AVException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, "ne", value);
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return where(key, "gt", value);
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        return where(key, "lt", value);
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        return where(key, "in", values == null ? new ArrayList<>() : values);
    }

    public AVQuery<T> whereContains(String key, String substring) {
        return where(key, "contains", substring);
    }

    public AVQuery<T> whereExists(String key) {
        return where(key, "exists", null);
    }

    public AVQuery<T> whereDoesNotExist(String key) {
        return where(key, "notexists", null);
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        orders.clear();
        return addAscendingOrder(key);
    }

    public AVQuery<T> orderByDescending(String key) {
        orders.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addAscendingOrder(String key) {
        orders.add(key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        orders.add("-" + key);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        return (List<T>) LocalCloud.find(this);
    }

    /**
     * Unlike the SDK, which sends the request off the calling thread, this runs the query right
     * here and only posts the callback to the main looper, so a caller on the main thread waits
     * for the lookup.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> list = null;
        AVException error = null;
        try {
            list = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = list;
        final AVException resultError = error;
        LocalCloud.post(() -> callback.done(result, resultError));
    }

    /**
     * As in findInBackground, the count runs on the calling thread and only the callback is posted
     * to the main looper.
     */
    public void countInBackground(final CountCallback callback) {
        int count = 0;
        AVException error = null;
        try {
            count = LocalCloud.count(this);
        } catch (AVException e) {
            error = e;
        }
        final int result = count;
        final AVException resultError = error;
        LocalCloud.post(() -> callback.done(result, resultError));
    }
}
