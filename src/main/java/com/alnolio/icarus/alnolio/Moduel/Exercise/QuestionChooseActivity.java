/*
 * Lets the user pick a subject, a question count, a real-exam filter, a question type and a
 * wrong-answer filter, then fetches matching questions from the cloud and opens QuestionActivity
 * with a random selection of their ids. Each tap view opens a wheel picker whose callback writes
 * one selection field and calls the matching update method to refresh its label. The commit button
 * first checks that a user is logged in, then asks GlobalObject whether the chosen subject is
 * authorized. Only on a true answer does it build and run the query; otherwise it shows the
 * purchase alert.
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.bigkoo.pickerview.OptionsPickerView;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class QuestionChooseActivity extends BaseActivity {

    private View subjectTapView, countTapView, realTapView, typeTapView, wrongTapView;
    private Button commitBtn;
    private TextView subjectTV, countTV, realTV, typeTV, wrongTV;

    /**
     * Starts as the id of the subject that GlobalObject holds as current, is replaced by the
     * subject picker, and is read by updateSubject, the authorization check and the query.
     */
    private String subjectId = GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString();
    /**
     * Default count, equal to counts[1]; the count picker replaces it by parsing the chosen counts
     * entry.
     */
    private Integer qCount = 50;
    /**
     * realTag, typeTag and wrongTag hold raw picker indexes into reals, types and wrongs, so they
     * always stay within those arrays; index 0 adds no filter in searchQuestionChoose.
     */
    private Integer realTag = 0;
    private Integer typeTag = 0;
    private Integer wrongTag = 0;

    /**
     * Kept as strings because the same arrays are shown in the pickers; only counts is parsed back
     * to a number.
     */
    private String[] counts = {"30", "50", "80", "100"};
    private String[] reals = {"不限", "只选真题", "不选真题"};
    private String[] types = {"不限", "单选题", "多选题", "分析题"};
    private String[] wrongs = {"不限", "错1次", "错2次", "错3次及以上"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.question_choose_activity);

        /* ***************************************************************
         * 初始化控件和事件
         * ***************************************************************
         */
        subjectTapView = (View) findViewById(R.id.view_tapSubject);
        countTapView = (View) findViewById(R.id.view_tapCount);
        realTapView = (View) findViewById(R.id.view_tapReal);
        typeTapView = (View) findViewById(R.id.view_tapType);
        wrongTapView = (View) findViewById(R.id.view_tapWrong);

        commitBtn = (Button) findViewById(R.id.button_commit);

        subjectTV = (TextView) findViewById(R.id.textView_subject);
        countTV = (TextView) findViewById(R.id.textView_count);
        realTV = (TextView) findViewById(R.id.textView_real);
        typeTV = (TextView) findViewById(R.id.textView_type);
        wrongTV = (TextView) findViewById(R.id.textView_wrong);

        // Each tap view opens its own picker; none of them runs a query, only the commit button
        // does.
        subjectTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectPicker();
            }
        });

        countTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountPicker();
            }
        });

        realTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRealPicker();
            }
        });

        typeTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker();
            }
        });

        wrongTapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWrongPicker();
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitQuestionChoose();
            }
        });

        /* ***************************************************************
         * 页面出现之前的各种配置
         * ***************************************************************
         */
        updateSubject();
        // Together with updateSubject above, these fill every label from the field defaults, so
        // before any picker is used the screen shows the current subject, 50 and index 0 of each
        // option array.
        updateCount();
        updateReal();
        updateType();
        updateWrong();
    }

    private void updateSubject() {
        // Looks the subject up again by id on every call, so a subject picked later is shown from
        // the same map GlobalObject uses.
        HashMap subject = GlobalObject.getInstance().getSubjectWithId(subjectId);
        String title = subject.get("title").toString();
        if (title != null) {
            subjectTV.setText(title);
        }
    }

    private void updateCount() {
        // qCount is always one of the counts values, so the label shows 30, 50, 80 or 100.
        countTV.setText(String.format("%d", qCount));
    }

    private void updateReal() {
        // realTag comes straight from the picker index over reals, so this lookup cannot go out of
        // range.
        realTV.setText(reals[realTag]);
    }

    private void updateType() {
        typeTV.setText(types[typeTag]);
    }

    private void updateWrong() {
        wrongTV.setText(wrongs[wrongTag]);
    }

    /* ***************************************************************
     * popup选择器
     * ***************************************************************
     */
    //科目选择
    private void showSubjectPicker() {
        // options1 is an index into the same subject-name list passed to setPicker below; the name
        // is mapped back to its subject map and then to its id. setSelectOptions(0) opens the
        // wheel on the first entry each time, not on the current choice.
        OptionsPickerView optionsPV = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String subjectName = GlobalObject.getInstance().getSubjectnames().get(options1);
                HashMap subject = GlobalObject.getInstance().getSujectWithName(subjectName);
                subjectId = subject.get("subjectId").toString();
                updateSubject();
            }
        }).setTitleText("请选择科目")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setBackgroundId(0x66000000)  //设置外部遮罩颜色
                .build();

        // The list given here fixes what options1 means in the callback, so it must be the same
        // list read there.
        optionsPV.setPicker(GlobalObject.getInstance().getSubjectnames());
        optionsPV.show();
    }

    //题量选择
    private void showCountPicker() {
        OptionsPickerView optionsPV = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                qCount = Integer.parseInt(counts[options1]);
                updateCount();
            }
        }).setTitleText("请选择题量")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setBackgroundId(0x66000000)  //设置外部遮罩颜色
                .build();

        optionsPV.setPicker(Arrays.asList(counts));
        optionsPV.show();
    }

    //真题选择
    private void showRealPicker() {
        OptionsPickerView optionsPV = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                realTag = options1;
                updateReal();
            }
        }).setTitleText("请选择")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setBackgroundId(0x66000000)  //设置外部遮罩颜色
                .build();

        optionsPV.setPicker(Arrays.asList(reals));
        optionsPV.show();
    }

    //题型选择
    private void showTypePicker() {
        OptionsPickerView optionsPV = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                typeTag = options1;
                updateType();
            }
        }).setTitleText("请选择题型")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setBackgroundId(0x66000000)  //设置外部遮罩颜色
                .build();

        optionsPV.setPicker(Arrays.asList(types));
        optionsPV.show();
    }

    //错题选择
    private void showWrongPicker() {
        OptionsPickerView optionsPV = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                wrongTag = options1;
                updateWrong();
            }
        }).setTitleText("请选择错题")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isCenterLabel(false)
                .setBackgroundId(0x66000000)  //设置外部遮罩颜色
                .build();

        optionsPV.setPicker(Arrays.asList(wrongs));
        optionsPV.show();
    }


    /* ***************************************************************
     * 根据选择条件生成试题
     * ***************************************************************
     */
    private void commitQuestionChoose() {
        // Without a logged-in user, only a toast is shown; neither the authorization check nor the
        // query runs.
        if (AVUser.getCurrentUser() == null) {
            Toast.makeText(this, "请登录或注册", Toast.LENGTH_SHORT).show();
            return;
        }

        // The answer arrives through a callback, so the search or the purchase alert starts after
        // this method has returned; the alert gets "subject" and the chosen id.
        GlobalObject.getInstance().isAuthoredWithData(subjectId, new RequestBoolInterface() {
            @Override
            public void done_bool(boolean bool) {
                if (bool) {
                    searchQuestionChoose();
                }
                else {
                    showPurchaseAlert("subject", subjectId);
                }
            }
        });
    }


    private void searchQuestionChoose() {
        // The hud stays visible until the query callback hides it.
        DDHudView.getInstance().show(this);

        // At most 1000 rows come back even if more match, so the pool that qCount ids are drawn
        // from is capped at 1000.
        AVQuery<AVObject> query = new AVQuery<AVObject>("new_question");
        query.limit(1000);
        query.whereEqualTo("subject", subjectId);

        //真题选择
        if (realTag == 1) {
            // realTag 1 keeps rows with year below 3000 and realTag 2 rows above it; a year of
            // exactly 3000 matches neither filter.
            query.whereLessThan("year", 3000);
        }
        else if (realTag == 2) {
            query.whereGreaterThan("year", 3000);
        }

        //题型选择
        if (typeTag == 1) {
            // qType is compared as a string, so the values "1", "2" and "3" must match how the
            // field is stored.
            query.whereEqualTo("qType", "1");
        }
        else if (typeTag == 2) {
            query.whereEqualTo("qType", "2");
        }
        else if (typeTag == 3) {
            query.whereEqualTo("qType", "3");
        }

        //错题
        List<DBQuestion> dbQuestionList = DBSurveyorManager.findMyWrongDBQuestionsByCount(wrongTag);
        // The objectId restriction is added whenever a wrong count is picked. With no matching
        // local records, the id list is empty and no question matches.
        if (wrongTag > 0) {
            // Builds the id list from the local wrong-answer records returned above.
            ArrayList<String> questionIdList = new ArrayList<String>();
            // The null check in the loop condition treats a null result the same as an empty one.
            for (int i = 0; dbQuestionList != null && i < dbQuestionList.size(); i++) {
                String questionId = dbQuestionList.get(i).getObjectId();
                questionIdList.add(questionId);
            }

            // Restricts results to the ids collected above; combined with the other filters, a
            // question must meet all of them.
            query.whereContainedIn("objectId", questionIdList);
        }

        //随机查询
        Random rand = new Random();
        // Three sort keys are drawn at random from subkey, ascending for k 0 and 2 and descending
        // for k 1; for example draws 4, 1 and 6 sort by content ascending, then chapter
        // descending, then objectId ascending. The same key can be drawn twice. With the 1000-row
        // limit, this order decides which rows come back when more than 1000 match.
        String subkey[] = {"subject", "chapter", "section", "questionId", "content", "analysis", "objectId"};
        int length = subkey.length;
        for (int k = 0; k < 3; k++) {
            if (k % 2 == 0) {
                query.addAscendingOrder(subkey[rand.nextInt(length)]);
            }
            else {
                query.addDescendingOrder(subkey[rand.nextInt(length)]);
            }
        }
        // Asks the server to embed the objects referenced by point and doc in each result instead
        // of returning bare pointers.
        query.include("point");
        query.include("doc");

        //查询开始
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // The hud is hidden first so it goes away on every path. A failed query is told
                // apart from one that found nothing.
                DDHudView.getInstance().hide();

                if (list != null && list.size() > 0) {
                    ArrayList<String> questionList = new ArrayList<String>();

                    // qCount different ids are drawn: list is shuffled and its first qCount are
                    // taken. For example, 120 results and qCount 50 give 50 ids.
                    if (list.size() > qCount) {
                        Collections.shuffle(list);
                        for (int i = 0; i < qCount; i++) {
                            questionList.add(list.get(i).getObjectId());
                        }
                    }
                    else {
                        // With at most qCount results, all of them are used in the order the
                        // server returned; for example 30 results with qCount 50 give 30 ids.
                        for (int i = 0; i < list.size(); i++) {
                            questionList.add(list.get(i).getObjectId());
                        }
                    }

                    Intent intent = new Intent(QuestionChooseActivity.this, QuestionActivity.class);
                    // An ArrayList of strings is stored as a Serializable extra under "data", so
                    // the receiving screen must read it with that key.
                    intent.putExtra("data", questionList);
                    // The global mode is set before startActivity, so it is already "customer"
                    // when the next screen starts.
                    GlobalObject.getInstance().questionMode = "customer";
                    startActivity(intent);
                }
                else {
                    // An exception means the load failed and a network message is shown; a null
                    // exception with no rows means no question met the filters.
                    Toast.makeText(QuestionChooseActivity.this, e != null ? "加载失败，请检查网络并重试" : "未找到你想要的试题", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
