/*
 * Reads and writes "message_comment" records, which form threaded comments under a "message". A
 * top-level comment has no root. Replies carry a root pointing at that top-level comment and are
 * also appended to the root's comments array. requestCommentsWithMessage therefore fetches only
 * roots and includes each root's comments to show the whole thread. Each new comment sets tarUser
 * and sets hasRead to false, which is what the unread queries here filter on.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;

import java.util.List;

public class MessageCommentVO {


    public static void requestMyUnReadCount(final RequestIntInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("message_comment");
        query.limit(1000);
        // Only the tarUser and hasRead filters decide the number returned; the includes and
        // ordering matter only to list queries like the one below.
        query.whereEqualTo("tarUser", AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.include("message");
        query.include("user");
        query.include("tarUser");
        query.include("comments");
        query.orderByDescending("createdAt");
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                result.done_int(i);
            }
        });
    }

    public static void requestMyUnReadComments(final RequestArrayInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("message_comment");
        query.limit(1000);
        query.whereEqualTo("tarUser",AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.include("message");
        // The dotted include also loads the images of each included message, one level deeper than
        // include("message") alone.
        query.include("message.images");
        query.include("user");
        query.include("tarUser");
        query.include("comments");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);

            }
        });
    }

    //查询我参与过的message_comment
    public static void requestMyMessageComments(final RequestArrayInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("message_comment");
        query.limit(1000);
        // This filters on user rather than tarUser, so these are comments the current user wrote,
        // read or not.
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.include("user");
        query.include("tarUser");
        query.include("comments");
        query.include("message");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestCommentsWithMessage(AVObject message, final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<AVObject>("message_comment");
        query.limit(1000);
        query.whereEqualTo("message",message);
        // Skipping records that have a root leaves only top-level comments; their replies come
        // through the included comments array.
        query.whereDoesNotExist("root");
        query.include("user");
        query.include("tarUser");
        query.include("comments");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void replyMessageComment(final String content,final AVObject message,final AVUser user, final String username, final AVObject root, final AVObject reply, final String replyName,final RequestBoolInterface result) {

        // username, root, reply and replyName may be null; only content, message and user are
        // required before anything is saved.
        if (content==null||message==null||user ==null){
            result.done_bool(false);
            return;
        }

        final AVObject comment = new AVObject("message_comment");
        comment.put("content",content);
        comment.put("message",message);
        comment.put("user",user);
        comment.put("username",username);
        if (root!=null){
            comment.put("root",root);
        }
        // Starting as unread lets the target's unread counts, here and in CommonVO, pick up the
        // comment.
        comment.put("hasRead",false);
        //这个reply是需要被回复的评论，root是该楼层的根评论
        if (reply!=null){
            // tarUser is whoever the comment answers: the replied-to comment's author, else the
            // root's author, else the message owner. Replying to B inside A's thread targets B's
            // user, and a plain reply in A's thread targets A's user. A new top-level comment
            // targets the message owner.
            comment.put("reply",reply);
            comment.put("replyname",replyName);
            comment.put("tarUser",reply.get("user"));
        }
        else if(root!=null){
            comment.put("tarUser",root.get("user"));
        }
        else{
            comment.put("tarUser",message.getAVUser("user"));
        }

        comment.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The comment is saved before root is touched, so the root's array points at a
                // stored record. If the root save then fails, the comment still exists but the
                // caller gets false.
                if(e==null){
                    if(root!=null) {
                        //对别人的评论回复需要同时关联评论
                        // The new one is appended to the root's comments as the server holds them
                        // at the save, so replies saved since the root was loaded are kept. For
                        // example, a root with 2 comments gets back a list of 3.
                        root.add("comments",comment);
                        root.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e==null){
                                    result.done_bool(true);
                                }
                                else{
                                    result.done_bool(false);
                                }
                            }
                        });

                    }
                    else{
                        result.done_bool(true);
                    }
                }
                else{
                    result.done_bool(false);
                }

            }
        });
    }


}
