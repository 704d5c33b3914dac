/*
 * Runs a timed exam. It loads the questions listed in the exam object passed as "data", restores
 * any saved answers and elapsed time, and shows one QuestionDetailFragment per question in a
 * ViewPager. Answers live in the shared GlobalObject question-result map keyed by question
 * objectId, which isAllDone, updatePageView and the progress save all read. A Timer posts a
 * message every second to handler, which increments elapsedSeconds and redraws the clock. onStop
 * either writes the map and time to local storage or deletes them, depending on needsave, which
 * the exit dialog and commitExam set before finishing.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionDetailFragment;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExamActivity extends BaseActivity {

    /**
     * Also used as the tag of the answer-sheet fragment placed in question_fragment_content.
     */
    protected static final String TAG = "HomeActivity";

    private TextView exitTV, commitTV, timeTV;
    private ViewPager questionViewPager;
    private Button sheetBtn;

    /**
     * onActivityResult only acts on results carrying this request code.
     */
    private final int REQUEST_CODE_TO_ANSWERSHEET = 1;

    /**
     * Page shown in the ViewPager. It starts at the first unanswered question and follows jumps
     * made from the sheet or from a result.
     */
    private int currentIndex = 0;
    private ArrayList<AVObject> questions = new ArrayList<>();

    /**
     * Exam time in seconds. It is restored from saved progress, incremented once per handler tick
     * and sent to the result screen.
     */
    private int elapsedSeconds = 0;
    AVObject examProduct;//试卷对象
    /**
     * Set to null by stopTimer and recreated by showTimer, since a cancelled Timer cannot schedule
     * new tasks.
     */
    private Timer timer = new Timer();

    /**
     * true makes onStop save progress; false makes it delete the stored progress of this exam.
     */
    private boolean needsave = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exam_activity);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private View fragmentView;


    /**
     * This runs every time the screen stops, including when the app goes to the background, so
     * progress is saved on each stop and not only on exit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!needsave) {
            QuestionVO.clearSingleExam(getApplicationContext(), examProduct.getObjectId());
        }
        if (examProduct != null && needsave) {
            // Saves the whole shared result map and the time as a decimal string, such as "95",
            // keyed by the exam's objectId; receiveQuestions parses it back.
            QuestionVO.writeStrToXml(getApplicationContext(), GlobalObject.getInstance().getQuestionResult(), String.format("%d", elapsedSeconds), examProduct.getObjectId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the Timer's thread so no ticks are posted after the activity is gone.
        stopTimer();
    }

    private void initUI() {
        exitTV = (TextView) findViewById(R.id.textView_back);
        commitTV = (TextView) findViewById(R.id.textView_commit);
        timeTV = (TextView) findViewById(R.id.textView_time);


        exitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm keeps progress for later and cancel abandons it. Both finish, and onStop
                // then saves or clears according to needsave.
                new SweetAlertDialog(ExamActivity.this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("提示")
                        .setContentText("确定要退出当前考试吗")
                        .setConfirmText("先保存，下次再做")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                needsave = true;
                                sDialog.dismissWithAnimation();

                                finish();
                            }
                        })
                        .setCancelText("放弃考试")
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                needsave = false;
                                sDialog.dismissWithAnimation();
                                finish();


                            }
                        })
                        .show();


            }
        });
        commitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits directly when every question is done and otherwise asks first; both
                // paths end in commitExam.
                if (isAllDone()) {
                    commitExam();
                } else {
                    new SweetAlertDialog(ExamActivity.this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("提示")
                            .setContentText("还有题目未做完确定要交卷吗？")
                            .setConfirmText("果断交卷")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismissWithAnimation();

                                    commitExam();

                                }
                            })
                            .setCancelText("再看看")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismissWithAnimation();

                                }
                            })
                            .show();
                }
            }
        });

        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clock pauses while the rest dialog is up. The dialog cannot be dismissed
                // with back or an outside touch, so only its confirm button restarts the clock.
                stopTimer();
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ExamActivity.this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("提示")
                        .setContentText("休息一下")
                        .setConfirmText("继续做题")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                showTimer();
                                sDialog.dismissWithAnimation();
                            }
                        });
                sweetAlertDialog.setCancelable(false);

                sweetAlertDialog.show();

            }
        });


        questionViewPager = (ViewPager) findViewById(R.id.viewpager_question);

        // Must exist before receiveQuestions, whose reply calls notifyDataSetChanged on it.
        adapter = new ExamPageAdapter(getSupportFragmentManager(), this);
        questionViewPager.setAdapter(adapter);

        sheetBtn = (Button) findViewById(R.id.button_sheet);

        fragmentView = findViewById(R.id.question_fragment_content);
        // The sheet container stays hidden until the sheet button fills it and shows it.
        fragmentView.setVisibility(View.GONE);


        initActions();

        // Questions load asynchronously, so the pager stays empty and the clock stopped until the
        // reply arrives.
        receiveQuestions();

        questionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Clears needsave before finish, so onStop deletes the progress of the handed-in exam.
     */
    private void commitExam() {
        Intent intent = new Intent(ExamActivity.this, ExamResultActivity.class);

        intent.putExtra("data", examProduct);
        intent.putExtra("duration", elapsedSeconds);
        startActivity(intent);
        needsave = false;
        finish();
    }

    /**
     * Returns false at the first question with no result entry or with isDone false. With no
     * questions loaded it returns true.
     */
    private boolean isAllDone() {
        for (int i = 0; i < questions.size(); i++) {
            QuestionAppendVO appendVO = GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId());
            if (appendVO == null) {
                return false;
            } else {
                if (appendVO.isDone == false) {
                    return false;
                }
            }
        }
        return true;
    }

    private void initActions() {
        sheetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestionSheetFragment();
            }
        });
    }

    private void showQuestionSheetFragment() {

        if (fragmentView.getVisibility() == View.GONE) {
            fragmentView.setVisibility(View.VISIBLE);
        }

        // A new sheet fragment is built on every open with the current question ids, and it
        // replaces whatever the container held.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ExamSheetFragment questionSheetFragment = new ExamSheetFragment();
        ArrayList<String> questionIds = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            questionIds.add(questions.get(i).getObjectId());
        }
        questionSheetFragment.questionIds = questionIds;
        questionSheetFragment.setQuestionSheetCallBack(new ExamSheetFragment.ExamSheetCallBack() {
            @Override
            public void closeClick() {
                fragmentView.setVisibility(View.GONE);
            }

            @Override
            public void resetClick() {
                // After a reset the pager is notified, and because getItemPosition returns
                // POSITION_NONE every page is rebuilt from the shared answers.
                fragmentView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void clickAtPosition(Integer position) {
                fragmentView.setVisibility(View.GONE);
                currentIndex = position;
                questionViewPager.setCurrentItem(currentIndex);
            }
        });

        ft.replace(R.id.question_fragment_content, questionSheetFragment, TAG);
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, at the cost of the change possibly being lost on restore.
        ft.commitAllowingStateLoss();
    }

    private void updatePageView(List<AVObject> l) {
        questions.clear();
        questions.addAll(l);

        // Moves to the first question with no result or not done. For example, with questions 0
        // and 1 done and no entry for 2, currentIndex becomes 2. If all are done, it keeps its
        // earlier value.
        for (int i = 0; i < questions.size(); i++) {
            QuestionAppendVO appendVO = GlobalObject.getInstance().getQuestionResult().get(questions.get(i).getObjectId());

            if (appendVO == null) {
                currentIndex = i;
                break;
            } else {
                if (appendVO.isDone == false) {
                    currentIndex = i;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
        if (currentIndex < questions.size())
            questionViewPager.setCurrentItem(currentIndex);

        // The clock starts only once the questions are shown.
        showTimer();
    }

    private void updateTimeView() {
        // Minutes are not wrapped into hours: 125 s shows 02:05 and 3725 s shows 62:05.
        int m = elapsedSeconds / 60;
        int s = elapsedSeconds % 60;
        String str = String.format("%02d:%02d", m, s);

        timeTV.setText(String.format("%s", str));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_TO_ANSWERSHEET && resultCode == RESULT_OK && data != null) {
            // A missing index extra falls back to question 0; an index past the end is ignored.
            currentIndex = data.getIntExtra("index", 0);
            if (currentIndex < questions.size())
                questionViewPager.setCurrentItem(currentIndex);
        }
    }


    private void receiveQuestions() {

        // Without an exam object, or when the request returns no questions, a toast is shown and
        // the activity finishes.
        examProduct = getIntent().getParcelableExtra("data");
        if (examProduct != null) {
            DDHudView.getInstance().show(this);
            QuestionVO.requestQuestionWithObjectIds(examProduct.getList("questionIds"), new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> list) {
                    DDHudView.getInstance().hide();
                    if (list != null && list.size() > 0) {
                        HashMap<String, Object> data = QuestionVO.loadResultFromXml(getApplicationContext(), examProduct.getObjectId());
                        // An empty map means nothing was saved for this exam, so time starts at 0
                        // and the shared answer map is left as it is.
                        if (data.size() > 0) {
                            // duration was written as a decimal string by onStop. The saved
                            // answers are then merged into the shared map, overwriting entries
                            // with the same question id.
                            elapsedSeconds = Integer.parseInt(data.get("duration").toString());
                            HashMap<String, QuestionAppendVO> res = (HashMap<String,QuestionAppendVO>) data.get("result");
                            for (String key : res.keySet()) {
                                GlobalObject.getInstance().getQuestionResult().put(key, res.get(key));
                            }
                        }
                        updatePageView(list);
                    } else {
                        Toast.makeText(ExamActivity.this, "暂无考题", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } else {
            Toast.makeText(ExamActivity.this, "暂无考题", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so they only send message 1 here. This Handler is
     * created with the activity on the main thread, and it is what changes the count and the view.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                elapsedSeconds++;
                updateTimeView();
            }
            super.handleMessage(msg);
        }
    };

    private void showTimer() {
        if (timer == null) { // new一个Timer,并可以赋初值
            timer = new Timer();
        }
        // A delay of 0 and a period of 1000 ms give one tick at once and then one per second. Each
        // call adds another task to the current Timer.
        timer.schedule(new TimerTask() {
            public void run() {
                android.os.Message message = new android.os.Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 0, 1000); //1000毫秒告诉程序跑一次此程序，1000为1秒
    }

    private void stopTimer() {
        if (timer != null) { // 对Timer进行非空判断,防止报错
            timer.cancel(); // 取消Timer
            timer = null;
        }
    }

    /**
     * Swaps in a new question list and falls back to page 0 when currentIndex no longer fits.
     */
    private void reloadData(List<AVObject> l) {
        questions.clear();
        questions.addAll(l);
        if (currentIndex >= questions.size())
            currentIndex = 0;
        adapter.notifyDataSetChanged();

    }


    /**
     * Serves one QuestionDetailFragment per entry of questions, building each one on demand.
     */
    private class ExamPageAdapter extends FragmentStatePagerAdapter {
        private Context context;

        public ExamPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public ExamPageAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return questions.get(position).getString("title");
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The label is the 1-based position over the total; position 2 of 10 gives "3/10".
            QuestionDetailFragment fragment = new QuestionDetailFragment(questions.get(position), String.format("%d/%d", position + 1, questions.size()), context);
            fragment.setQuestionDetailCallBack(new QuestionDetailFragment.QuestionDetailCallBack() {
                @Override
                public void next() {
                    // next moves one page forward and does nothing on the last question.
                    if (questions.size() > questionViewPager.getCurrentItem() + 1)
                        questionViewPager.setCurrentItem(questionViewPager.getCurrentItem() + 1);
                }
            });
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page
            // instead of keeping the existing fragments.
            return POSITION_NONE;
        }
    }


    /**
     * Assigned in initUI before questions load; the sheet reset and updatePageView use it.
     */
    private ExamPageAdapter adapter;


}
