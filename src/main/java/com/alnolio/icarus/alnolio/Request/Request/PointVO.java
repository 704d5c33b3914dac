/*
 * Wraps AVOS Cloud queries on the "new_point" class, plus one save, as static helpers that report
 * back only through the callbacks passed in. Each query method sets a filter, a row limit and an
 * order, then runs the query in the background and hands the SDK's list straight to
 * RequestArrayInterface.done_array; the AVException is dropped. requestRandomPoints runs in two
 * stages: it first asks GlobalObject for the authored subjects, then queries points in those
 * subjects and samples them. savePoint writes a point's placement fields and reports success as a
 * boolean.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBPoint;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestStringListInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PointVO {
    /**
     * Collects the object ids of the followed points stored locally by DBSurveyorManager, then
     * fetches those points from the server, ordered by their "sort" field.
     */
    public static void requestMyFoloowPoints(final RequestArrayInterface result){
        List<String> objectIds = new ArrayList<>();
        List<DBPoint> follows = DBSurveyorManager.findMyFollow();
        if(follows != null){
            for(int i = 0;i < follows.size(); i++){
                // Entries without an object id are skipped, so the containedIn list holds only ids
                // the server can match.
                if(follows.get(i).getObjectId() != null){
                    objectIds.add(follows.get(i).getObjectId());
                }
            }
        }
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        // At most 1000 followed points come back; any beyond that are cut off.
        query.limit(1000);
        query.whereContainedIn("objectId",objectIds);
        // Including "lecture" and "document" returns those pointer fields as full objects, so
        // callers need no second fetch.
        query.include("lecture");
        query.include("document");
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * theCount is the number of points wanted; the actual query only starts once the subject list
     * arrives.
     */
    public static void requestRandomPoints(final Integer theCount, final RequestArrayInterface result){
        GlobalObject.getInstance().getAuthoredSubjects(new RequestStringListInterface() {
            @Override
            public void done_string_list(List<String> subjects) {
                // With no subjects (null or empty) no query runs and the callback gets null.
                if(subjects != null && subjects.size() > 0){
                    requestRandomPointsWithSubject(subjects,theCount,result);
                }
                else{
                    result.done_array(null);
                }
            }
        });
    }

    private static void requestRandomPointsWithSubject(List<String> subjects,final Integer theCount, final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        Random r = new Random();
        // Sort by randomly chosen fields so each request returns a different mix
        String[] arr = {"subject","chapter","section","title","content","sort","objectId"};
        // Two passes add two sort keys: i=0 adds an ascending key, i=1 a descending one. For
        // example "title" ascending then "sort" descending; both picks may land on the same field.
        for (int i = 0; i < 2; i++) {
            if (i % 2 == 0) {
                query.addAscendingOrder(arr[r.nextInt(arr.length)]);
            } else {
                query.addDescendingOrder(arr[r.nextInt(arr.length)]);
            }
        }
        query.whereContainedIn("subject",subjects);
        // Points flagged noshow are kept out of the pool to sample from.
        query.whereNotEqualTo("noshow",true);
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> list, AVException e) {
                if(list != null && list.size() > 0){

                    // Sampling happens only when there are more matches than wanted; with equal or
                    // fewer, the whole list is returned.
                    if(list.size() > theCount){
                        // Pick theCount random points (with replacement)
                        Random r = new Random();
                        ArrayList<AVObject> keeps = new ArrayList<>();
                        // Because list.size() > theCount, the loop always reaches theCount picks
                        // before running out, so keeps ends with exactly theCount entries. For
                        // example, 50 matches and theCount 10 gives 10 draws from indices 0..49,
                        // where the same point may be drawn twice.
                        for(int i = 0; i < list.size();i++){
                            if(keeps.size() < theCount){
                                int rInt = r.nextInt(list.size());
                                AVObject point = list.get(rInt);
                                keeps.add(point);
                            }
                            else{
                                break;
                            }
                        }
                        result.done_array(keeps);
                    }
                    else{
                        result.done_array(list);
                    }
                }
                else{
                    // A null or empty result is passed on unchanged, so callers must handle both.
                    result.done_array(list);
                }
            }
        });
    }

    /**
     * These points come back without includes, so "lecture" and "document" stay as unfetched
     * pointers.
     */
    public static void requestPointsWithSection(String section,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        query.limit(1000);
        query.whereEqualTo("section",section);
        query.whereNotEqualTo("noshow",true);
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestPointsWithobjectIds(String[] objectIds,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        query.limit(1000);
        // Results follow the "sort" field, not the order of the ids given.
        query.whereContainedIn("objectId",Arrays.asList(objectIds));
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestPointsWithChapter(String chapter,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        // This query is capped at 200 points, lower than the others; a chapter with more points is
        // truncated.
        query.limit(200);
        query.whereEqualTo("chapter",chapter);
        query.whereNotEqualTo("noshow",true);
        query.include("lecture");
        query.include("document");
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Matches points whose "chapter" field is missing altogether, capped at 100.
     */
    public static void requestPointsWithoutChapter(final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        query.limit(100);
        query.whereDoesNotExist("chapter");
        query.whereNotEqualTo("noshow",true);
        query.include("lecture");
        query.include("document");
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Matches points whose "lecture" pointer refers to the given lecture object.
     */
    public static void requestPointsWithLectre(AVObject lecture,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        query.limit(1000);
        query.whereEqualTo("lecture",lecture);
        query.whereNotEqualTo("noshow",true);
        query.include("lecture");
        query.include("document");
        query.orderByAscending("sort");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Returns points of one subject that have no "section" yet, oldest update first.
     */
    public static void requestNoSectionPoints(String subject,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("new_point");
        query.limit(1000);
        query.whereEqualTo("subject",subject);
        query.whereDoesNotExist("section");
        query.whereNotEqualTo("noshow",true);
        query.include("lecture");
        query.include("document");
        query.orderByAscending("updatedAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Sets subject, chapter and section on the given point and saves it. The callback gets true
     * exactly when the save raised no exception.
     */
    public static void savePoint(AVObject point,String subject,String chapter,String _section,final RequestBoolInterface result){
        point.put("subject",subject);
        point.put("chapter",chapter);
        point.put("section",_section);
        point.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                result.done_bool(e == null);
            }
        });
    }
}
