/*
 * Holds app-wide state as one lazily created singleton and adds static helpers for validation,
 * bitmaps, MD5 signing and percent-encoding. Subject data arrives as nested HashMaps (subject,
 * then "chapters", then "sections"); handleSubjectsWithData stores it, picks a current subject and
 * fills flat chapter and section indexes that the lookup methods search. Answers live in two maps
 * keyed by question object id, and questionMode decides which one getQuestionResult returns. Done
 * answers go to DBSurveyorManager along with daily counts, and exam answers round-trip as nested
 * maps through transQuestionToMap and loadQusetionFromWeb. Access checks query unexpired
 * "purchaserecord" rows once, cache them in purchaseRecords, and answer through callbacks.
 */
package com.alnolio.icarus.alnolio.Common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.AnswerAppendVO;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestStringInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestStringListInterface;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serializable is paired with readResolve below, so deserializing returns the existing singleton
 * rather than a second copy.
 */
public class GlobalObject implements Serializable{
	
	/**
	 * The holder idiom delays construction until the first getInstance call, and the JVM's class
	 * initialisation makes that creation happen once even across threads.
	 */
	private static class SingletonHolder{
		static final GlobalObject INSTANCE = new GlobalObject();
	}
	private GlobalObject(){
		
	};
	public static GlobalObject getInstance(){
		return SingletonHolder.INSTANCE;
	}
	public int questionBadge = 0;
	public int messageBadge = 0;
	public int feedbackBadge = 0;
	/**
	 * Keyed by chapterId string. handleSubjectsWithData only puts, so ids from an earlier load
	 * stay unless a later load overwrites them; sectionMap behaves the same way.
	 */
	public HashMap<String,Object> chapterMap = new HashMap<String, Object>();
	public HashMap<String,Object> sectionMap = new HashMap<String, Object>();
	/**
	 * Cache of the current user's unexpired purchase records with "product" included. Empty means
	 * not yet loaded (or none found) and makes the access checks query again; surveyorLogout
	 * clears it.
	 */
	public ArrayList<AVObject> purchaseRecords = new ArrayList<AVObject>();
	public HashMap<String, Object> alertImageVOs  = new HashMap<String, Object>();
	/**
	 * isAuthoredWithData reads the "withoutPurchase" key as a Boolean.
	 */
	public HashMap<String, Object> appConfig  = new HashMap<String, Object>();
	public ArrayList<String> debugUsers = new ArrayList<String>();
	public ArrayList<AVObject> tools = new ArrayList<AVObject>();
	/**
	 * Answers for practice-style modes; questionExamResult below holds answers for the "examed"
	 * and "examing" modes.
	 */
	public HashMap<String, QuestionAppendVO> questionResult = new HashMap<String, QuestionAppendVO>();//question  answer
	public HashMap<String, QuestionAppendVO> questionExamResult = new HashMap<String, QuestionAppendVO>();//question  answer
	public String questionMode = "chapter";//模式 chapter wrong-wrong收集 examed-模拟考试  erveryday-每日一练 examing真题考试
	public Integer examTime;
	public String questionVCType;
	/**
	 * Null until handleSubjectsWithData or setCurrentSubject runs; getCurrentSubjectId fails with
	 * a NullPointerException while it is null.
	 */
	private HashMap currentSubject = null;
	private String examingyear = null;
	private List<AVObject> years = new ArrayList<AVObject>();
	private List<HashMap> subjects = new ArrayList<HashMap>();
	public Boolean canShare = false;
	
	
	/**
	 * Only the modes "examed" and "examing" select the exam map; every other value, including
	 * unknown ones, selects questionResult.
	 */
	public HashMap<String, QuestionAppendVO> getQuestionResult(){
		if (questionMode.equals("examed") || questionMode.equals("examing")) {
			return questionExamResult;
		}else {
			return questionResult;
		}
	}
	
	public HashMap getCurrentSubject() {
		return currentSubject;
	}
	public void setCurrentSubject(HashMap currentSubject) {
		this.currentSubject = currentSubject;
	}
	public List<HashMap> getSubjects() {
		return subjects;
	}
	public void setSubjects(List<HashMap> subjects) {
		this.subjects = subjects;
	}
	public List<AVObject> getYears() {
		return years;
	}
	public void setYears(List<AVObject> years) {
		this.years = years;
	}
	public String getExamingyear() {
		return examingyear;
	}
	public void setExamingyear(String examingyear) {
		this.examingyear = examingyear;
	}
	/**
	 * A null or empty list keeps the previous tools instead of clearing them.
	 */
	public void handleToolsCenterWithData(ArrayList<AVObject> toolList){
		if (toolList==null || toolList.size() <= 0) {
			return ;
		}
		tools.clear();
		tools.addAll(toolList);
	}
	
	/**
	 * Collects only the usernames. Null records and records without a "username" are skipped, and
	 * empty input keeps the old list.
	 */
	public void handleDebugUserWithData(ArrayList<AVObject> userList){
		if (userList != null && userList.size() > 0) {
			debugUsers.clear();
			for (int i = 0; i < userList.size(); i ++) {
				if (userList.get(i)==null || userList.get(i).get("username")==null) {
					continue;
				}
				debugUsers.add(userList.get(i).get("username").toString());
			}	
		}
	}
	
	public boolean isDebugUser(){
		if (AVUser.getCurrentUser() != null && debugUsers.contains(AVUser.getCurrentUser().getUsername())) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * A non-empty list replaces subjects and resets currentSubject to its first entry. The index
	 * pass runs even on empty input, so the existing subjects are re-indexed. "chapters" and
	 * "sections" must be ArrayLists of HashMap, and every chapterId and sectionId must be
	 * non-null, or the casts and toString calls throw.
	 */
	public void handleSubjectsWithData (ArrayList<HashMap> subjectList){
		
		if (subjectList != null && subjectList.size() > 0) {
			subjects.clear();
			subjects.addAll(subjectList);
			currentSubject = subjects.get(0);
		}
		if (subjects.size() > 0) {
			for (int i = 0 ; i < subjects.size() ; i++) {
				ArrayList<HashMap> chapters = (ArrayList<HashMap>) subjects.get(i).get("chapters");
				if (chapters!=null) {
					for (int j = 0 ; j < chapters.size() ; j++) {
						chapterMap.put(chapters.get(j).get("chapterId").toString() , chapters.get(j));
						ArrayList<HashMap> sections = (ArrayList<HashMap>) chapters.get(j).get("sections");
						if (sections != null) {
							for (int k = 0 ; k < sections.size() ; k++) {
								sectionMap.put(sections.get(k).get("sectionId").toString() , sections.get(k));
							}
						}
					}
				}
			}
		}
	}
	public String getCurrentSubjectId(){
		
		return currentSubject.get("subjectId").toString();
	}
	/**
	 * Ids come out in the same order as subjects; checkSubjects returns this list to users with
	 * all-access purchases.
	 */
	public ArrayList<String> getSubjectIds(){
		ArrayList<String> reList = new ArrayList<String>();
		for (int i = 0 ; i < subjects.size() ; i++) {
			reList.add(subjects.get(i).get("subjectId").toString());
		}
		return reList;
	}
	/**
	 * When no subjects are loaded yet, three fixed titles are returned so the caller still has
	 * names to show.
	 */
	public ArrayList<String> getSubjectnames(){
		ArrayList<String> reList = new ArrayList<String>();
		if (subjects.size()==0) {
			reList.add("测绘综合能力");
			reList.add("测绘管理与法律法规");
			reList.add("测绘案例分析");
			return reList;
		}
		for (int i = 0 ; i < subjects.size() ; i++) {
			reList.add(subjects.get(i).get("title").toString());
		}
		return reList;
	}
	/**
	 * Compares the argument against the stored id's toString, so subjectId must be non-null; no
	 * match returns null.
	 */
	public HashMap getSubjectWithId(String subjectId){
		if (subjects.size()==0) {
			return null;
		}
		for (int i = 0 ; i < subjects.size() ; i++) {
			if (subjectId.equals(subjects.get(i).get("subjectId").toString())) {
				return subjects.get(i);
			}
		}
		return null;
	}
	/**
	 * Adds up section counts across the chapters of the first subject whose title contains name.
	 * For example, chapters with 3 and 4 sections give 7, and an unmatched name gives 0.
	 */
	public Integer getSectionCountWithSubjectName(String name){
		Integer count  = 0;
		HashMap subject = getSujectWithName(name);
		if (subject != null) {
			ArrayList<HashMap> chapters = (ArrayList<HashMap>) subject.get("chapters");
			if (chapters != null) {
				for (int i = 0 ; i < chapters.size() ; i++ ) {
					ArrayList<HashMap> sections = (ArrayList<HashMap>) chapters.get(i).get("sections");
					if (sections!=null) {
						count = count + sections.size();
					}
				}
			}
			
		}
		return count;
	}
	/**
	 * Substring match that returns the first hit, so an empty name matches the first subject.
	 */
	public HashMap getSujectWithName(String name){
		if (subjects.size()==0) {
			return null;
		}
		for (int i = 0 ; i < subjects.size() ; i++) {
			if (subjects.get(i).get("title").toString().contains(name)) {
				return subjects.get(i);
			}
		}
		return null;
	}
	/**
	 * Calls equals on the stored sectionId with the String argument, so only a stored String value
	 * can match, unlike the toString comparison in getSubjectWithId.
	 */
	public HashMap getSubjectWithSectionId(String sectionId){
		if (subjects.size()==0) {
			return null;
		}
		for (int i = 0 ; i < subjects.size() ; i ++) {
			ArrayList<HashMap> chapters = (ArrayList<HashMap>) subjects.get(i).get("chapters");
			if (chapters!=null) {
				for (int j = 0 ; j < chapters.size() ; j ++) {
					ArrayList<HashMap> sections = (ArrayList<HashMap>) chapters.get(j).get("sections");
					if (sections != null) {
						for (int k = 0 ; k <sections.size() ; k ++) {
							if (sections.get(k).get("sectionId").equals(sectionId)) {
								return subjects.get(i);
							}
						}
					}
				}
			}
		}
		return null;
	}
	public HashMap getSubjectWithChapterId(String chapterId){
		if (subjects.size()==0) {
			return null;
		}
		for (int i = 0 ; i < subjects.size() ; i ++) {
			ArrayList<HashMap> chapters = (ArrayList<HashMap>) subjects.get(i).get("chapters");
			if (chapters!=null) {
				for (int j = 0 ; j < chapters.size() ; j ++) {
					if (chapters.get(j).get("chapterId").equals(chapterId)){
						return subjects.get(i);
					}
				}
			}
		}
		return null;
	}
	/**
	 * If no title contains name, currentSubject is left unchanged.
	 */
	public void updateCurrentSubjectWithName(String name){
		for (int i = 0 ; i < subjects.size() ; i++) {
			if (subjects.get(i).get("title").toString().contains(name)) {
				currentSubject = subjects.get(i);
				return;
			}
		}
	}
	/**
	 * Totals sections over every loaded subject; subjects or chapters without a list add nothing.
	 */
	public int getScetionsCount(){
		int count = 0 ;
		for (int i = 0 ; i < subjects.size() ; i ++) {
		
				ArrayList<HashMap> chapters = (ArrayList<HashMap>) subjects.get(i).get("chapters");
				if (chapters!=null) {
					for (int j = 0 ; j < chapters.size() ; j ++) {
						ArrayList<HashMap> sections = (ArrayList<HashMap>) chapters.get(j).get("sections");
						if (sections != null) {
							count = count + sections.size();
						}
					}
				}
		}
		return count;
	}

	/**
	 * Downloads all of the user's "daystat" rows on a worker thread using blocking find calls,
	 * then writes them to the local DB on the main thread. The callback gets done_bool(true) as
	 * each record is written, or done_bool(false) once if nothing was fetched.
	 */
	public void statSync(final RequestBoolInterface result){
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				AVQuery<AVObject> daystatQuery = new AVQuery<AVObject>("daystat");
				daystatQuery.whereEqualTo("user", AVUser.getCurrentUser());
				daystatQuery.orderByDescending("updatedAt");
				// skipCount equals the number of rows collected so far. For example, a first page
				// of 1000 sets skip to 1000, and a second page of 250 ends the loop with 1250
				// rows.
				Integer skipCount = 0;
				Boolean finished = false;
				final List newlist = new ArrayList();
				// page through all records, 1000 at a time
				while (!finished) {
						daystatQuery.limit(1000);
						daystatQuery.skip(skipCount);
					try {
						List list = daystatQuery.find();
						if(list!=null && list.size() > 0){
							
							newlist.addAll(list);
							skipCount = newlist.size();
						
							if(list.size() < 1000){
								finished =  true;
							}
						}else {
							
							finished =  true;
						}
						
					} catch (AVException e) {
						// A failed page ends the loop, but rows from earlier pages are still
						// posted and stored.
						finished = true;
					}
				}
				
				
					
				// Posting to the main looper runs the DB writes and the callback on the UI thread.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {

						if(newlist!=null&&newlist.size()!=0){
							for(int i=0;i<newlist.size();i++){
								String platform = ((AVObject)newlist.get(i)).getString("platform");
								
								if(((AVObject)newlist.get(i)).getString("platform")==null||((AVObject)newlist.get(i)).getString("platform").equals("")){
									
									// Rows with a missing or empty platform are stored as "iOS".
									platform = "iOS";
								}
								
								DBSurveyorManager.addStatToDB(((AVObject)newlist.get(i)).getString("dateStr"), ((AVObject)newlist.get(i)).getInt("dCount"),platform, true);
									result.done_bool(true);
								}
						}else {
							result.done_bool(false);
						}
					}
				});
			
	}});
		thread.start();
		
	}
	/**
	 * Saves only a question that is done and not yet saved. Setting isSave stops later calls from
	 * counting it twice, and each save adds 1 to today's "yyyy-MM-dd" stat for "android".
	 */
	public void saveSingleQuestionToDB(AVObject question){
		if (getInstance().getQuestionResult().get(question.getObjectId()) != null) {
			QuestionAppendVO vo = getInstance().getQuestionResult().get(question.getObjectId());
			if (vo.isSave == false && vo.isDone == true) {
				DBSurveyorManager.addDoneQuestionToDB(question.getObjectId());
				vo.isSave= true;
				DBSurveyorManager.addStatToDB(MyDateUtils.getDateStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd"), 1, "android", false);
			}
		}
	}
	/**
	 * Always reads questionExamResult, whatever the mode. Only done questions are included, and
	 * under "answerResult" only chosen answers, in the shape that loadQusetionFromWeb parses back.
	 */
	public HashMap transQuestionToMap(){
		HashMap questionMap = new HashMap();
		for(String key :  getInstance().questionExamResult.keySet()) {
			QuestionAppendVO tempQuestionAppendVO = getInstance().questionExamResult.get(key);
			if (tempQuestionAppendVO != null && tempQuestionAppendVO.isDone == true) {
				HashMap singleQuestionMap = new HashMap<>();
				HashMap singeAnswerMap = new HashMap<>();
				for (String key2 : tempQuestionAppendVO.answersResult.keySet()) {
					AnswerAppendVO tempAnswerAppendVO = tempQuestionAppendVO.answersResult.get(key2);
					if (tempAnswerAppendVO != null && tempAnswerAppendVO.isChoose == true) {
						HashMap singeAnswer = new HashMap<>();
						singeAnswer.put("isChoose", tempAnswerAppendVO.isChoose);
						singeAnswer.put("isRight", tempAnswerAppendVO.isRight);
						singeAnswerMap.put(key2, singeAnswer);
					}
				}
				
				singleQuestionMap.put("isDone", tempQuestionAppendVO.isDone);
				singleQuestionMap.put("isRight", tempQuestionAppendVO.isRight);
				singleQuestionMap.put("answerResult", singeAnswerMap);
				questionMap.put(key, singleQuestionMap);
			}
		}
		return questionMap;
	}
	
	/**
	 * Batch version of saveSingleQuestionToDB that writes one stat row for the whole batch. For
	 * example, 3 newly saved questions give a single addStatToDB call with 3, and none gives no
	 * call.
	 */
	public void saveQuestionToDB(List<AVObject> questionlist){
		if (questionlist == null) {
			return;
		}
		Integer saveNumber = 0;
		for (int i  = 0; i < questionlist.size(); i ++) {
			if (getInstance().getQuestionResult().get(questionlist.get(i).getObjectId()) != null) {
				QuestionAppendVO vo = getInstance().getQuestionResult().get(questionlist.get(i).getObjectId());
				if (vo.isSave == false && vo.isDone == true) {
					DBSurveyorManager.addDoneQuestionToDB(questionlist.get(i).getObjectId());
					vo.isSave= true;
					saveNumber += 1;
				}
			}	
		}
		if (saveNumber > 0) {
			DBSurveyorManager.addStatToDB(MyDateUtils.getDateStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd"), saveNumber, "android", false);
		}
	}
	
	/**
	 * Restores stored answers only for modes not in the skip list. "wrong" mode also needs the
	 * stored preference, which defaults to true. questionlist has no null check here, so it must
	 * be non-null.
	 */
	public void loadQuestionFromDB(List<AVObject> questionlist) {
		if (questionMode == null) {
			return;
		}
		if (questionMode.equals("examed") || questionMode.equals("erveryday") || questionMode.equals("customer")
				|| questionMode.equals("random") || questionMode.equals("notice")) {
			return;
		}else if (questionMode.equals("wrong")) {
			if (UserDefaults.readBool(UserDefaults.getWrongShowKey(), true) != true) {
				return;
			}
		}
		for (int i  = 0; i < questionlist.size(); i ++) {
			DBSurveyorManager.transDBQuesitonToAppendVO(questionlist.get(i).getObjectId());
		}
	}
	
	/**
	 * Clears the exam map, then rebuilds it from the JSON. In exam modes getQuestionResult is that
	 * just-cleared map, so every entry is new. In other modes an existing questionResult object is
	 * reused and ends up shared by both maps. Only chosen answers are merged, so other answers on
	 * a reused object keep their old state.
	 */
	public void loadQusetionFromWeb(JSONObject obj) {
		questionExamResult.clear();
		@SuppressWarnings({ "rawtypes", "unchecked" })
		JSONObject questionMapTemp = obj;
		@SuppressWarnings("rawtypes")
		Iterator inQuestion;
		JSONObject dict;
		
		
		
		// A missing key or a non-object value throws, and the empty catch silently drops the
		// remaining questions while keeping those already added.
		try {
			if (questionMapTemp != null) {
				inQuestion = (questionMapTemp).keys();

				while (inQuestion.hasNext()) {
					String key = (String) inQuestion.next();
					dict = questionMapTemp.getJSONObject(key);
					
					if (dict != null) {
						QuestionAppendVO oldRecorderQuestion = getInstance().getQuestionResult().get(key);
						if (oldRecorderQuestion == null) {
							oldRecorderQuestion = new QuestionAppendVO();
						}
						
						oldRecorderQuestion.isDone = Boolean.parseBoolean(dict.get("isDone").toString());
						oldRecorderQuestion.isRight = Boolean.parseBoolean(dict.get("isRight").toString());
						JSONObject answerResult = dict.getJSONObject("answerResult");
						if (answerResult != null) {
							Iterator inAnswer = answerResult.keys();

							while (inAnswer.hasNext()) {
								String keyAnswer = (String) inAnswer.next();
								JSONObject dictAnswer = answerResult.getJSONObject(keyAnswer);
								if (Boolean.valueOf(Boolean.parseBoolean(dictAnswer.get("isChoose").toString())) == true) {
									AnswerAppendVO oldAnswer = oldRecorderQuestion.answersResult.get(keyAnswer) ;
									if (oldAnswer == null) {
										oldAnswer = new AnswerAppendVO();
									}
									oldAnswer.isChoose = Boolean.parseBoolean(dictAnswer.get("isChoose").toString());
									oldAnswer.isRight = Boolean.parseBoolean(dictAnswer.get("isRight").toString());
									oldRecorderQuestion.answersResult.put(keyAnswer, oldAnswer);
								}
							}
						}
						questionExamResult.put(key, oldRecorderQuestion);//模式不同本地记录不同
					}
				}
			}
		} catch (Exception e) {
		}
	}

	
	
	/**
	 * Asks "new_version" for a row with available false, platform android and the matching version
	 * code as a decimal string. The callback fires only when the first row has a non-empty "url";
	 * no match, an empty url or an error produces no callback at all.
	 */
	public static void appVersionCheck(Integer versionCode, final RequestStringInterface result){
		
		AVQuery<AVObject> query = new AVQuery<AVObject>("new_version");
		query.whereEqualTo("available", false);
		query.whereEqualTo("platform", "android");
		query.whereEqualTo("version", String.format("%d", versionCode));
		query.findInBackground(new FindCallback<AVObject>() {
			
			@Override
			public void done(List<AVObject> list, AVException e) {
			
				if(list!=null&&list.size()>0){
					if(list.get(0).getString("url")!=null&&!list.get(0).getString("url").equals("")){
						result.done_string(list.get(0).getString("url"));
					}
					
				}
				
			}
		});
		
	};
	/**
	 * Sets canShare to true when the first matching row has "enable" present and false. Nothing
	 * here sets it back to false.
	 */
	public static void requestShareAuthor(){
		AVQuery<AVObject> query = new AVQuery<AVObject>("KeyEvent");
		query.whereEqualTo("platform", "android");
		query.whereEqualTo("eventType", "onlypurchase");
		query.findInBackground(new FindCallback<AVObject>() {
			
			@Override
			public void done(List<AVObject> list, AVException e) {
				if(list!=null&&list.size()>0){
					if(list.get(0).getString("enable")!=null){
						if(!list.get(0).getBoolean("enable")){
							GlobalObject.getInstance().canShare= true;
						}
					}
					
				}
			}
		});
	}

	/**
	 * Returns 1 if the package lookup fails.
	 */
	public static Integer getCurrentVersion(Context context){
		 PackageManager manager;
		 PackageInfo info = null;
		 Integer versionCode = 1;
		 manager = context.getPackageManager();
		   try {
			   info = manager.getPackageInfo(context.getPackageName(), 0);
			   versionCode = info.versionCode;
		   } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		   return versionCode;
	}
	/**
	 * Removes only the space character; tabs and other whitespace stay.
	 */
	public static String trim(String str){
		return str.replaceAll(" ", "");
	}
	/**
	 * "[0-9]*" also matches the empty string, so "" counts as a number.
	 */
	public static Boolean isNum(String str){
		
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(str);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
	}
	
	 /**
	  * Accepts exactly 11 digits where the first is 1 and the second is one of 3 to 8.
	  */
	 public static boolean isPhone(String str) {   
	        Pattern pattern = null;   
	        Matcher m = null;   
	        pattern=Pattern.compile("^1[345678]\\d{9}$");
	        m = pattern.matcher(str);   
	        return m.matches();     
	    }
	  public static boolean isCorrectPass(String str){
		  Pattern pattern = null;
		  Matcher m = null;
		  pattern=Pattern.compile("^([\\u4e00-\\u9fa5]|[0-9_a-zA-Z]).{5,12}");
		  m=pattern.matcher(str);
		  return m.matches();
	  }
	    
	  /**
	   * Requires a local part, then either dotted domain labels or a bracketed dotted-number
	   * prefix, then a final part of 2 to 4 letters or 1 to 3 digits.
	   */
	  public static boolean isEmail(String str) {   
	        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";            //简单匹配 
	        Pattern pattern = null;   
	        pattern = Pattern.compile(regex);   
	        Matcher m = pattern.matcher(str);   
	        return m.matches();     
	        } 
	   
	   
	    /**
	     * Builds the full list of installed package names and checks for an exact name match.
	     */
	    public static boolean isAppInstalled(Context context,String packagename){
	        PackageManager pm = context.getPackageManager();
	        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
	        List<String> packagenames = new ArrayList<String>();
	        if (packageInfos != null) {
	        	for (int i = 0; i < packageInfos.size(); i++) {
	        		String packName = packageInfos.get(i).packageName;
	        		packagenames.add(packName);
	        	}
	        }
	        return packagenames.contains(packagename);
	    }
	    private Object readResolve(){
			return getInstance();
		}
	/**
	 * Draws a filled circle first, so SRC_IN keeps only the source pixels that land inside it. The
	 * source is drawn unscaled at the origin, so it needs to cover min×min. With min = 100 the
	 * circle centre is (50,50) with radius 50; integer division makes min = 101 give the same
	 * values.
	 */
	public static Bitmap createCircleImage(Bitmap source, int min)
	   {
	       final Paint paint = new Paint();
	       paint.setAntiAlias(true);
	       Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
	       /**
	        * 产生一个同样大小的画布
	        */
	       Canvas canvas = new Canvas(target);
	       /**
	        * 首先绘制圆形
	        */
	       canvas.drawCircle(min / 2, min / 2, min / 2, paint);
	       /**
	        * 使用SRC_IN，只保留圆形内的图片
	        */
	       paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	       /**
	        * 绘制图片
	        */
	       canvas.drawBitmap(source, 0, 0, paint);
	       return target;
	   }
	/**
	 * Measuring with UNSPECIFIED gives the view its natural size, and layout must run before the
	 * drawing cache can be built. The returned bitmap is the view's own drawing cache.
	 */
	public static Bitmap convertViewToBitmap(View view){  
	    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),  
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
	    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
	    view.buildDrawingCache();  
	    return view.getDrawingCache();  
	}
	  /**
	   * Signs the string suffix + key/value pairs in key order + suffix, hashed as UTF-8 MD5 and
	   * returned as uppercase hex. For example, {b:2, a:1} with suffix "S" hashes "Sa1b2S". A null
	   * map returns null, and any digest failure becomes a RuntimeException.
	   */
	  public static String md5Signature(TreeMap<String,String> map, String suffix) {
	        StringBuffer beforeSign = getBeforeSign(map, new StringBuffer(suffix));
	        //md5签名
	        if (beforeSign != null) {
	            beforeSign.append(suffix);
	            try {
	                final MessageDigest mdInst = MessageDigest.getInstance("MD5");
	                mdInst.update(beforeSign.toString().getBytes("utf-8"));
	                byte md5[] = mdInst.digest();
	                return byte2hex(md5);
	            } catch (Exception e) {
	                throw new RuntimeException("sign error !");
	            }
	        }
	        return null;
	    }
	/**
	 * Masking with 0xFF turns a signed byte into 0 to 255, and single digits get a leading zero:
	 * -1 becomes "ff" and then "FF", while 10 becomes "a" and then "0A".
	 */
	private static String byte2hex(byte[] b) // 二行制转字符串

	{

	StringBuffer sb =new StringBuffer();

	String tmp ="";

	for (int n =0; n < b.length;n ++) {

	tmp =(Integer .toHexString(b[n ] &0XFF));

	if (tmp .length()==1) {

	sb .append("0");

	sb .append(tmp);

	}else {

	sb .append(tmp);

	}

	}

	return sb .toString().toUpperCase();

	}
	    /**
	     * Copying into a new TreeMap puts the keys in natural sort order; values are still read
	     * from the original map.
	     */
	    private static StringBuffer getBeforeSign(TreeMap<String,String> map, StringBuffer sb) {
	        if (null == map) {
	            return null;
	        }
	        TreeMap<String,String> tm = new TreeMap<String,String>();
	        tm.putAll(map);
	        Set<String> set = tm.keySet();
	        Iterator<String> it = set.iterator();
	        while (it.hasNext()) {
	            String key = it.next();
	            sb.append(key).append(map.get(key));
	        }
	        return sb;
	    }
	/**
	 * Characters 0 to 255 are copied unchanged. Any other character is written as one "%XX" group
	 * per UTF-8 byte, so a character that encodes to 3 bytes gives three groups. Null or empty
	 * input returns null.
	 */
	public static String toUtf8String(String s)
	  {
	    if ((s == null) || (s.equals(""))) {
	      return null;
	    }
	    StringBuffer sb = new StringBuffer();
	    try
	    {
	      for (int i = 0; i < s.length(); i++)
	      {
	        char c = s.charAt(i);
	        if ((c >= 0) && (c <= 255))
	        {
	          sb.append(c);
	        }
	        else
	        {
	          byte[] b = Character.toString(c).getBytes("utf-8");
	          for (int j = 0; j < b.length; j++)
	          {
	            int k = b[j];
	            if (k < 0) {
	              // Java bytes are signed, so adding 256 turns negative values into the 128 to 255
	              // range before hex formatting.
	              k += 256;
	            }
	            sb.append("%" + Integer.toHexString(k).toUpperCase());
	          }
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return sb.toString();
	  }
	/**
	 * Clearing the purchase cache makes the next signed-in user's access checks query again.
	 */
	public void surveyorLogout(){
		AVUser.logOut();
		
		
		purchaseRecords.clear();
		
	}
	
	/**
	 * Falls back to the username when "nickname" is missing or empty.
	 */
	public static String getNickName(AVUser user){
		if(user.getString("nickname")==null||user.getString("nickname").equals("")){
			return user.getUsername();
		}
		return user.getString("nickname");
	}
	
	
	

/**
 * Returns null when no user is signed in. Otherwise it loads purchases only when the cache is
 * empty, then hands the result to checkSubjects. A query with no rows leaves the cache empty, so
 * the callback gets an empty list.
 */
public void getAuthoredSubjects(final RequestStringListInterface result) {
	if(AVUser.getCurrentUser()==null){
		result.done_string_list(null);
		return;
	}
    		if(purchaseRecords.size()<=0){
    			AVQuery<AVObject> query = new AVQuery<AVObject>("purchaserecord");
        		query.whereEqualTo("user", AVUser.getCurrentUser());
        		query.whereGreaterThan("endDate", MyDateUtils.getNowDate());
        		query.include("product");
        		query.findInBackground(new FindCallback<AVObject>() {
					
					@Override
					public void done(List<AVObject> list, AVException e) {
						if(list!=null&&list.size()>0){
							purchaseRecords.clear();
			            	purchaseRecords.addAll(list);
			            }
			            checkSubjects(result);
					}
				});
    		}else{
    			checkSubjects(result);
    		}
    }
/**
 * An "all"-type product with productId "all" stops the scan and returns every loaded subject id,
 * discarding subjects collected before it. Otherwise it returns the productIds of "subject"-type
 * products. Every record needs its included "product", or the getAVObject call chain throws.
 */
private void checkSubjects(RequestStringListInterface result){
	List<String> subjects = new ArrayList<String>();
	boolean shouldReturnAll = false;
	
	for (int i = 0; i < purchaseRecords.size(); i ++ ) {
		AVObject record = purchaseRecords.get(i);
		if (record.getAVObject("product").getString("type").equals("all") && (record.getAVObject("product").getString("productId").equals("all") || record.getAVObject("product").getString("productId").equals("all"))) {
			shouldReturnAll = true;
			break;
		}
		if (record.getAVObject("product").getString("type").equals("subject")) {
			subjects.add(record.getAVObject("product").getString("productId"));
		}
	}
	if (shouldReturnAll == true) {
		result.done_string_list(getInstance().getSubjectIds());
		return;
	}
	result.done_string_list(subjects);
}
/**
 * The order of checks is: no user gives false; the "withoutPurchase" config gives true; an account
 * younger than 7 days gives true; a null productId gives false; otherwise the purchases are
 * checked, loading them first if the cache is empty.
 */
public void isAuthoredWithData(final String productId, final RequestBoolInterface resultBlock){
	if(AVUser.getCurrentUser()==null){
		resultBlock.done_bool(false);
		return;
	}
	
			if ( getInstance().appConfig.get("withoutPurchase") != null && ((Boolean)getInstance().appConfig.get("withoutPurchase")) == true) {
				//如果查询过，存储过全局变量，使用条件
				if (purchaseRecords.size() == 0) {

					AVQuery<AVObject> query = new AVQuery<AVObject>("purchaserecord");
					query.whereEqualTo("user", AVUser.getCurrentUser());
					query.whereGreaterThan("endDate", MyDateUtils.getNowDate());
					query.include("product");
					query.findInBackground(new FindCallback<AVObject>() {
						
						@Override
						public void done(List<AVObject> list, AVException e) {
							if(list!=null&&list.size()>0){
								// This background fill does not clear the cache and does not delay
								// the true result below, which is returned before the query
								// finishes.
								purchaseRecords.addAll(list);
							}
						}
					});
				}
				resultBlock.done_bool(true);
				return;	
			}else {
				// users are authorized for 7 days after sign-up
				Date userCreatedAt = AVUser.getCurrentUser().getDate("createdAt");
				Calendar c = Calendar.getInstance();
				c.setTime(userCreatedAt);
				// Calendar is lenient, so overflowing DAY_OF_MONTH rolls into the next month. For
				// example, the 28th of a 30-day month becomes day 35, which normalises to the 5th
				// of the next month.
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 7);
				Date shouldEndDate = c.getTime();
				Date nowDate = new Date(System.currentTimeMillis());
				if (shouldEndDate.getTime() > nowDate.getTime()) {
					resultBlock.done_bool(true);
					return;
				}
				if (productId == null) {
					resultBlock.done_bool(false);
					return;
				}
				//如果查询过，存储过全局变量，使用条件
				if ((this.purchaseRecords.size() == 0)) {
					AVQuery<AVObject> query = new AVQuery<AVObject>("purchaserecord");
					query.whereEqualTo("user", AVUser.getCurrentUser());
					query.whereGreaterThan("endDate", MyDateUtils.getNowDate());
					query.include("product");
					query.findInBackground(new FindCallback<AVObject>() {
						
						@Override
						public void done(List<AVObject> list, AVException e) {
							if(list!=null&&list.size()>0){
								 purchaseRecords.addAll(list);
							        isAuthored(productId,resultBlock);
							}else{
								// An empty or failed purchase query gives false, and the cache
								// stays empty, so the next call queries again.
								resultBlock.done_bool(false);
							}
						}
					});
				}else {
					isAuthored(productId,resultBlock);
				}
			}

}

/**
 * Grants access when any record's product is an "all"-type product with productId "all" or
 * "oneyuan", or when its productId equals the requested one. Otherwise the result is false.
 */
private void isAuthored(String productId, RequestBoolInterface resultBlock){
	Boolean shouldReturnTrue = false;
	for (int i = 0 ; i < purchaseRecords.size() ; i++) {
		AVObject record = this.purchaseRecords.get(i);
		if (record.getAVObject("product").getString("type").equals("all")  && (record.getAVObject("product").getString("productId").equals("all")||record.getAVObject("product").getString("productId").equals("oneyuan"))) {
			shouldReturnTrue = true;
			break;
		}
		if (record.getAVObject("product").getString("productId").equals(productId)) {
			shouldReturnTrue = true;
			break;
		}
	}
	resultBlock.done_bool(shouldReturnTrue);
	return;
   }
public static String decryptContent(String content) {
	return content;
}
}
