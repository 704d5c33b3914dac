/*
 * Reads and adds "user_jf" records for the current user in LeanCloud: the check-in list, the full
 * list, a running total, and a once-per-day record creation. Most methods use the SDK's background
 * queries with callbacks. requestMyAllJF instead pages through the records with blocking finds on
 * its own thread and posts the sum back, so its callback runs on the main looper. updateCheckIn
 * takes the new record's jCount from the GlobalObject appConfig entry for that jfType.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

public class JFVO {




    //查询我的签到情况
    public static void requestMyCheckIn(final RequestArrayInterface result){
        if (AVUser.getCurrentUser()==null){
            result.done_array(null);
            return;
        }

        // Filtering on jfType "jf_checkin" separates check-ins from the other user_jf records,
        // which requestMyJFList returns all together.
        AVQuery<AVObject> query = new AVQuery<AVObject>("user_jf");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.limit(1000);
        query.whereEqualTo("jfType","jf_checkin");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                result.done_array(list);

            }
        });
    }

    //我的经验值list
    public static void requestMyJFList(final RequestArrayInterface result){
        if (AVUser.getCurrentUser()==null){
            result.done_array(null);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<AVObject>("user_jf");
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

    //查询我的经验值总值
    public static void requestMyAllJF(final RequestIntInterface result){

        if (AVUser.getCurrentUser()==null){
            result.done_int(0);
            return;
        }

        // The Handler is created on the calling thread but bound to the main looper, so the
        // summing and the callback below run on the main thread whichever thread started the
        // request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        //子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVQuery<AVObject> query = new AVQuery<AVObject>("user_jf");
                query.whereEqualTo("user",AVUser.getCurrentUser());
                query.orderByDescending("createdAt");
                Boolean has = false;
                Integer skip =0;
                List<AVObject> newlist = new ArrayList<>();
                //分页拉取全部记录，出错时停止
                while (!has){
                    query.limit(1000);
                    query.skip(skip);
                    try {
                        // find() blocks until the server answers, which is why this loop runs on a
                        // new thread rather than on the caller's.
                        List<AVObject> list = query.find();
                        if (list!=null&&list.size()>0){
                            newlist.addAll(list);
                            skip = newlist.size();
                            if (list.size()<1000){
                                has = true;
                            }
                        }
                        else{
                            has = true;
                        }

                    } catch (AVException e) {
                        // A failed page ends the paging and reports 0, as with no records.
                        newlist.clear();
                        has = true;
                    }
                }


                // Summing starts only after every page has been loaded or one has failed.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newlist!=null&&newlist.size()>0) {
                            Integer count = 0;
                            for (int i = 0; i < newlist.size(); i++) {
                                AVObject item = newlist.get(i);
                                // Records marked "minus" subtract their jCount and all others add
                                // it: plus 5, plus 10 and minus 3 give 12.
                                if (item != null && item.getString("plusOrminus").equals("minus")) {
                                    count = count - item.getInt("jCount");
                                } else {
                                    count = count + item.getInt("jCount");
                                }
                            }
                            result.done_int(count);
                        }
                        else{
                            result.done_int(0);
                        }
                    }
                });
            }
        }).start();







    }

    //更新签到
    public static void updateCheckIn(final String jfType, final RequestBoolInterface result){
        // The day key is the current date as yyyy-MM-dd, stored in dateStr so the lookup below can
        // find a record already made today.
        final String todayStr = MyDateUtils.getDateStr(MyDateUtils.getNowDate(),"yyyy-MM-dd");
        AVQuery<AVObject> query = new AVQuery<AVObject>("user_jf");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.whereEqualTo("jfType",jfType);
        query.whereEqualTo("dateStr",todayStr);
        query.limit(1000);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e!=null) {
                    result.done_bool(false);
                }
                else{
                    // A new record is made only when none exists for this user, jfType and day.
                    // False therefore covers both a failed lookup and a record that already exists
                    // for today.
                    if (list==null||list.size()<=0){
                        AVObject jf_object = new AVObject("user_jf");
                        jf_object.put("dateStr",todayStr);
                        jf_object.put("user",AVUser.getCurrentUser());
                        jf_object.put("jfType",jfType);
                        // jCount comes from the app config entry keyed by jfType. The record is
                        // always marked "plus", so requestMyAllJF adds it to the total.
                        jf_object.put("jCount", GlobalObject.getInstance().appConfig.get(jfType));
                        jf_object.put("plusOrminus","plus");
                        jf_object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                result.done_bool(e==null);
                            }
                        });
                    }
                    else{
                        result.done_bool(false);
                    }
                }
            }
        });
    }


}
