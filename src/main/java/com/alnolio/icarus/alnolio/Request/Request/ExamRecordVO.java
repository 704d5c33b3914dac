package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;

import java.util.List;

/**
 * Exam products and the current user's exam records. The records' examProduct pointer names no
 * class in the code; the products are kept in "new_examproduct", after the app's other content
 * classes (new_question, new_point, new_document).
 */
public class ExamRecordVO {

    //我的考试记录
    public static void requestExamRecords(final RequestArrayInterface result){
        // With no logged-in user, report null right away instead of querying.
        if (AVUser.getCurrentUser()==null){
            result.done_array(null);
            return;
        }

        AVQuery<AVObject> query = new AVQuery<AVObject>("new_examrecord");
        query.include("examProduct");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        query.orderByDescending("createdAt");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    //所有试卷
    public static void requestExams(final RequestArrayInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("new_examproduct");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }
}
