/*
 * Reads and writes "question_comment" records, which form threads under a question. A top-level
 * comment has no "root" and keeps its replies in a "comments" array. Each reply points to that
 * root, and optionally to the comment it answers, and carries a "tarUser" to notify. The unread
 * queries match tarUser against AVUser.getCurrentUser() with hasRead false, and
 * replyQuestionComment sets both fields when it creates a reply. Results go to the interface
 * callbacks with exceptions dropped.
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

public class QuestionCommentVO {
    /**
     * Counts unread comments addressed to the current user. Only the two where clauses affect the
     * number; the includes and ordering don't change it.
     */
    public static void requestMyUnReadCount(final RequestIntInterface result){
        AVQuery<AVObject> query = new AVQuery<>("question_comment");
        query.limit(1000);
        query.whereEqualTo("tarUser", AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.include("question");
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

    /**
     * Same filter as the count, but returns the comments newest first with their question, authors
     * and replies resolved; above 1000 rows the list stops at 1000 while the count does not.
     */
    public static void requestMyUnReadComments(final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("question_comment");
        query.limit(1000);
        query.whereEqualTo("tarUser", AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.include("question");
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

    /**
     * Comments written by the current user, whether or not anyone has read them.
     */
    public static void requestMyQuestionComments(final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("question_comment");
        query.limit(1000);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.include("question");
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

    public static void requestCommentsWithQuestion(AVObject question,final RequestArrayInterface result){
        AVQuery<AVObject> query = new AVQuery<>("question_comment");
        query.limit(1000);
        query.whereEqualTo("question",question);
        // Only top-level comments match; replies come along inside each one's included "comments"
        // array.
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

    /**
     * Creates a comment on a question, either top-level or as a reply under root, and reports
     * success as a boolean. Content, question and user are required; if any is null, nothing is
     * saved and the callback gets false.
     */
    public static void replyQuestionComment(String content,AVObject question,final AVUser user,String username,
                                            final AVObject root,final AVObject reply,String replyName,final RequestBoolInterface result){
        if(content != null && question != null && user != null){
            final AVObject comment = new AVObject("question_comment");
            comment.put("content",content);
            comment.put("question",question);
            comment.put("user", user);
            comment.put("username",username);
            if(root != null) {
                comment.put("root", root);
            }
            // Starting unread makes the new comment show up in tarUser's unread count and list.
            comment.put("hasRead",false);
            if(reply != null){
                comment.put("reply",reply);
                comment.put("replyname",replyName);
                // Replying to a specific comment notifies that comment's author; otherwise the
                // root's author is notified, and a top-level comment gets no tarUser at all.
                comment.put("tarUser",reply.get("user"));
            }
            else{
                if(root != null) {
                    comment.put("tarUser", root.get("user"));
                }
            }
            // The comment is saved before the root is touched, so it exists on the server before
            // the root's array refers to it.
            comment.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if(e == null){
                        if(root != null){
                            // Append the new reply to the root comment's list as the server holds it
                            // at the save, so replies saved since the root was loaded are kept
                            root.add("comments",comment);
                            root.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if(e == null){
                                        result.done_bool(true);
                                    }
                                    else{
                                        // If the root save fails, the callback gets false even
                                        // though the comment itself is already saved.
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
        else{
            result.done_bool(false);
        }
    }
}
