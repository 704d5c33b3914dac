/*
 * Shows the outcome of a finished exam: it loads the exam's questions from the cloud, totals the
 * score, shows right, wrong and unanswered counts, and uploads a record of the attempt. The exam
 * product arrives as the "data" Parcelable extra and the elapsed time as the "duration" int extra,
 * while per-question results are read from the shared GlobalObject. Once loading finishes,
 * updateView fills the header and answer sheet before uploadExamRecord runs, so the uploaded score
 * is already summed. A two-segment tab swaps the frame between an answer sheet and a per-chapter
 * breakdown, and a button reopens the questions for review.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionSheetFragment;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

public class ExamResultActivity extends BaseActivity {

    private TextView scoreTV;
    private TextView statusTV;
    private SegmentTabLayout resultSegmentLayout;
    private Button showAnalysisBtn;
    /**
     * Exam product passed in by the caller; its "questionIds" list drives both the question query
     * and the answer sheet, and its "subject" picks the chapter tree.
     */
    private AVObject examProduct;
    /**
     * Running total filled by updateHeadView; it starts at 0 and is only added to.
     */
    private float score;

    /**
     * Questions fetched for the exam, in the order the query returned them; empty until the
     * request completes.
     */
    private ArrayList<AVObject>questions = new ArrayList<>();

    /**
     * Segment titles for answer status and chapter status; index 0 maps to the sheet and any other
     * index to the chapters.
     */
    private String[] mTitles = {"答题情况", "章节情况"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_result_activity);
        scoreTV = (TextView) findViewById(R.id.textView_score);
        statusTV = (TextView)findViewById(R.id.textView_status);
        resultSegmentLayout = (SegmentTabLayout)findViewById(R.id.segment_examresult);
        showAnalysisBtn = (Button)findViewById(R.id.button_show_analysis);

        showAnalysisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExamResultActivity.this, QuestionActivity.class);
                // The global mode flag tells QuestionActivity to open the questions as an
                // already-taken exam, so it is set before that activity starts.
                GlobalObject.getInstance().questionMode = "examed";

                // Ids come from the loaded questions, so before the request returns an empty list
                // is sent.
                ArrayList<String> ids = new ArrayList<>();
                for (int i=0; i<questions.size(); i++)
                    ids.add(questions.get(i).getObjectId());
                intent.putStringArrayListExtra("data", ids);
                startActivity(intent);
                // finish() removes this result screen from the back stack, so leaving the review
                // does not return here.
                finish();
            }
        });

        resultSegmentLayout.setTabData(mTitles);
        resultSegmentLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                if (position==0)
                    showSheetView();
                else
                    showChapterView();
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        examProduct = getIntent().getParcelableExtra("data");
        if (examProduct!=null)
        {
            // The progress overlay stays up until the callback, which hides it on both the success
            // and the empty outcome.
            DDHudView.getInstance().show(this);
            QuestionVO.requestQuestionWithObjectIds(examProduct.getList("questionIds"), new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> avObjects) {
                    DDHudView.getInstance().hide();
                    // A null or empty reply shows a "no exam questions" toast, leaves the screen
                    // blank and uploads nothing.
                    if (avObjects!=null && avObjects.size()>0)
                    {
                        questions.clear();
                        questions.addAll(avObjects);
                        // updateView must run before uploadExamRecord because updateHeadView is
                        // what sums the score the record stores.
                        updateView();
                        uploadExamRecord();
                    }
                    else
                        Toast.makeText(ExamResultActivity.this, "暂无考题", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Saves one "new_examrecord" row for the signed-in user; with no current user nothing is sent
     * and the local exam data is kept.
     */
    private void uploadExamRecord() {
        if (AVUser.getCurrentUser()!=null)
        {
            AVObject record = new AVObject("new_examrecord");
            record.put("user", AVUser.getCurrentUser());
            // A missing extra yields a duration of 0.
            record.put("duration", getIntent().getIntExtra("duration", 0));
            record.put("score", score);
            record.put("examProduct", examProduct);
            record.put("doDate", MyDateUtils.getNowDate());

            ArrayList<String> qid = new ArrayList<>();
            // Ids are stored as strings in the product's own order, so the record follows the exam
            // as defined rather than the fetch order.
            for (int i=0; i<examProduct.getList("questionIds").size(); i++)
                qid.add(examProduct.getList("questionIds").get(i).toString());
            record.put("questionIds", qid);

            // resultDic captures the per-question results held by GlobalObject at the moment of
            // upload.
            record.put("resultDic", GlobalObject.getInstance().transQuestionToMap());

            record.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // Local saved progress for this exam is cleared only after the server confirms
                    // the save; on an error it stays on the device.
                    if (e==null)
                    {
                        QuestionVO.clearSingleExam(getApplicationContext(), examProduct.getObjectId());
                    }
                }
            });
        }
    }

    private void updateView() {
        updateHeadView();
        showSheetView();
    }

    private void updateHeadView() {
        // Questions with no result entry, or with one not marked done, count toward neither total
        // and end up as unanswered.
        int rightNum = 0;
        int wrongNum = 0;
        for (int i=0; i<questions.size(); i++) {
            score += QuestionVO.getScore(questions.get(i));
            if (GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId())!=null)
            {
                QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId());
                if (questionAppendVO.isDone && questionAppendVO.isRight)
                    rightNum ++;
                else if (questionAppendVO.isDone && !questionAppendVO.isRight)
                    wrongNum ++;
            }
        }
        // One decimal place, e.g. a summed 87.5 displays as "87.5".
        scoreTV.setText(String.format("%.1f", score));
        // Unanswered is derived, e.g. 10 questions with 6 right and 3 wrong shows 1 left undone.
        String statText = String.format("共%d题，做对%d道，做错%d道，还有%d未做", questions.size(), rightNum, wrongNum, (questions.size()-rightNum-wrongNum));
        statusTV.setText(statText);
    }

    private void showSheetView() {
        FragmentManager fmin = getSupportFragmentManager();
        // A fresh fragment replaces whatever occupies fl_examresult each time the first tab is
        // chosen or the data finishes loading.
        FragmentTransaction transaction = fmin.beginTransaction();

        QuestionSheetFragment questionSheetFragment = new QuestionSheetFragment();
        // isExamed puts the shared sheet fragment into its post-exam display.
        questionSheetFragment.isExamed = true;
        ArrayList<String> ids = new ArrayList<>();
        for (int i=0; i<examProduct.getList("questionIds").size(); i++)
            ids.add(examProduct.getList("questionIds").get(i).toString());
        questionSheetFragment.questionIds = ids;
        questionSheetFragment.setQuestionSheetCallBack(new QuestionSheetFragment.QuestionSheetCallBack() {
            @Override
            public void clickAtPosition(Integer position) {

            }

            @Override
            public void closeClick() {

            }

            @Override
            public void resetClick() {

            }
        });
        transaction.replace(R.id.fl_examresult, questionSheetFragment, "ExamResultActivity");
        // commitAllowingStateLoss lets the swap run even after the activity's state was saved,
        // such as when the query answers while paused, at the cost of the change not being
        // restored.
        transaction.commitAllowingStateLoss();
    }

    private void showChapterView() {
        FragmentManager fmin = getSupportFragmentManager();
        FragmentTransaction transaction = fmin.beginTransaction();

        ExamResultChapterFragment questionChapterFragment = new ExamResultChapterFragment();
        // Mode "5" makes the chapter fragment count wrong answers per section.
        questionChapterFragment.chapterMode = "5";
        // Hands over the same list instance, so the fragment sees the loaded questions without a
        // copy.
        questionChapterFragment.questions = questions;

        // The chapter tree is looked up by the exam's "subject" id; the fragment reads its
        // "chapters" entry on resume.
        questionChapterFragment.theSubject = GlobalObject.getInstance().getSubjectWithId(examProduct.getString("subject"));
        transaction.replace(R.id.fl_examresult, questionChapterFragment, "ExamResultActivity");
        transaction.commitAllowingStateLoss();
    }
}
