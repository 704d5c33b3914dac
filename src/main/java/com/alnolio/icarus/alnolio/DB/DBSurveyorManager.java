/*
 * Keeps each logged-in user's local study data in the xUtils SQLite database "surveyor.db":
 * followed points, collected and answered questions with their chosen answers, daily stat counts
 * and lecture progress. Most public methods first call findUserAndAddUser, which reads the current
 * AVUser and makes sure a DBUser row exists for it. When no user is logged in, those methods
 * return early with null, an empty list, 0 or nothing. Every method opens the database through
 * x.getDb(daoConfig) and catches every Throwable, so database errors show up only as empty or null
 * results. Stored answers are tied to questions by an ownId made of the question objectId followed
 * by the username, and two methods move question results between these rows and the in-memory map
 * held by GlobalObject.
 */
package com.alnolio.icarus.alnolio.DB;

import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Model.AnswerAppendVO;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xutils.DbManager;
import org.xutils.db.table.DbModel;
import org.xutils.x;

public class DBSurveyorManager {

    /**
     * Every method gets its DbManager from this one configuration. The upgrade listener is empty,
     * so raising the version number runs no migration here.
     */
    public static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("surveyor.db")
            .setDbVersion(1)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                // Runs each time the database is opened, so write-ahead logging is switched on for
                // every connection made from this config.
                @Override
            public void onDbOpened(DbManager db) {
                // 开启WAL
                db.getDatabase().enableWriteAheadLogging();
            }
        })
        .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            }
        });

    /**
     * Inserts or updates the follow record for objectId under the current user. An existing record
     * only has its followType replaced. A new one is also stamped with the username so the
     * per-user queries below can find it.
     */
    public static void addFollow(String objectId, String followType) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            // findPoint filters on the AVUser username, which is the same value as user.username
            // because findUserAndAddUser looked the user up by that name.
            DBPoint point = DBSurveyorManager.findPoint(objectId);
            if(point == null){
                point = new DBPoint();
                point.setUsername(user.username);
                point.setObjectId(objectId);
                point.setFollowType(followType);
            }
            else{
                point.setFollowType(followType);
            }
            db.saveOrUpdate(point);
        } catch (Throwable throwable) {

        }
    }

    /**
     * Deletes the current user's point for objectId. When there is no such row, nothing is
     * written.
     */
    public static void removeFollow(String objectId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            DBPoint point = DBSurveyorManager.findPoint(objectId);
            if (point != null) {
                db.delete(point);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Deletes every DBPoint of the current user. The size check skips the delete call when the
     * user has no follows.
     */
    public static void clearFollows() {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            List<DBPoint> points = db.selector(DBPoint.class).where("username", "=", AVUser.getCurrentUser().getUsername()).findAll();
            if (points != null && points.size() > 0) {
                db.delete(points);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Returns null when nobody is logged in, but an empty list when the query throws. Callers have
     * to handle both results.
     */
    public static List<DBPoint> findMyFollowWithType(String followType){
        List<DBPoint> result = new ArrayList<DBPoint>();
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            result = db.selector(DBPoint.class).where("username", "=", user.username).and("followType", "=", followType).findAll();
            return result;
        } catch (Throwable throwable) {
            return result;
        }
    }

    /**
     * Groups the user's points by followType, and each DbModel row carries followType and a count
     * column. For example, three points of type "a" and one of type "b" give two rows: (a, 3) and
     * (b, 1).
     */
    public static List<DbModel> findMyFollowGroupBy() {
        List<DbModel> result = new ArrayList<DbModel>();
        DBUser user = findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            result =  db.selector(DBPoint.class)
                    .where("username", "=", user.username)
                    .groupBy("followType")
                    .select("followType", "count(followType) as count")
                    .findAll();
            return result;
        } catch (Throwable throwable) {
            return result;
        }

    }

    /**
     * Returns every point stored for the current user, whatever its followType. As above, the
     * result is null without a login and an empty list on error.
     */
    public static List<DBPoint> findMyFollow() {
        List<DBPoint> result = new ArrayList<DBPoint>();
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            result = db.selector(DBPoint.class).and("username", "=", user.username).findAll();
            return result;
        } catch (Throwable throwable) {
            return result;
        }
    }

    /**
     * Does not call findUserAndAddUser. With no logged-in user, getCurrentUser() is null, and the
     * resulting exception is caught, so the method returns null.
     */
    public static DBPoint findPoint(String objectId) {
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBPoint.class).where("username", "=", AVUser.getCurrentUser().getUsername())
                    .and("objectId", "=", objectId).findFirst();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Sets the collect flag on the user's DBQuestion row, creating the row if needed. The same row
     * also holds the done, right and counter fields used by the wrong-question methods, and
     * collecting leaves those untouched.
     */
    public static void addCollectQuestion(String objectId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            DBQuestion question = DBSurveyorManager.findQuestion(objectId);
            if (question == null) {
                question = new DBQuestion();
                question.setUsername(user.username);
                question.setObjectId(objectId);
                question.setCollect(true);
            } else {
                question.setCollect(true);
            }
            db.saveOrUpdate(question);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Only clears the flag and keeps the row, because that row still carries the question's answer
     * history and counters.
     */
    public static void removeCollectQuestion(String objectId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            DBQuestion question = DBSurveyorManager.findQuestion(objectId);
            if (question != null) {
                question.setCollect(false);
                db.saveOrUpdate(question);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Unflags every collected question of the user in one saveOrUpdate over the list. No rows are
     * deleted.
     */
    public static void clearCollectQuestions() {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            List<DBQuestion> questions = db.selector(DBQuestion.class).where("username", "=", AVUser.getCurrentUser().getUsername()).
                    and("isCollect", "=", true).findAll();
            if (questions != null && questions.size() > 0) {
                for (int i = 0; i < questions.size(); i++) {
                    questions.get(i).setCollect(false);
                }
                db.saveOrUpdate(questions);
            }
        } catch (Throwable throwable) {
        }
        return;
    }

    /**
     * Returns null without a login and an empty list if the query throws.
     */
    public static List<DBQuestion> findMyCollectQuestions() {
        List<DBQuestion> result = new ArrayList<DBQuestion>();
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBQuestion.class).
                    where("isCollect", "=", true).and("username", "=", user.username).findAll();
        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * Sets isDone to false on every done question with wrongCount above 0. wrongCount itself is
     * kept, so these questions drop out of the wrong-question queries (which require isDone true)
     * while their counts stay for later attempts.
     */
    public static void clearMyWrongQuestions() {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            List<DBQuestion> questions = db.selector(DBQuestion.class)
                    .where("wrongCount", ">", 0).and("isDone", "=", true)
                    .and("username", "=", user.username)
                    .orderBy("wrongCount", true).findAll();
            if (questions != null && questions.size() > 0) {
                for (int i = 0; i < questions.size(); i++) {
                    questions.get(i).setDone(false);
                }
                db.saveOrUpdate(questions);
            }
        } catch (Throwable throwable) {
        }
        return;
    }

    /**
     * Treats wrongCount as a bucket: 1 and 2 match exactly, and 3 means three or more. For
     * example, a question answered wrongly 5 times appears only under 3. A value of 0 or any value
     * above 3 returns the empty list. A null argument fails on unboxing inside the try and also
     * yields the empty list.
     */
    public static List<DBQuestion> findMyWrongDBQuestionsByCount(Integer wrongCount) {
        List<DBQuestion> result = new ArrayList<DBQuestion>();
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return result;
        try {
            DbManager db = x.getDb(daoConfig);
            List<DBQuestion> questions = null;
            if(wrongCount == 0){
                return result;
            }
            else if(wrongCount == 1){
                questions = db.selector(DBQuestion.class)
                        .where("wrongCount", "=", wrongCount).and("isDone", "=", true)
                        .and("username", "=", user.username)
                        .orderBy("wrongCount", true).findAll();
                return questions;
            }
            else if(wrongCount == 2){
                questions = db.selector(DBQuestion.class)
                        .where("wrongCount", "=", wrongCount).and("isDone", "=", true)
                        .and("username", "=", user.username)
                        .orderBy("wrongCount", true).findAll();
                return questions;
            }
            else if(wrongCount == 3){
                questions = db.selector(DBQuestion.class)
                        .where("wrongCount", ">=", wrongCount).and("isDone", "=", true)
                        .and("username", "=", user.username)
                        .orderBy("wrongCount", true).findAll();
                return questions;
            }

        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * Returns all done questions answered wrongly at least once, capped by subList(0, 999). For
     * example, 1001 matches give 999 rows, while exactly 1000 matches are returned in full because
     * the cap applies only above 1000.
     */
    public static List<DBQuestion> findMyWrongDBQuestions() {
        List<DBQuestion> result = new ArrayList<DBQuestion>();
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return result;
        try {
            DbManager db = x.getDb(daoConfig);
            List<DBQuestion> questions = db.selector(DBQuestion.class)
                    .where("wrongCount", ">", 0).and("isDone", "=", true)
                    .and("username", "=", user.username)
                    .orderBy("wrongCount", true).findAll();
            if (questions != null && questions.size() > 1000) {
                result = questions.subList(0, 999);
            } else {
                result = questions;
            }

        } catch (Throwable throwable) {
        }
        return result;
    }

    /**
     * Keeps one stat row per user, date and platform. A new row takes dCount and load as given. An
     * existing row changes only while its load flag is false: the count is added and load is
     * overwritten. For example, a row at 5 with a call adding 3 becomes 8. After saveDayStatLoaded
     * sets load to true, a later call adding 2 leaves the row at 8.
     */
    public static void addStatToDB(String dateStr, Integer dCount, String platform, boolean load) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            DBDayStat dbDayStat = DBSurveyorManager.findDBDayStat(dateStr,platform);
            if(dbDayStat == null) {
                dbDayStat = new DBDayStat();
                dbDayStat.dCount = dCount;
                dbDayStat.load = load;
                dbDayStat.dateStr = dateStr;
                dbDayStat.username = user.username;
                dbDayStat.platform = platform;
            }
            else{
                if(!dbDayStat.load){
                    dbDayStat.load = load;
                    dbDayStat.dCount += dCount;
                }
            }
            db.saveOrUpdate(dbDayStat);
        } catch (Throwable throwable) {

        }

    }

    /**
     * Looks up the single stat row for the current user, date and platform. It returns null when
     * there is no login, no match or a failure.
     */
    public static DBDayStat findDBDayStat(String dateStr, String platform) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBDayStat.class)
                    .where("username", "=", user.username)
                    .and("dateStr", "=", dateStr)
                    .and("platform", "=", platform)
                    .findFirst();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Uses only the username, dateStr and platform of the argument to reload the stored row, then
     * sets load to true. Any other field changed on the passed object is not saved. This method
     * skips the login check.
     */
    public static void saveDayStatLoaded(DBDayStat dbDayStat) {
        try {
            DbManager db = x.getDb(daoConfig);
            DBDayStat result = db.selector(DBDayStat.class)
                    .where("username", "=", dbDayStat.username)
                    .and("dateStr", "=", dbDayStat.dateStr)
                    .and("platform", "=", dbDayStat.platform)
                    .findFirst();
            if(result!=null){
                result.load = true;
                db.saveOrUpdate(result);
            }
        } catch (Throwable throwable) {

        }
    }

    /**
     * Lists the user's stat rows still marked not loaded, restricted to the "android" platform. It
     * returns null without a login or on error.
     */
    public static List<DBDayStat> findNotUploadStats() {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBDayStat.class)
                    .where("username", "=", user.username)
                    .and("load", "=", false)
                    .and("platform", "=", "android")
                    .findAll();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Sums dCount over every not-loaded row of the user on any platform, unlike
     * findNotUploadStats, which keeps only android rows. For example, unloaded rows of 4 and 6
     * give 10. It returns 0 without a login, without rows, or on error.
     */
    public static int findMyCount() {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return 0;
        try {


            DbManager db = x.getDb(daoConfig);
            List<DBDayStat> result = db.selector(DBDayStat.class)
                    .where("username", "=", user.username)
                    .and("load", "=", false)
                    .findAll();
            int count = 0;
            if (result != null && result.size() > 0) {
                count = 0;
                for (int i = 0; i < result.size(); i++) {
                    count += result.get(i).dCount;
                }
            }
            return count;
        } catch (Throwable throwable) {
            return 0;
        }
    }

    /**
     * Copies a stored, done question back into GlobalObject's questionResult map. It reuses the
     * existing map entry or creates one, sets isDone and isRight, and marks isSave true. It then
     * merges each stored answer whose isChoose is set into answersResult, keyed by answerId. It
     * returns early when the row is missing, not done, or has no objectId.
     */
    public static void transDBQuesitonToAppendVO(String questionObjectId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
                DBQuestion dbQuestion = DBSurveyorManager.findQuestion(questionObjectId);
                if (dbQuestion == null || !dbQuestion.isDone() || dbQuestion.getObjectId() == null)
                    return;

                // Reading the existing entry first means in-memory answer entries that are not
                // stored here survive the merge.
                QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(dbQuestion.getObjectId());
                if(questionAppendVO == null){
                    questionAppendVO = new QuestionAppendVO();
                }
                questionAppendVO.isDone = dbQuestion.isDone();
                questionAppendVO.isRight = dbQuestion.isRight();
                questionAppendVO.isSave = true;
                GlobalObject.getInstance().getQuestionResult().put(dbQuestion.getObjectId(), questionAppendVO);

                // findAnswers builds the same questionObjectId-plus-username ownId that
                // addDoneQuestionToDB writes, so this reads back exactly the answers saved for
                // this user.
                List<DBAnswer> dbAnswers = DBSurveyorManager.findAnswers(dbQuestion.getObjectId(),user.username);
                if(dbAnswers != null){
                    for(int i=0;i<dbAnswers.size();i++){
                        // Only chosen answers are copied. Stored rows whose isChoose was reset
                        // leave any existing map entry for that answer unchanged.
                        if(dbAnswers.get(i).isChoose){
                            AnswerAppendVO ans = questionAppendVO.answersResult.get(dbAnswers.get(i).getAnswerId());
                            if(ans == null){
                                ans = new AnswerAppendVO();
                            }
                            ans.isChoose = dbAnswers.get(i).isChoose;
                            ans.isRight = dbAnswers.get(i).isRight;
                            questionAppendVO.answersResult.put(dbAnswers.get(i).getAnswerId(), ans);
                        }
                    }
                }

        } catch (Throwable throwable) {
        }
    }

    /**
     * Resets the listed questions so they count as not done, and marks their stored answers as not
     * chosen. Answers are processed only when at least one listed question was found done for this
     * user. A null list throws inside the try, so nothing is changed.
     */
    public static void removeQuestionListFromDB(List<String> questionObjectIds) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            // Builds one ownId per question in the same format as addDoneQuestionToDB. For
            // example, question "q1" and user "u1" give "q1u1".
            List<String> ownIds = new ArrayList<>();
            for(int i=0;i<questionObjectIds.size();i++){
                ownIds.add(String.format("%s%s", questionObjectIds.get(i), user.getUsername()));
            }
            List<DBQuestion> questions = db.selector(DBQuestion.class)
                    .where("username", "=", AVUser.getCurrentUser().getUsername())
                    .and("isDone", "=", true)
                    .and("objectId", "in", questionObjectIds)
                    .findAll();
            if(questions != null && questions.size() > 0){
                for(int i=0;i<questions.size();i++){
                    questions.get(i).setDone(false);
                }
                db.saveOrUpdate(questions);
                // Answers are selected by ownId for every listed id, not only for the questions
                // matched by the query above.
                List<DBAnswer> answers = db.selector(DBAnswer.class)
                        .where("ownId", "in", ownIds).findAll();
                if(answers != null && answers.size() > 0){

                    for(int i=0;i<answers.size();i++) {
                        answers.get(i).setChoose(false);
                    }
                    db.saveOrUpdate(answers);
                }
            }
        } catch (Throwable throwable) {
        }
        return;
    }

    /**
     * Saves the in-memory result of one question. Nothing is written unless GlobalObject already
     * holds an entry for questionObjectId. Each call adds one to rightCount or wrongCount, so
     * saving the same attempt twice counts it twice. For example, a question at wrongCount 2 saved
     * as wrong becomes 3 and moves into bucket 3 of findMyWrongDBQuestionsByCount.
     */
    public static void addDoneQuestionToDB(String questionObjectId){
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(questionObjectId);
            if(questionAppendVO == null)
                return;
            DBQuestion dbQuestion = DBSurveyorManager.findQuestion(questionObjectId);
            if(dbQuestion == null){
                dbQuestion = new DBQuestion();
                dbQuestion.setUsername(user.username);
                dbQuestion.setObjectId(questionObjectId);
            }
            dbQuestion.setDone(questionAppendVO.isDone);
            dbQuestion.setRight(questionAppendVO.isRight);
            if(questionAppendVO.isRight){
                dbQuestion.setRightCount(dbQuestion.getRightCount()+1);
            }
            else{
                dbQuestion.setWrongCount(dbQuestion.getWrongCount()+1);
            }
            db.saveOrUpdate(dbQuestion);

            // Only answers chosen in memory are written. A stored answer that is not chosen now
            // keeps whatever isChoose value it already had, unless removeQuestionListFromDB
            // cleared it.
            Set<String> keys = questionAppendVO.answersResult.keySet();
            for(String key : keys) {
                AnswerAppendVO ans = questionAppendVO.answersResult.get(key);
                if(ans.isChoose) {
                    DBAnswer dbAnswer = DBSurveyorManager.findAnswer(key, questionObjectId, user.username);
                    if(dbAnswer == null){
                        // A new row gets the same ownId format used by findAnswers and findAnswer.
                        // Its isChoose and isRight defaults are overwritten just below, like those
                        // of an existing row.
                        dbAnswer = new DBAnswer();
                        dbAnswer.answerId = key;
                        dbAnswer.questionObjectId = questionObjectId;
                        dbAnswer.ownId = String.format("%s%s", dbAnswer.questionObjectId, user.username);
                        dbAnswer.isChoose = true;
                        dbAnswer.isRight = false;
                    }
                    dbAnswer.isChoose = true;
                    dbAnswer.isRight = ans.isRight;
                    db.saveOrUpdate(dbAnswer);
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Does not check the login; the caller passes the username. It returns null if the query
     * throws.
     */
    private static List<DBAnswer> findAnswers(String questionObjectId, String username) {
        try {
            DbManager db = x.getDb(daoConfig);
            String ownId = String.format("%s%s", questionObjectId, username);
            return db.selector(DBAnswer.class).where("ownId", "=", ownId).findAll();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Matches a single answer by answerId together with the question-and-user ownId, because
     * answerId alone may repeat across users.
     */
    private static DBAnswer findAnswer(String answerId, String questionObjectId, String username) {
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBAnswer.class)
                    .where("answerId", "=", answerId)
                    .and("ownId", "=", String.format("%s%s", questionObjectId, username))
                    .findFirst();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Like findPoint, it has no login guard. A missing AVUser throws inside the try, and the
     * method returns null.
     */
    public static DBQuestion findQuestion(String questionObjectId) {
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBQuestion.class)
                    .where("username", "=",AVUser.getCurrentUser().getUsername())
                    .and("objectId", "=", questionObjectId)
                    .findFirst();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Inserts or updates the user's progress for one lecture. seek and finished are overwritten on
     * every call, so the latest position replaces the earlier one.
     */
    public static void addLectureToDB(String lectureId, Integer seek, boolean finished) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return;
        try {
            DbManager db = x.getDb(daoConfig);
            DBLecture dbLecture = DBSurveyorManager.findLectureWithId(lectureId);
            if(dbLecture == null){
                dbLecture = new DBLecture();
                dbLecture.setUsername(user.username);
                dbLecture.setObjectId(lectureId);
            }
            dbLecture.setFinished(finished);
            dbLecture.setSeek(seek);
            db.saveOrUpdate(dbLecture);
        } catch (Throwable throwable) {

        }
    }

    /**
     * Returns every lecture row stored for the current user. It returns null without a login or on
     * error.
     */
    public static List<DBLecture> findMyLectures(String lectureId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if(user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBLecture.class)
                    .where("username", "=",user.username)
                    .findAll();
        }catch(Throwable throwable){

        }
        return null;
    }

    /**
     * Returns the user's row for one lecture, or null when there is none, when nobody is logged
     * in, or on error.
     */
    public static DBLecture findLectureWithId(String lectureId) {
        DBUser user = DBSurveyorManager.findUserAndAddUser();
        if (user == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            return db.selector(DBLecture.class)
                    .where("username", "=",user.username)
                    .and("objectId", "=", lectureId)
                    .findFirst();
        }catch(Throwable throwable){

        }
        return null;
    }

    /**
     * Acts as the login gate for most methods. It returns null when AVUser has no current user or
     * the database fails. Otherwise it finds the DBUser row by username and creates and saves one
     * from the AVUser objectId and username on first use, so later calls get the stored row.
     */
    public static DBUser findUserAndAddUser(){
        if(AVUser.getCurrentUser() == null)
            return null;
        try {
            DbManager db = x.getDb(daoConfig);
            DBUser user = null;
            user = db.selector(DBUser.class).where("username", "=",AVUser.getCurrentUser().getUsername()).findFirst();
            if(user == null){
                user = new DBUser();
                user.objectId =  AVUser.getCurrentUser().getObjectId();
                user.username = AVUser.getCurrentUser().getUsername();
                db.saveOrUpdate(user);
            }
            return user;
        } catch (Throwable throwable) {
            return null;
        }
    }
}
