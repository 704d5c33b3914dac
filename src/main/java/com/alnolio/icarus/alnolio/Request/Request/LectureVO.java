/*
 * Fetches and tags "lecture" records in LeanCloud: all of them, those in one chapter, or a save
 * that sets a lecture's subject, chapter and section together.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.util.List;

public class LectureVO {

    //查询所有课程
    public static void requestAllLectures(final RequestArrayInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("lecture");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void requestLecturesWithChapter(final String chapter, final RequestArrayInterface result){
        if (chapter==null){
            result.done_array(null);
            return;
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>("lecture");
        query.limit(1000);
        // Unlike documents, lectures have one chapter field, so only an exact match on "chapter"
        // is found.
        query.whereEqualTo("chapter",chapter);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    public static void saveLecture(AVObject lecture, String subject, String chapter, String section, final RequestBoolInterface result){
        // All three fields are put on every call, with no null checks. DocumentVO.saveDocument
        // differs: it skips null values and keeps a second slot.
        lecture.put("subject",subject);
        lecture.put("chapter",chapter);
        lecture.put("section",section);
        // result receives true only when the save finishes without error.
        lecture.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                result.done_bool(e==null);
            }
        });
    }

}
