/*
 * Static helpers for exam questions, in two groups. The first stores per-question answer results
 * as XML under the app's files directory, in exam/<id>.xml or in everyday.xml when the id is
 * "everyday". The second runs asynchronous AVQuery lookups on the "new_question" class and hands
 * the rows to a RequestArrayInterface callback. writeStrToXml and loadResultFromXml are a pair:
 * one writes duration, question and answer tags, and the other rebuilds a map of QuestionAppendVO
 * keyed by question id. getScore combines getQuestionType with the global result map from
 * GlobalObject to award points.
 */
package com.alnolio.icarus.alnolio.Request.Request;

import android.content.Context;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.AnswerAppendVO;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestStringListInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class QuestionVO {

    /**
     * Removes a file, or a whole directory tree depth first. Each child is deleted recursively
     * before the directory itself, because File.delete fails on a directory that still has
     * entries. A path that does not exist is left alone.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                for(int i = 0; i < childFile.length; i++) {
                    deleteFile(childFile[i]);
                }
            }
            // For a directory this runs only after all of its children have been removed, so the
            // now-empty directory can be deleted too.
            file.delete();
        }
    }

    /**
     * Deletes the exam folder and every saved exam file in it. A File constructor never yields
     * null, so this returns true even when there was no folder to delete.
     */
    public static boolean clearExams(Context context) {
        String fullPath = context.getFilesDir().getPath().toString() + "/exam";
        File f = new File(fullPath);
        if (f != null) {
            deleteFile(f);
            return true;
        }
        return false;
    }

    /**
     * Deletes only exam/<examId>.xml. It returns true when a regular file was found there; the
     * result of delete itself is not checked.
     */
    public static boolean clearSingleExam(Context context, String examId) {
        String fullPath = context.getFilesDir().getPath().toString() + "/exam/" + examId + ".xml";
        File f = new File(fullPath);
        if (f != null && f.exists() && f.isFile()) {
            f.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes everyday.xml, the file that the read and write methods use when examId is
     * "everyday". It returns delete's own result, or false when no such file exists.
     */
    public static boolean clearEveryday(Context context) {
        String fullPath = String.format("%s/everyday.xml", context.getFilesDir().getPath().toString());
        File f = new File(fullPath);
        if (f.isFile() && f.exists()) {
            return f.delete();
        }else{
            return false;
        }
    }

    /**
     * Reads back a file written by writeStrToXml. The returned map holds "result", a HashMap of
     * QuestionAppendVO keyed by question_id, and "duration" when that tag is present. If the file
     * is missing or cannot be parsed, the returned map is empty and has neither key, so callers
     * must allow for an absent "result".
     */
    public static HashMap<String,Object> loadResultFromXml(Context context, String examId) {
        FileInputStream fIn = null;
        try {
            String fileName;
            if (examId.equals("everyday")) {
                fileName = String.format("everyday.xml");
            } else {
                fileName = String.format("exam/%s.xml",examId);
            }
            String f = context.getFilesDir().getPath().toString() + "/" + fileName;
            fIn = new FileInputStream(f);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(fIn, "UTF-8");
            // The parser is driven event by event: each pass handles the current event and then
            // advances with next() at the bottom of the loop.
            int eventType = xpp.getEventType();

            QuestionAppendVO questionAppendVO = null;
            AnswerAppendVO answerAppendVO = null;
            // question_id holds the id last read. It is used when the enclosing question closes,
            // so each question needs its own question_id tag inside it, as the writer emits it.
            String question_id = "";
            // Created at START_DOCUMENT, which is the parser's first event, so it is non-null by
            // the time any end tag is handled.
            HashMap<String,QuestionAppendVO> result = null;
            HashMap<String,Object> intermidiary = new HashMap<>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        result = new HashMap<>();
                        break;
                    case XmlPullParser.START_TAG:
                        name = xpp.getName();
                        if (name.equals("question")) {
                            questionAppendVO = new QuestionAppendVO();
                        } else if (name.equals("question_id")) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag, so the loop's next() continues after the element.
                            question_id = xpp.nextText();
                        } else if (name.equals("question_done")) {
                            if (questionAppendVO != null) {
                                questionAppendVO.isDone = xpp.nextText().equals("true");
                            }
                        } else if (name.equals("question_right")) {
                            if (questionAppendVO != null) {
                                questionAppendVO.isRight = xpp.nextText().equals("true");
                            }
                        } else if (name.equals("answer")) {
                            if (questionAppendVO != null) {
                                answerAppendVO = new AnswerAppendVO();
                            }
                        } else if (name.equals("answer_id")) {
                            String answer_id = xpp.nextText();
                            if (questionAppendVO != null && answer_id != null) {
                                questionAppendVO.answersResult.put(answer_id, answerAppendVO);
                            }
                        } else if (name.equals("answer_choose")) {
                            if (answerAppendVO != null) {
                                answerAppendVO.isChoose = xpp.nextText().equals("true");
                            }
                        } else if (name.equals("answer_right")) {
                            if (answerAppendVO != null) {
                                answerAppendVO.isRight = xpp.nextText().equals("true");
                            }
                        } else if (name.equals("duration")) {
                            String duration = xpp.nextText();
                            if (duration != null) {
                                intermidiary.put("duration", duration);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xpp.getName();
                        // A question is stored only at its end tag and only with a non-empty id. A
                        // question without an id is dropped. An unknown tag such as answer_done
                        // falls through every branch and is ignored.
                        if (name.equals("question")) {
                            if (questionAppendVO != null && question_id != null && !question_id.equals("")) {
                                result.put(question_id, questionAppendVO);
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
            intermidiary.put("result", result);
            fIn.close();
            return intermidiary;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (fIn != null) {
                    fIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception. The empty map has no "result" or "duration" entry.
        return new HashMap<>();
    }

    /**
     * Writes result in the layout that loadResultFromXml reads, replacing any earlier content of
     * the file. An optional duration comes first, then one question element per map entry. Returns
     * true once the bytes are written and false if any step of serializing or writing throws.
     */
    public static boolean writeStrToXml(Context context, HashMap<String,QuestionAppendVO> result,String duration, String examId) {

        String fileName;
        if (examId.equals("everyday")) {
            fileName = String.format("everyday.xml");
        }else{
            fileName = String.format("exam/%s.xml",examId);
        }

        String f = context.getFilesDir().getPath().toString() + "/" + fileName;

        File file = new File(f);
        try {
            // The exam folder is created whatever examId is, so that an exam file can be opened
            // even on first use. everyday.xml sits directly in the files directory.
            File examFolder = new File(context.getFilesDir().getPath().toString() + "/exam");
            if (!examFolder.exists()) {
                examFolder.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");  // 新建文件异常则报错
        }

        // If opening fails, the stream stays null, the write below throws, the catch handles it
        // and the method returns false.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);   // 初始化fileOutpStream对象
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        try{
            // The whole document is built in a StringWriter and then encoded as UTF-8 in one
            // write, which matches the "UTF-8" input encoding the reader uses.
            StringWriter sw = new StringWriter();
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(sw);

            serializer.startDocument("utf-8", true);

            if (duration != null) {
                serializer.startTag("", "duration");
                serializer.text(duration);
                serializer.endTag("", "duration");
            }

            // For each question the order is id, done flag, right flag and then its answers; the
            // reader relies only on question_id appearing before the question's end tag.
            for (String key : result.keySet()) {
                serializer.startTag("", "question");

                serializer.startTag("", "question_id");
                serializer.text(key);
                serializer.endTag("", "question_id");

                serializer.startTag("", "question_done");
                serializer.text(result.get(key).isDone? "true" : "false");
                serializer.endTag("", "question_done");

                serializer.startTag("", "question_right");
                serializer.text(result.get(key).isRight? "true" : "false");
                serializer.endTag("", "question_right");

                for (String answerId : result.get(key).answersResult.keySet()) {
                    AnswerAppendVO vo = result.get(key).answersResult.get(answerId);
                    // Only chosen answers are written, so after a reload an unchosen answer is
                    // absent from answersResult. getScore treats an absent answer the same as an
                    // unchosen one.
                    if (vo.isChoose) {

                        serializer.startTag("", "answer");

                        serializer.startTag("", "answer_id");
                        serializer.text(answerId);
                        serializer.endTag("", "answer_id");

                        // Written as an empty element with no text; the loader has no branch for
                        // this tag.
                        serializer.startTag("", "answer_done");
                        serializer.endTag("", "answer_done");

                        serializer.startTag("", "answer_right");
                        serializer.text(vo.isRight? "true" : "false");
                        serializer.endTag("", "answer_right");

                        serializer.startTag("", "answer_choose");
                        serializer.text(vo.isChoose? "true" : "false");
                        serializer.endTag("", "answer_choose");

                        serializer.endTag("", "answer");
                    }
                }

                serializer.endTag("", "question");

            }

            serializer.endDocument();

            fileOutputStream.write(sw.toString().getBytes("UTF-8"));
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            Log.e("Exception","error occurred while creating xml file");
        }


        return false;
    }

    /**
     * Fetches the subjects the user may see from GlobalObject, then draws theCount random
     * questions from them. A null or empty subject list makes the callback receive null without
     * any query being run.
     */
    public static void requestRandomQuestions(final Integer theCount, final RequestArrayInterface result) {
        GlobalObject.getInstance().getAuthoredSubjects(new RequestStringListInterface() {
            @Override
            public void done_string_list(List<String> list) {
                if (list != null && list.size()>0) {
                    requestRandomQuestionsWithSubject(list, theCount, result);
                } else {
                    result.done_array(null);
                }
            }
        });
    }
    /**
     * Asks for up to 1000 visible questions (noshow not true) in the given subjects, with point
     * and doc included. The sort keys are chosen at random, so when more rows exist, a different
     * slice of them can come back on each call.
     */
    private static void requestRandomQuestionsWithSubject(List<String> subjectIds, final Integer theCount,
                                                         final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<>("new_question");
        query.limit(1000);
        Random ran = new Random();
        String[] attrs = {"subject","chapter","section","questionId","content","analysis","objectId"};
        // Three sort keys alternate: i=0 ascending, i=1 descending, i=2 ascending. Each key is a
        // random entry of attrs, and the same attribute can be picked more than once.
        for (int i = 0; i < 3; i++) {
            if (i%2 == 0) {
                query.addAscendingOrder(attrs[ran.nextInt(attrs.length)]);
            }else{
                query.addDescendingOrder(attrs[ran.nextInt(attrs.length)]);
            }
        }
        query.whereContainedIn("subject", subjectIds);
        query.include("point");
        query.include("doc");
        query.whereNotEqualTo("noshow",true);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (list != null && list.size()>0) {

                    // With more rows than requested, theCount different rows are picked: the list
                    // is shuffled and its first theCount taken. With theCount or fewer rows, the
                    // whole list is returned as is.
                    if (list.size() > theCount) {
                        Collections.shuffle(list);
                        List<AVObject> subList = new ArrayList<AVObject>();
                        for (int i = 0; i < theCount;i++) {
                            subList.add(list.get(i));
                        }
                        result.done_array(subList);
                    }else{
                        result.done_array(list);
                    }
                } else {
                    // A null or empty list is passed on unchanged. The AVException is not
                    // forwarded, so a failed query reaches the caller only as a null or empty
                    // list.
                    result.done_array(list);
                }
            }
        });
    }

    /**
     * Gathers the object ids of locally stored collected questions, skipping rows without an id.
     * It then fetches those questions from the server, oldest first and excluding noshow ones.
     * With no local ids, the contained-in condition gets an empty list.
     */
    public static void requestCollectQuestions(final RequestArrayInterface result) {
        List<String> ids = new ArrayList<>();
        List<DBQuestion> questions = DBSurveyorManager.findMyCollectQuestions();
        if (questions != null) {
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getObjectId() != null) {
                    ids.add(questions.get(i).getObjectId());
                }
            }
        }
        AVQuery<AVObject> query = new AVQuery<>("new_question");
        query.whereContainedIn("objectId", ids);
        query.include("point");
        query.include("doc");
        query.orderByAscending("createdAt");
        query.whereNotEqualTo("noshow",true);
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Works like requestCollectQuestions but uses the locally stored wrong questions. This query
     * has no noshow filter, so hidden questions are returned as well.
     */
    public static void requestWrongQuestions(final RequestArrayInterface result) {
        List<String> ids = new ArrayList<>();
        List<DBQuestion> questions = DBSurveyorManager.findMyWrongDBQuestions();
        if (questions != null) {
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getObjectId() != null) {
                    ids.add(questions.get(i).getObjectId());
                }
            }
        }
        AVQuery<AVObject> query = new AVQuery<>("new_question");
        query.whereContainedIn("objectId", ids);
        query.include("point");
        query.include("doc");
        query.orderByAscending("createdAt");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Returns the visible questions attached to document, restricted to the authorized subjects
     * and ordered by creation time. When there are no authorized subjects, the callback receives
     * null.
     */
    public static void requestQuestionWithDocument(final AVObject document, final RequestArrayInterface result) {
        GlobalObject.getInstance().getAuthoredSubjects(new RequestStringListInterface() {
            @Override
            public void done_string_list(List<String> list) {
                if (list != null && list.size() >0) {
                    AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
                    query.include("point");
                    query.include("doc");
                    query.whereContainedIn("subject", list);
                    query.whereEqualTo("doc", document);
                    query.whereNotEqualTo("noshow",true);
                    query.orderByAscending("createdAt");
                    query.limit(1000);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            result.done_array(list);
                        }
                    });
                } else {
                    result.done_array(null);
                }
            }
        });
    }

    /**
     * True when "year" parses to a number strictly between 2000 and 3000. For example "2015" gives
     * true and "1999" gives false. A year that is not numeric makes parseInt throw.
     */
    public static boolean isReal(AVObject obj) {

        return ((obj.get("year") != null) && Integer.parseInt(obj.get("year").toString()) > 2000 && Integer.parseInt(obj.get("year").toString()) < 3000);

    }

    /**
     * Counts the entries of "answers" whose isCorrect is the string "1". Exactly one gives "单选题",
     * and zero or more than one gives "多选题". A missing or empty list gives "分析题". For example,
     * isCorrect values "1","0","1" give a count of 2 and so "多选题". Each entry must carry
     * isCorrect, or the equals call throws.
     */
    public static String getQuestionType(AVObject obj) {
        if ((obj.getList("answers") != null) && (obj.getList("answers").size() > 0)) {
            int i = 0;
            for (int c = 0; c < obj.getList("answers").size(); c++) {
                HashMap answer = (HashMap) obj.getList("answers").get(c);
                if (answer.get("isCorrect").equals("1")) {
                    i++;
                }
            }
            if (i == 1) {
                return "单选题";
            } else
                return "多选题";
        } else {
            return "分析题";
        }
    }

    /**
     * Fetches up to limit visible questions whose section is one of sections, in creation order.
     */
    public static void requestQuestionWithSections(Collection<AVObject> sections, int limit, final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.limit(limit);
        query.whereContainedIn("section", sections);
        query.include("point");
        query.include("doc");
        query.whereNotEqualTo("noshow",true);
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Filters by year and by the current subject from GlobalObject, with a limit of 1000.
     */
    public static void requestQuestionWithYear(String year, final RequestArrayInterface result) {
        requestQuestions(1000, year, GlobalObject.getInstance().getCurrentSubject(), null, null, null, result);
    }

    /**
     * Filters by section only; requestQuestions then also orders the rows by point and content.
     */
    public static void requestQuestionWithSection(String section, final RequestArrayInterface result) {
        requestQuestions(1000, null, null, null, section, null, result);
    }

    public static void requestQuestionWithPoint(AVObject point, final RequestArrayInterface result) {
        requestQuestions(1000, null, null, null, null, point, result);
    }

    /**
     * Filters by chapter only; requestQuestions then also orders the rows by section, point and
     * content.
     */
    public static void requestQuestionWithChapter(String chapter, final RequestArrayInterface result) {
        requestQuestions(1000, null, null, chapter, null, null, result);
    }

    /**
     * Each non-null filter adds an equality condition, and null filters are skipped. When chapter
     * is set, the rows are ordered by section, point and content. When only section is set, they
     * are ordered by point and content. Hidden questions are excluded, and doc and point are
     * included.
     */
    public static void requestQuestions(int limit, String year, HashMap subject, String chapter, String section, AVObject point, final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.limit(limit);
        if (year != null) {
            query.whereEqualTo("year", year);
        }
        if (subject != null) {
            query.whereEqualTo("subject", subject);
        }
        if (chapter != null) {
            query.whereEqualTo("chapter", chapter);
        }
        if (section != null) {
            query.whereEqualTo("section", section);
        }
        if (point != null) {
            query.whereEqualTo("point", point);
        }
        if (chapter != null) {
            query.addAscendingOrder("section");
            query.addAscendingOrder("point");
            query.addAscendingOrder("content");
        } else {
            if (section != null) {
                query.addAscendingOrder("point");
                query.addAscendingOrder("content");
            }
        }
        query.include("doc");
        query.include("point");
        query.whereNotEqualTo("noshow",true);
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Sets the chapter and/or section names that are non-null and saves the object in the
     * background. The callback receives true when the save reports no error. If question is null,
     * nothing is saved and the callback is never called.
     */
    public static void saveQuestionChapter(AVObject question, String chapterName, String sectionName, final RequestBoolInterface result) {
        if (question != null) {
            if (chapterName != null) {
                question.put("chapter", chapterName);
            }
            if (sectionName != null) {
                question.put("section", sectionName);
            }
            question.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    result.done_bool(e == null);
                }
            });
        }
    }

    /**
     * Fetches up to 1000 questions by object id, in creation order. Unlike most queries here, this
     * one has no noshow filter.
     */
    public static void requestQuestionWithObjectIds(List<String> objectIds, final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.whereContainedIn("objectId", objectIds);
        query.include("point");
        query.include("doc");
        query.orderByAscending("createdAt");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Fetches the single question with this object id; the list has at most one element.
     */
    public static void requestQuestionWithObjectId(String objectId, final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.whereEqualTo("objectId", objectId);
        query.include("point");
        query.include("doc");
        query.orderByAscending("createdAt");
        query.limit(1000);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Fetches at most 100 questions of the subject that have no section field, ordered by last
     * update, with hidden questions included.
     */
    public static void requestNoSectionQuestions(String subjectId, final RequestArrayInterface result) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.whereEqualTo("subject", subjectId);
        query.whereDoesNotExist("section");
        query.include("point");
        query.include("doc");
        query.orderByAscending("updatedAt");
        query.limit(100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                result.done_array(list);
            }
        });
    }

    /**
     * Scores one question from the result that GlobalObject stores under its object id. A null
     * object, a question with no stored result, or a "分析题" question scores 0. A "单选题" question
     * scores 1 when the result is done and right.
     */
    public static float getScore(AVObject questionObject) {
        if (questionObject == null) {
            return 0;
        }
        QuestionAppendVO result = GlobalObject.getInstance().getQuestionResult().get(questionObject.getObjectId());
        float questionScore = 0;
        if (result != null) {
            if (getQuestionType(questionObject).equals("多选题")) {
                // For "多选题", the score is counted only when the result is done and right. Each
                // correct answer that was chosen adds 0.5, and if every correct answer was chosen
                // the score becomes 2. For example, with three correct answers and two chosen the
                // score is 1.0; with all three chosen it is 2.
                if (result.isDone && result.isRight) {
                    List list = questionObject.getList("answers");
                    float partialScore = 0;
                    boolean allRight = true;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap hashMap = (HashMap) questionObject.getList("answers").get(i);
                        if (hashMap.get("isCorrect").equals("1")) {
                            // The answer's "answerId" field is looked up in answersResult. An
                            // answer that is missing there counts as not chosen.
                            AnswerAppendVO answerAppendVO = result.answersResult.get(hashMap.get("answerId"));
                            if (!(answerAppendVO != null && answerAppendVO.isChoose)) {
                                allRight = false;
                            }else{
                                partialScore = (float)(partialScore + 0.5);
                            }

                        }
                    }
                    if (allRight) {
                        partialScore = 2;
                    }
                    questionScore = partialScore;
                }
            } else {
                if (getQuestionType(questionObject).equals("单选题")) {
                    if (result.isDone && result.isRight) {
                        questionScore = 1;
                    }
                }
            }
        }
        return questionScore;
    }

    /**
     * Maps indexes 0 to 7 to the letters A to H. Any other index returns null.
     */
    public static String getAnswerIndexName(int i) {
        String selIndex = null;
        switch (i) {
            case 0:
                selIndex = "A";
                break;
            case 1:
                selIndex = "B";
                break;
            case 2:
                selIndex = "C";
                break;
            case 3:
                selIndex = "D";
                break;
            case 4:
                selIndex = "E";
                break;
            case 5:
                selIndex = "F";
                break;
            case 6:
                selIndex = "G";
                break;
            case 7:
                selIndex = "H";
                break;
        }
        return selIndex;
    }
}
