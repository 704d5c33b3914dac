/*
 * Fetches "message" records, and the current user's "feedback" records, from LeanCloud, newest
 * first with up to 1000 results. Every message query includes the images, point, doc, question and
 * user pointers, so callers can read those fields without further fetches. The two objectId
 * lookups build the same query and differ only in whether the id parameter is final.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;

import java.util.List;

public class MessageVO{

    public static void requestMessageWihtObjectId(final String objectId, final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("message");
        query.limit(1000);
        // objectId is unique per record, so the list holds at most one message, or none if the id
        // matches nothing.
        query.whereEqualTo("objectId", objectId);
        query.include("images");
        query.include("point");
        query.include("doc");
        query.include("question");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    //查询我的动态
    public static void requestMyMessages(final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("message");
        query.limit(1000);
        // Filtering on the user pointer narrows the feed to messages the logged-in user posted.
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.include("images");
        query.include("point");
        query.include("doc");
        query.include("question");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestMessages(final RequestArrayInterface result){
        // There is no filter here: the query returns the newest 1000 messages of all users, and
        // the rest are not returned.
        AVQuery<AVObject> query = new AVQuery<>("message");
        query.limit(1000);
        query.include("images");
        query.include("point");
        query.include("doc");
        query.include("question");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }
    //查询某objectId的message
    public static void requestMessagesWithObjectId(String objectId, final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<AVObject>("message");
        query.limit(1000);
        query.whereEqualTo("objectId", objectId);
        query.include("images");
        query.include("point");
        query.include("doc");
        query.include("question");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestFeedbacks(final RequestArrayInterface result){
        // Reads the current user's feedback, newest first, with only images and user included.
        // CommonVO.requestMyFeedbackCount counts the replied, unread subset of these same records.
        AVQuery<AVObject> query = new AVQuery<AVObject>("feedback");
        query.limit(1000);
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.include("images");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }



}
