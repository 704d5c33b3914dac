/*
 * Queries and tags "new_document" records in LeanCloud by section and chapter. Each document has
 * two slots per grouping, a primary field and a "2" field. saveDocument fills these slots, and the
 * two lookups search both with an OR query, so one document can appear under two sections or two
 * chapters.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.util.Arrays;
import java.util.List;

public class DocumentVO {


    public static void requestAllDoc(final RequestArrayInterface result){

        AVQuery<AVObject> query = new AVQuery<AVObject>("new_document");
        query.limit(1000);
        query.orderByAscending("important");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }
    //根据页码查询该页的所有文档
    public static void requestDocumentWithSection(final String section, final RequestArrayInterface result){
        if (section==null){
            result.done_array(null);
            return;
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_document");
        query.whereEqualTo("section",section);
        AVQuery<AVObject> query2= new AVQuery<AVObject>("new_document");
        query2.whereEqualTo("section2",section);
        //复合查询，分属于两个页码的文档均可以找到
        AVQuery<AVObject> query3 = AVQuery.or(Arrays.asList(query,query2));
        // The limit is set on the combined query, which caps the merged result at 1000.
        query3.limit(1000);
        query3.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });


    }
    //根据章节查询该章节的所有文档
    public static void requestDocsWithChapter(final String chapter,final RequestArrayInterface result){
        // The chapter lookup mirrors the section lookup, matching either chapter or chapter2.
        if (chapter==null){
            result.done_array(null);
            return;
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_document");
        query.whereEqualTo("chapter",chapter);
        AVQuery<AVObject> query2= new AVQuery<AVObject>("new_document");
        query2.whereEqualTo("chapter2",chapter);
        //复合查询，分属于两个章节的文档均可以找到
        AVQuery<AVObject> query3 = AVQuery.or(Arrays.asList(query,query2));
        query3.limit(1000);
        query3.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

   //存储某文档的页码和其所属章节
    public static void saveDocument(AVObject doc, final String chapter, final String section, final RequestBoolInterface result) {

        // A null section or chapter leaves those fields untouched. Only two slots exist: a doc
        // with section "A" saved with "B" gets section2 "B", and saving again with "C" replaces
        // section2 with "C", so "B" is dropped. Saving "A" again onto section "A" also writes "A"
        // into section2.
        if(section!=null) {
            //检查section属性是否存在，若存在则存于section2，章节也如此
            if (doc.getString("section") != null) {

                doc.put("section2", section);

            } else {
                doc.put("section", section);
            }
        }
        if (chapter!=null) {
            if (doc.getString("chapter") != null) {

                doc.put("chapter2", chapter);

            } else {
                doc.put("chapter", chapter);
            }
        }
        // The changes made above exist only on the local object until this save succeeds; result
        // gets false on any save error.
        doc.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                result.done_bool(e==null);
            }
        });
    }


}
