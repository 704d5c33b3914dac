/*
 * Builds a subject home screen with an exercise panel and an exam panel, each made of entry views
 * that start other activities. onCreateView inflates the layout and passes it to initUI, which
 * looks up every view, hides the wrong-answer and exam-record entries for case-analysis subjects,
 * and attaches the click listeners. Every listener first checks for a logged-in AVUser and opens
 * LoginActivity if there is none. Logged-in clicks start ChapterListActivity, ExamListActivity,
 * ExamRecordActivity or QuestionActivity, most of them with a mode extra. updateViews animates the
 * two progress figures and only has an effect once the views exist.
 */
package com.alnolio.icarus.alnolio.Moduel.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.Base.DDDancingTextView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exam.ExamRecordActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectFragment extends Fragment{


    private TextView examTipTV;
    private TextView exerciseTipTV;
    /**
     * Public so the host can reach the animated counters; both stay null until onCreateView has
     * run initUI.
     */
    public DDDancingTextView examDanceView;
    public DDDancingTextView exerciseDanceView;

    private View examCenterV;
    private View exerciseCenterV;

    private View exercierStudyView;
    private View exercierDoView;
    private View exercierWrongView;
    private View exercierCollectView;

    private View examRealView;
    private View examSimulateView;
    private View examSprintView;
    private View examRecordView;

    /**
     * Context used to start every activity; it comes from the constructor, or from getActivity()
     * in onCreateView when the fragment was built through the empty constructor.
     */
    private Context context;
    /**
     * Subject record whose "title" entry decides which entries are shown; null when the empty
     * constructor was used.
     */
    private HashMap subject;

    /**
     * The system re-creates fragments through this empty constructor, so after such a re-creation
     * subject stays null and onCreateView takes the context from the activity.
     */
    public SubjectFragment(){}
    /**
     * Keeps the subject map and the launching context exactly as given.
     */
    public SubjectFragment(HashMap subject,Context context){
        this.subject = subject;
        this.context =context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Before onCreateView the dance views are null, so each half is skipped. A non-null value is
     * animated over 500 ms as a number, and a null value is replaced by the start text. Example:
     * updateViews(null, "40") leaves the exam counter on the start text and animates the exercise
     * counter to 40 followed by "%".
     */
    public void updateViews(String exam_progress,String exercise_progress) {

        // This null guard has no braces, so it covers the whole if/else below it; the else runs
        // only when the view exists and the value is null.
        if (examDanceView != null)
        if (exam_progress != null) {
            examDanceView.setDuration(500);
            // The exam figure gets an empty prefix and no suffix, while the exercise figure ends
            // in "%".
            examDanceView.setPrefixString("");
            examDanceView.setNumberString(exam_progress);
        } else {
            examDanceView.setText("现在开始");
        }

        if (exerciseDanceView != null)
        if (exercise_progress != null) {
            exerciseDanceView.setDuration(500);
            exerciseDanceView.setPostfixString("%");
            exerciseDanceView.setNumberString(exercise_progress);
        }else{
            exerciseDanceView.setText("现在开始");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null root, so the layout is not attached here; the fragment machinery
        // adds the returned view to the container.
        View view = inflater.inflate(R.layout.subject_fragment,null);
        // Fallback for fragments re-created through the empty constructor, where no context was
        // passed in.
        if (context == null) context = getActivity();
        initUI(view);
        return view;
    }

    private void initUI(View view){
        exercierStudyView = view.findViewById(R.id.view_study);
        exercierDoView = view.findViewById(R.id.view_done);
        exercierCollectView = view.findViewById(R.id.view_collect);
        exercierWrongView = view.findViewById(R.id.view_wrong);

        examRealView = view.findViewById(R.id.view_real);
        examSprintView = view.findViewById(R.id.view_sprint);
        examSimulateView = view.findViewById(R.id.view_simulate);
        examRecordView = view.findViewById(R.id.view_record);

        exerciseTipTV = (TextView) view.findViewById(R.id.textView_progress_exercise);
        examTipTV = (TextView) view.findViewById(R.id.textView_progress_exam);

        exerciseDanceView = (DDDancingTextView) view.findViewById(R.id.exercise_dance_view);
        examDanceView = (DDDancingTextView) view.findViewById(R.id.exam_dance_view);

        exerciseCenterV = view.findViewById(R.id.exercise_center);
        examCenterV = view.findViewById(R.id.exam_center);

        // Without a subject both entries stay visible. With a subject, a title containing the
        // case-analysis text hides them.
        if (subject != null) {
            // Needs a "title" entry; a map without one makes the toString call throw a
            // NullPointerException.
            String title = subject.get("title").toString();
            if (title.contains("案例分析")){
                exercierWrongView.setVisibility(View.GONE);
                examRecordView.setVisibility(View.GONE);
            }else{
                exercierWrongView.setVisibility(View.VISIBLE);
                examRecordView.setVisibility(View.VISIBLE);
            }
        }else{
            exercierWrongView.setVisibility(View.VISIBLE);
            examRecordView.setVisibility(View.VISIBLE);
        }

        // Each listener keeps the same order: a login check with an early return, then the launch,
        // then the mobExercise or mobExam call. The tracking call is therefore made only for
        // logged-in clicks.
        exercierStudyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(context, ChapterListActivity.class);
                // ChapterListActivity modes used in this method: "2" for the study entry, "1" for
                // the practice entry and the exercise center, "3" for wrong answers and "4" for
                // favorites.
                intent.putExtra("chapterMode","2");
                context.startActivity(intent);
                mobExercise("s");
            }
        });

        exercierDoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(context, ChapterListActivity.class);
                intent.putExtra("chapterMode","1");
                context.startActivity(intent);
                mobExercise("d");
            }
        });

        exercierWrongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                // The preference defaults to true, so wrong answers are listed per chapter until
                // the value is stored as false.
                boolean chapterEnable = UserDefaults.readBool(UserDefaults.getWrongChapterKey(),true);
                if (chapterEnable) {//把答错题按照章节显示
                    Intent intent = new Intent(context, ChapterListActivity.class);
                    intent.putExtra("chapterMode","3");
                    context.startActivity(intent);
                }else{//答错题直接显示

                    // Otherwise the object ids of all stored wrong questions are collected, and
                    // questions without an id are skipped; a null result from the database leaves
                    // the list empty.
                    ArrayList<String> quetionObjectIds = new ArrayList<>();
                    List<DBQuestion> dbQuestionList = DBSurveyorManager.findMyWrongDBQuestions();
                    if (dbQuestionList != null) {
                        for (int i = 0;i<dbQuestionList.size();i++){
                            if (dbQuestionList.get(i).getObjectId()!=null){
                                quetionObjectIds.add(dbQuestionList.get(i).getObjectId());
                            }
                        }
                    }
                    // With zero ids a toast is shown instead of a question screen;
                    // mobExercise("w") still runs after either path.
                    if (quetionObjectIds.size()>0){ // 判断是不是有题目
                        Intent intent = new Intent(getActivity(), QuestionActivity.class);
                        intent.putStringArrayListExtra("data",quetionObjectIds);
                        // The mode is written to the shared GlobalObject singleton before
                        // startActivity; the ids travel in the "data" extra.
                        GlobalObject.getInstance().questionMode = "wrong";
                        context.startActivity(intent);
                    }else
                        Toast.makeText(context,"暂无考题",Toast.LENGTH_SHORT).show();

                }
                mobExercise("w");
            }
        });

        exercierCollectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                // Same preference pattern as the wrong-answer entry, read from the favorites key
                // with a default of true.
                boolean chapterEnable  = UserDefaults.readBool(UserDefaults.getCollectChapterKey(),true);
                if (chapterEnable){
                    Intent intent = new Intent(context, ChapterListActivity.class);
                    intent.putExtra("chapterMode","4");
                    context.startActivity(intent);
                }else{
                    //收藏模式直接开始考试 mode = "collect"。
                    ArrayList<String> quetionObjectIds = new ArrayList<>();
                    List<DBQuestion> dbQuestionList = DBSurveyorManager.findMyCollectQuestions();
                    if (dbQuestionList != null) {
                        for (int i = 0;i<dbQuestionList.size();i++){
                            if (dbQuestionList.get(i).getObjectId()!=null){
                                quetionObjectIds.add(dbQuestionList.get(i).getObjectId());
                            }
                        }
                    }
                        // Unlike the wrong-answer branch there is no size check here, so
                        // QuestionActivity starts in "collect" mode even when the id list is
                        // empty.
                        Intent intent = new Intent(getActivity(), QuestionActivity.class);
                        intent.putStringArrayListExtra("data",quetionObjectIds);
                        GlobalObject.getInstance().questionMode = "collect";
                        context.startActivity(intent);
                }
                mobExercise("c");
            }
        });
        // Shortcut that repeats the practice entry: chapterMode "1" and mobExercise("d").
        exerciseCenterV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                Intent intent = new Intent(context, ChapterListActivity.class);
                intent.putExtra("chapterMode","1");
                context.startActivity(intent);
                mobExercise("d");
            }
        });

        //真题
        examRealView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                Intent intent = new Intent(context, ExamListActivity.class);
                // examlistMode picks the list shown by ExamListActivity: "1" for real papers, "2"
                // for simulated exams, "3" for sprint papers.
                intent.putExtra("examlistMode","1");
                context.startActivity(intent);
                mobExam("real");
            }
        });

        //模拟
        examSimulateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                Intent intent = new Intent(context, ExamListActivity.class);
                intent.putExtra("examlistMode","2");
                context.startActivity(intent);
                mobExam("simulate");
            }
        });
        //冲刺
        examSprintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                Intent intent = new Intent(context, ExamListActivity.class);
                intent.putExtra("examlistMode","3");
                context.startActivity(intent);
                mobExam("sprint");
            }
        });
        //考试记录
        examRecordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                // The record screen is started without a mode extra.
                Intent intent = new Intent(context, ExamRecordActivity.class);
                context.startActivity(intent);
                mobExam("record");
            }
        });

        // Shortcut that repeats the simulated-exam entry with examlistMode "2".
        examCenterV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    context.startActivity(intent);
                    return ;
                }
                Intent intent = new Intent(context, ExamListActivity.class);
                intent.putExtra("examlistMode","2");
                context.startActivity(intent);
                mobExam("simulate");
            }
        });
    }

    private void mobExercise(String mode) {
    }
    private void mobExam(String mode) {
    }

}
