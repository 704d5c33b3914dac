/*
 * Runs app-wide and per-user LeanCloud queries and hands back either the raw record list or a
 * count. The three count methods share one shape: with no logged-in user they report 0 at once,
 * and any query error is turned into 0. Callers therefore cannot tell a failure apart from an
 * empty count.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;

import java.util.List;

public class CommonVO {

    public static void requestAppCommonInfo(final RequestArrayInterface result){

        // Fetches up to 1000 "common" records with no filter. The list is passed on whether or not
        // the query failed, after the outcome is logged under the "test" tag.
        AVQuery<AVObject> query = new AVQuery<AVObject>("common");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e==null){
                    Log.d("test","success,hello");
                }else{
                    Log.d("test","success,byebye");
                    e.printStackTrace();
                }
                result.done_array(list);
            }
        });

    }


    public static void requestMyUnReadMessageCount(final RequestIntInterface result){

        if (AVUser.getCurrentUser()==null){
            result.done_int(0);
            return;
        }

        // Counts "message_comment" records aimed at the current user through tarUser and not yet
        // marked read.
        AVQuery<AVObject> query = new AVQuery<AVObject>("message_comment");
        query.whereEqualTo("tarUser",AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if(e!=null){
                    i = 0;
                }
                result.done_int(i);

            }
        });

    }

    public static void requestMyUnReadQuestionCount(final RequestIntInterface result){

        if (AVUser.getCurrentUser()==null){
            result.done_int(0);
            return;
        }

        // Same counting as for message comments, applied to "question_comment" records.
        AVQuery<AVObject> query = new AVQuery<AVObject>("question_comment");
        query.whereEqualTo("tarUser",AVUser.getCurrentUser());
        query.whereEqualTo("hasRead",false);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if(e!=null){
                    i = 0;
                }
                result.done_int(i);

            }
        });

    }

    public static void requestMyFeedbackCount(final RequestIntInterface result){

        if (AVUser.getCurrentUser()==null){
            result.done_int(0);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<AVObject>("feedback");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        // whereNotEqualTo also matches records with no hasRead field, so a replied feedback that
        // was never marked still counts. Together with whereExists("reply"), a feedback without a
        // reply is never counted.
        query.whereNotEqualTo("hasRead",true);
        query.whereExists("reply");
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if(e!=null){
                    i = 0;
                }
                result.done_int(i);
            }
        });

    }


}
