/*
 * Reads and writes the current user's "daystat" and "accuracy" records in LeanCloud, handing
 * results back through the callback interfaces. Each method first checks for a logged-in user. If
 * there is none, it calls back at once with null or false, before any network work; otherwise the
 * callback fires later, when the background query completes. saveAccuracy keeps one accuracy
 * record per user and section by looking it up first, then either updating it or creating it.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.util.List;

public class AccuracyVO {


    //我的学习记录
    public static void requestMyDayStats(final RequestArrayInterface result){
        if (AVUser.getCurrentUser()==null){
            result.done_array(null);
            return;
        }

        // Returns up to 1000 of the user's day records, newest first, and older ones past that
        // limit are not returned. A query error reaches the caller only as whatever list the
        // callback got.
        AVQuery<AVObject> query = new AVQuery<AVObject>("daystat");
        query.include("user");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.limit(1000);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                result.done_array(list);

            }
        });
    }

    //查询本人正确率
    public static void requestMyAccuracys(final RequestArrayInterface result){
        if (AVUser.getCurrentUser()==null){
            result.done_array(null);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<AVObject>("accuracy");
        query.include("user");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        // Ascending order puts the sections with the lowest accuracy first.
        query.orderByAscending("accuracy");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);

            }
        });
    }

    public static void  saveAccuracy(final float accuracy, final Integer qCount, final String sectionId, final RequestBoolInterface result){

        if (AVUser.getCurrentUser()==null){
            result.done_bool(false);
            return;
        }

        // Matches on both user and section, so each section has its own record; if several exist,
        // only the first match is updated.
        AVQuery<AVObject> query = new AVQuery<AVObject>("accuracy");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.whereEqualTo("section",sectionId);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // A failed lookup saves nothing, so no second record is made for the section.
                if (e != null) {
                    result.done_bool(false);
                    return;
                }
                if (list!=null&&list.size()>0){
                    //如果正确率不相等才需要保存
                    if (list.get(0).getNumber("accuracy").floatValue()!=accuracy){
                        list.get(0).put("accuracy",accuracy);
                        list.get(0).put("qCount",qCount);
                        list.get(0).saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                result.done_bool(e==null);

                            }
                        });
                    }
                    else{
                        result.done_bool(true);

                    }

                }
                else{
                    // There is no record yet for this section, so a new one is made and linked to
                    // the user so later lookups by user and section find it.
                    AVObject accuracy_obj = new AVObject("accuracy");
                    accuracy_obj.put("accuracy",accuracy);
                    accuracy_obj.put("qCount",qCount);
                    accuracy_obj.put("section",sectionId);
                    accuracy_obj.put("user",AVUser.getCurrentUser());
                    accuracy_obj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            result.done_bool(e==null);

                        }
                    });
                }
            }
        });



    }
}
