/*
 * Shows one question (an AVObject) with its option list, records the user's taps in a
 * QuestionAppendVO, and redraws the screen from that record. The record sits in GlobalObject's
 * question-result map, keyed by the question's object id. onCreateView and onResume fetch it from
 * there, or create and store an empty one, before any drawing. Each tap or button press changes
 * the record, then calls updateView, which rebuilds the options and shows or hides the result,
 * chapter, point, doc and analysis views. Results go to saveSingleQuestionToDB, and
 * QuestionDetailCallBack.next() is called to move on when a preference allows it. Behavior splits
 * on whether GlobalObject's questionMode is "examing".
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBQuestion;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.AnswerAppendVO;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.zzhoujay.richtext.RichText;

import java.util.HashMap;
import java.util.List;

public class QuestionDetailFragment extends Fragment {
    /**
     * Set by the host through setQuestionDetailCallBack; when null, the auto-advance paths skip
     * next().
     */
    public QuestionDetailCallBack questionDetailCallBack;

    /**
     * Single hook the fragment uses to ask its host to show the following question.
     */
    public interface QuestionDetailCallBack {
        void next();
    }


    /**
     * Bound in onCreateView but not read again by any method here.
     */
    private View AllAnalysisView;

    private TextView questionSortTV;
    private TextView quesetionCategoryTV;
    private TextView quesetionRealTV;
    private TextView questionWrongTV;
    private TextView questionContentTV;
    private LinearLayout answersLinear;
    private LinearLayout answerResultLinear;

    private Button commitBtn;

    private Button showAnalysisBtn;
    private Button readBtn;
    private TextView questionAnalysisTV;
    private View chapterCell;
    private View sectionCell;
    private View docCell;

    /**
     * Points to the same object held in GlobalObject's question-result map, so changes made here
     * show up for any other reader of that map without another put.
     */
    QuestionAppendVO questionAppendVO = null;

    /**
     * Equals TAG1401, so subtracting it from an option view's id gives back the option's index in
     * the "answers" list.
     */
    private int baseTag = 1000;

    /**
     * Six consecutive view ids, 1000 to 1005, one for each of the first six option slots.
     */
    @IdRes int TAG1401 = 1000;
    int TAG1402 = 1001;
    int TAG1403 = 1002;
    int TAG1404 = 1003;
    int TAG1405 = 1004;
    int TAG1406 = 1005;

    private AVObject question;
    /**
     * Text shown in the header sort label, as passed to the constructor or read back from the
     * arguments.
     */
    private String sortStr;

    /**
     * Set only by the argument constructor and not read by any method here.
     */
    private Context context;

    /**
     * No-arg constructor; the fields are then empty until onCreate reads the arguments bundle.
     */
    public QuestionDetailFragment() {
    }

    /**
     * State comes in through the constructor and is kept in the arguments bundle too, so a
     * fragment the system recreates through the no-arg constructor reads it back in onCreate.
     */
    public QuestionDetailFragment(AVObject question, String sort, Context context) {
        this.sortStr = sort;
        this.question = question;
        this.context = context;
        Bundle args = new Bundle();
        args.putParcelable("question", question);
        args.putString("sort", sort);
        setArguments(args);
    }

    /**
     * May be called before or after the view exists, since the callback is read only when a tap or
     * commit happens.
     */
    public void setQuestionDetailCallBack(QuestionDetailCallBack callBack) {
        this.questionDetailCallBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields set by the argument constructor take priority; the bundle is read only when the
        // constructor left question empty.
        if (question == null && getArguments() != null) {
            question = getArguments().getParcelable("question");
            sortStr = getArguments().getString("sort");
        }
    }

    /**
     * Full redraw from questionAppendVO; every step reads that field, so it must be set before
     * this runs.
     */
    private void updateView() {
        updateAnswerLinear();
        updateAnswerResultView();
        updateChapterCellView();
        updateSectionCellView();
        updateDocCellView();
        updateAnalysisView();
        updateReadBtn();
    }

    /**
     * Wired only to the commit button, which has a nonzero height only for the "多选题" type. A
     * question already done is left as it is, and a commit with nothing chosen changes nothing.
     */
    private void handleWhenCommit() {
        if (questionAppendVO.isDone) {
            return;
        }

        if (!isDoneAnswer()) {

        } else {
            // Done is set before updateView so the redraw shows the marks and the result row.
            questionAppendVO.isDone = true;
            // An option gets an entry once it has been tapped, and the entry's isRight says
            // whether the option itself is correct. So this is true when every chosen option is a
            // correct one. For example, with A and C correct and only A chosen, the result is true.
            questionAppendVO.isRight = chooseAnswersRight();
            updateView();

            //将结果对入库
            if (question != null) {
                GlobalObject.getInstance().saveSingleQuestionToDB(question);
            }

            // In exam mode a commit moves on whenever the exam-done preference (default true) is
            // on. In other modes it moves on only when the answer is right and the exercise
            // preference (default true) is on.
            if (GlobalObject.getInstance().questionMode == "examing") {
                if (UserDefaults.readBool(UserDefaults.getExamDoneKey(), true) && questionAppendVO.isDone) {
                    //自动跳转下一题
                    if (questionDetailCallBack != null) {
                        questionDetailCallBack.next();
                    }
                }
            } else {
                if (UserDefaults.readBool(UserDefaults.getExerciseDoneRightKey(), true) && questionAppendVO.isRight) {
                    //自动跳转下一题
                    if (questionDetailCallBack != null) {
                        questionDetailCallBack.next();
                    }
                }
            }
        }
    }

    /**
     * Binds every widget, loads or creates the result record, wires the listeners, fills the
     * header and content, then draws the state once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.question_detail_fragment, null);

        AllAnalysisView = view.findViewById(R.id.linear_analysis);
        questionSortTV = (TextView) view.findViewById(R.id.TextView_head_sort);
        quesetionCategoryTV = (TextView) view.findViewById(R.id.TextView_head_category);
        quesetionRealTV = (TextView) view.findViewById(R.id.TextView_head_real);
        questionWrongTV = (TextView) view.findViewById(R.id.TextView_head_wrong);
        questionContentTV = (TextView) view.findViewById(R.id.textView_question_content);

        answersLinear = (LinearLayout) view.findViewById(R.id.linear_answers_choose);

        commitBtn = (Button) view.findViewById(R.id.button_commit);

        answerResultLinear = (LinearLayout) view.findViewById(R.id.linear_answer_result);

        showAnalysisBtn = (Button) view.findViewById(R.id.button_show_analysis);
        readBtn = (Button) view.findViewById(R.id.button_show_read);
        chapterCell = view.findViewById(R.id.chapter_cell);
        sectionCell = view.findViewById(R.id.section_cell);
        docCell = view.findViewById(R.id.doc_cell);
        questionAnalysisTV = (TextView) view.findViewById(R.id.textView_analysis_content);

        // Without a question or an object id there is no key for the result map, so the view comes
        // back with widgets bound but no listeners, content or state.
        if (question == null || question.getObjectId() == null) {
            return view;
        }
        // Reusing the stored record brings back earlier picks when the question is shown again. An
        // empty record is put into the map so later taps are kept there.
        questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(question.getObjectId());
        if (questionAppendVO == null && question.getObjectId() != null) {
            questionAppendVO = new QuestionAppendVO();
            GlobalObject.getInstance().getQuestionResult().put(question.getObjectId(), questionAppendVO);
        }

        // The chapter cell opens the point list with type "section" and the question's section
        // string; a question without a section does nothing.
        chapterCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question.getString("section")!= null) {
                    Intent intent = new Intent(getActivity(), PointListActivity.class);
                    intent.putExtra("type", "section");
                    intent.putExtra("data", question.getString("section"));
                    getActivity().startActivity(intent);
                }
            }
        });

        // The section cell opens the point list with type "single" and the question's "point"
        // object.
        sectionCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question.getAVObject("point") != null) {
                    Intent intent = new Intent(getActivity(), PointListActivity.class);
                    intent.putExtra("type", "single");
                    intent.putExtra("data", question.getAVObject("point"));
                    getActivity().startActivity(intent);
                }
            }
        });

        // Passes the question's "doc" object under the extra key "docment", as the document screen
        // reads it.
        docCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question.getAVObject("doc") != null) {
                    Intent intent = new Intent(getActivity(), DocumentDetailActivity.class);
                    intent.putExtra("docment", question.getAVObject("doc"));
                    getActivity().startActivity(intent);
                }
            }
        });

        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleWhenCommit();
            }
        });

        // For the "分析题" type, the first press marks the question done and right without any option
        // chosen, which reveals the analysis. No DB save happens here, and once done, further
        // presses do nothing.
        showAnalysisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QuestionVO.getQuestionType(question).equals("分析题")) {
                    if (!questionAppendVO.isDone) {
                        questionAppendVO.isDone = true;
                        questionAppendVO.isRight = true;
                        updateView();
                    }
                }
            }
        });

        // Same effect as the show-analysis button, for "分析题" questions only.
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QuestionVO.getQuestionType(question).equals("分析题")) {
                    if (!questionAppendVO.isDone) {
                        questionAppendVO.isDone = true;
                        questionAppendVO.isRight = true;
                        updateView();
                    }
                }
            }
        });

        // The header labels are filled once here; updateView does not touch them.
        questionSortTV.setText(sortStr);

        updateCategoryView();
        updateRealView();
        updateWrongView();

        // A missing "content" becomes an empty string; otherwise its string form goes through
        // decryptContent before display.
        String question_content = question.get("content") == null ? "" : GlobalObject.decryptContent(question.get("content").toString());
        // Wrapped in an <a> element so RichText treats it as HTML, the same way every option and
        // the analysis are rendered.
        RichText.fromHtml(String.format("<a>%s</a>", question_content)).into(questionContentTV);

        // Runs once, because the question type that decides the commit button's height does not
        // change.
        updateCommitBtn();
        updateView();
        return view;
    }

    private void updateCategoryView() {
        quesetionCategoryTV.setText(QuestionVO.getQuestionType(question));
    }

    /**
     * Hides the label by giving it zero width, so its space collapses while visibility stays as
     * set in the layout. For a real question with year 2015 the text is "2015真题".
     */
    private void updateRealView() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) quesetionRealTV.getLayoutParams();
        if (QuestionVO.isReal(question) == false) {
            layoutParams.width = 0;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            quesetionRealTV.setText(String.format("%s真题", question.get("year")));
        }
        quesetionRealTV.setLayoutParams(layoutParams);
    }

    /**
     * Reads the wrong count from the local DB record. With no record or a count of 0 the label
     * gets zero width; with 3 it reads "错3次". It runs only from onCreateView, so it reflects the
     * count when the view was built.
     */
    private void updateWrongView() {
        DBQuestion dbQuestion = DBSurveyorManager.findQuestion(question.getObjectId());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) questionWrongTV.getLayoutParams();
        if (dbQuestion != null) {
            if (dbQuestion.getWrongCount() == 0) {
                layoutParams.width = 0;
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                questionWrongTV.setText(String.format("错%d次", dbQuestion.getWrongCount()));
            }
        } else {
            layoutParams.width = 0;
        }

        questionWrongTV.setLayoutParams(layoutParams);
    }

    /**
     * The read button shows only for "分析题". Once the question is done it is disabled and gets the
     * #e0e0e0 background; until then it is enabled with the #FB6900 background.
     */
    private void updateReadBtn() {
        if (QuestionVO.getQuestionType(question).equals("分析题")) {
            readBtn.setVisibility(View.VISIBLE);
        } else {
            readBtn.setVisibility(View.GONE);
        }

        if (questionAppendVO.isDone) {
            readBtn.setEnabled(false);
            readBtn.setBackgroundColor(Color.parseColor("#e0e0e0"));
        } else {
            readBtn.setEnabled(true);
            readBtn.setBackgroundColor(Color.parseColor("#FB6900"));
        }
    }

    /**
     * Layout heights are in pixels, so the commit button is 60 px tall for "多选题" and collapsed to
     * 0 for any other type.
     */
    private void updateCommitBtn() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commitBtn.getLayoutParams();
        if (QuestionVO.getQuestionType(question).equals("多选题") == false) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = 60;
        }
        commitBtn.setLayoutParams(layoutParams);
    }

    /**
     * True as soon as one record entry has isChoose set. An empty map, or one whose entries were
     * all tapped twice, gives false.
     */
    private boolean isDoneAnswer() {

        for (String key : questionAppendVO.answersResult.keySet()) {
            if (questionAppendVO.answersResult.get(key).isChoose) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only entries in the map are checked, and an empty map gives true. For example, A chosen and
     * correct with B chosen and wrong gives false.
     */
    private boolean chooseAnswersRight() {
        for (String key : questionAppendVO.answersResult.keySet()) {
            if (questionAppendVO.answersResult.get(key).isChoose && questionAppendVO.answersResult.get(key).isRight == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * The index must fall inside the "answers" list. Each answer map is expected to hold
     * "isCorrect", and only the string "1" counts as correct.
     */
    private boolean chooseSingleAnswerRight(int index) {
        if (question.getList("answers") != null) {
            List<HashMap<String, Object>> answers = question.getList("answers");
            if (answers.get(index) != null) {
                if (answers.get(index).get("isCorrect").equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Index 3 gives 1003. Any index outside 0 to 5 falls back to 1000.
     */
    private int getAnswerTextId(int index) {
        int tagIndex = TAG1401;
        switch (index) {
            case 0:
                tagIndex = TAG1401;
                break;
            case 1:
                tagIndex = TAG1402;
                break;
            case 2:
                tagIndex = TAG1403;
                break;
            case 3:
                tagIndex = TAG1404;
                break;
            case 4:
                tagIndex = TAG1405;
                break;
            case 5:
                tagIndex = TAG1406;
                break;
            default:
                tagIndex = TAG1401;
                break;
        }

        return tagIndex;
    }

    /**
     * Finds the option view that updateAnswerLinear built for that index, through its assigned id.
     */
    private TextView getAnswerTextView(int index) {

        return (TextView) answersLinear.findViewById(getAnswerTextId(index));

    }

    /**
     * Rebuilds every option view from the question and the record, so the colors and marks always
     * match the current state after any change.
     */
    private void updateAnswerLinear() {

        if (GlobalObject.getInstance().questionMode == "examing") {
            answersLinear.setEnabled(true);
        } else {
            if (questionAppendVO != null && questionAppendVO.isDone) {
                answersLinear.setEnabled(false);
            } else {
                answersLinear.setEnabled(true);
            }
        }

        // Old option views are cleared first, so repeated redraws do not stack duplicates.
        answersLinear.removeAllViews();

        if (question.getList("answers") != null) {
            List<HashMap<String, Object>> answers = question.getList("answers");

            for (int i = 0; i < answers.size(); i++) {
                TextView textView = new TextView(getActivity());
                textView.setTextColor(Color.GRAY);
                textView.setBackgroundColor(Color.parseColor("#00e0e0e0"));
                textView.setTextSize(18);
                // The id carries the option's position, so the click handler finds its answer as
                // id minus baseTag.
                textView.setId(getAnswerTextId(i));

                // Label is the index name from getAnswerIndexName, two spaces, then the option
                // content.
                String string = String.format("%s  %s",
                        QuestionVO.getAnswerIndexName(i),
                        answers.get(i).get("content").toString());

                HashMap<String, Object> answer = (HashMap) question.getList("answers").get(i);

                int textColor = Color.GRAY;


                // In exam mode only the chosen state is shown, with #1296db text; right and wrong
                // are never marked.
                if (GlobalObject.getInstance().questionMode == "examing") {
                    if (questionAppendVO.answersResult.get(answer.get("answerId")) != null) {
                        if (questionAppendVO.answersResult.get(answer.get("answerId")).isChoose) {
                            textColor = Color.parseColor("#1296db");
                        }

                    }
                } else {
                    if (questionAppendVO.answersResult.get(answer.get("answerId")) != null) {
                        AnswerAppendVO answerAppendVO = questionAppendVO.answersResult.get(answer.get("answerId"));

                        // After a practice answer is finished, a chosen correct option shows "✓"
                        // in #2DC163 and a chosen wrong one shows "✗" in red. An entry whose
                        // isChoose is false keeps its index name and gray text.
                        if (questionAppendVO.isDone) {
                            if (answerAppendVO.isChoose) {
                                if (answerAppendVO.isRight) {
                                    textColor = Color.parseColor("#2DC163");
                                    //正确
                                    string = String.format("%s  %s", "✓", answers.get(i).get("content").toString());
                                } else {
                                    textColor = Color.RED;
                                    //错误
                                    string = String.format("%s  %s", "✗", answers.get(i).get("content").toString());
                                }
                            }
                        } else {
                            if (answerAppendVO.isChoose) {
                                textColor = Color.parseColor("#1296db");
                                //已选
                            }
                        }

                    } else {
                        if (questionAppendVO.isDone) {
                            if (answer.get("isCorrect").equals("1")) {
                                textColor = Color.parseColor("#2DC163");
                                //正确
                                string = String.format("%s  %s", "✓", answers.get(i).get("content").toString());
                            }
                        }
                    }
                }

                // The color is set after RichText has filled the view.
                string = String.format("<a>%s</a>", string == null ? "" : string);
                RichText.fromHtml(string)
                        .into(textView);

                textView.setTextColor(textColor);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are 10 px on every side of each option row.
                layoutParams.setMargins(10, 10, 10, 10);

                textView.setLayoutParams(layoutParams);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In exam mode taps are always accepted, even after the question is done,
                        // so the choice can be changed at any time. Each tap rewrites the record
                        // and saves it.
                        if (GlobalObject.getInstance().questionMode == "examing") {
                            // For example, the third option has id 1002, so it reads answers index
                            // 1002 - 1000 = 2.
                            HashMap<String, Object> answerVO = (HashMap<String, Object>) question.getList("answers").get(v.getId() - baseTag);
                            AnswerAppendVO appendVO;
                            if (questionAppendVO.answersResult.get(answerVO.get("answerId")) == null) {
                                appendVO = new AnswerAppendVO();
                                // The key stored is answerId's string form, while lookups pass the
                                // raw value; the two match when answerId is a String.
                                questionAppendVO.answersResult.put(answerVO.get("answerId").toString(), appendVO);
                            } else {
                                appendVO = questionAppendVO.answersResult.get(answerVO.get("answerId"));
                            }
                            // Toggling means a second tap on a chosen option unchooses it.
                            appendVO.isChoose = !appendVO.isChoose;
                            // The entry's isRight says whether this option is a correct one, not
                            // whether choosing it was right.
                            appendVO.isRight = chooseSingleAnswerRight(v.getId() - baseTag);

                            // For "单选题", every other entry is unchosen, so at most one option
                            // stays chosen.
                            if (QuestionVO.getQuestionType(question).equals("单选题")) {
                                for (String key : questionAppendVO.answersResult.keySet()) {
                                    if (!key.equals(answerVO.get("answerId"))) {
                                        AnswerAppendVO answerAppendVO = questionAppendVO.answersResult.get(key);
                                        if (answerAppendVO != null) {
                                            answerAppendVO.isChoose = false;
                                        }
                                    }
                                }
                            }

                            boolean hasChoiced = false;
                            for (String key : questionAppendVO.answersResult.keySet()) {
                                AnswerAppendVO answerAppendVO = questionAppendVO.answersResult.get(key);
                                if (answerAppendVO != null && answerAppendVO.isChoose) {
                                    hasChoiced = true;
                                }
                            }

                            // The question counts as done while any option is chosen. It is right
                            // when every chosen option is a correct one.
                            if (hasChoiced == true) {
                                questionAppendVO.isDone = true;
                                questionAppendVO.isRight = chooseAnswersRight();
                            } else {
                                questionAppendVO.isDone = false;
                            }

                            //将结果对入库
                            if (question != null) {
                                // Every exam-mode tap re-stores the record under the object id and
                                // writes the question to the DB.
                                GlobalObject.getInstance().getQuestionResult().put(question.getObjectId(), questionAppendVO);
                                GlobalObject.getInstance().saveSingleQuestionToDB(question);
                            }
                        } else {
                            // Outside exam mode a finished question ignores further taps.
                            if (questionAppendVO.isDone) {
                                return;
                            }

                            HashMap<String, Object> answerVO = (HashMap<String, Object>) question.getList("answers").get(v.getId() - baseTag);
                            AnswerAppendVO appendVO;
                            if (questionAppendVO.answersResult.get(answerVO.get("answerId")) == null) {
                                appendVO = new AnswerAppendVO();
                                questionAppendVO.answersResult.put(answerVO.get("answerId").toString(), appendVO);
                            } else {
                                appendVO = questionAppendVO.answersResult.get(answerVO.get("answerId"));
                            }
                            appendVO.isChoose = !appendVO.isChoose;
                            appendVO.isRight = chooseSingleAnswerRight(v.getId() - baseTag);


                            // A "单选题" question is finished by its first tap, and it is right only
                            // when the tapped option is correct. Other types only toggle here and
                            // are finished through the commit button.
                            if (QuestionVO.getQuestionType(question).equals("单选题")) {
                                questionAppendVO.isDone = true;
                                questionAppendVO.isRight = chooseSingleAnswerRight(v.getId() - baseTag);

                                if (QuestionVO.getQuestionType(question).equals("单选题")) {
                                    for (String key : questionAppendVO.answersResult.keySet()) {
                                        if (!key.equals(answerVO.get("answerId"))) {
                                            AnswerAppendVO answerAppendVO = questionAppendVO.answersResult.get(key);
                                            if (answerAppendVO != null) {
                                                answerAppendVO.isChoose = false;
                                            }
                                        }
                                    }
                                }

                                //将结果对入库
                                if (question != null) {
                                    // Only the finishing single-choice tap is saved here;
                                    // multi-choice picks are saved by handleWhenCommit.
                                    GlobalObject.getInstance().saveSingleQuestionToDB(question);
                                }
                            }
                        }

                        // The redraw comes before the advance check, so the marks are drawn before
                        // the host is asked to move on.
                        updateView();

                        // In exam mode only a finished "单选题" advances, and only with the exam
                        // preference on. Elsewhere any tap that leaves the record right advances
                        // when the exercise preference is on.
                        boolean isExpectNext = false;
                        if (GlobalObject.getInstance().questionMode == "examing") {
                            if (UserDefaults.readBool(UserDefaults.getExamDoneKey(), true) && questionAppendVO.isDone) {
                                if (QuestionVO.getQuestionType(question).equals("单选题")) {
                                    isExpectNext = true;
                                }
                            }
                        } else {
                            if (UserDefaults.readBool(UserDefaults.getExerciseDoneRightKey(), true) && questionAppendVO.isRight) {
                                isExpectNext = true;
                            }
                        }
                        if (isExpectNext == true) {
                            if (questionDetailCallBack != null)
                                questionDetailCallBack.next();
                        }
                    }
                });


                answersLinear.addView(textView);
            }
        }
    }

    /**
     * Runs after onCreateView as well, so on first display updateView runs a second time. The
     * record is re-read in case the map now holds a different object for this id.
     */
    @Override
    public void onResume() {
        super.onResume();

        questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(question.getObjectId());
        if (questionAppendVO == null && question.getObjectId() != null) {
            questionAppendVO = new QuestionAppendVO();
            GlobalObject.getInstance().getQuestionResult().put(question.getObjectId(), questionAppendVO);
        }

        updateView();
    }

    /**
     * Joins the index names of every option whose "isCorrect" is "1". With options 0 and 2
     * correct, it returns the names for 0 and 2 with no separator; with no list it returns "".
     */
    private String getQuestionRightResult() {
        String result = "";
        if (question.getList("answers") != null) {
            List<HashMap<String, Object>> answers = question.getList("answers");

            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).get("isCorrect").equals("1")) {
                    result += QuestionVO.getAnswerIndexName(i);
                }
            }
        }
        return result;
    }

    /**
     * Joins, in list order, the index names of options whose record entry is chosen. Options never
     * tapped have no entry and are skipped.
     */
    private String getMyDoneResult() {
        String result = "";
        if (question.getList("answers") != null) {
            List<HashMap<String, Object>> answers = question.getList("answers");

            for (int i = 0; i < answers.size(); i++) {
                if (questionAppendVO.answersResult.get(answers.get(i).get("answerId")) != null) {
                    if (questionAppendVO.answersResult.get(answers.get(i).get("answerId")).isChoose) {
                        result += QuestionVO.getAnswerIndexName(i);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The result row gets zero height for "分析题" or in exam mode. Otherwise it is shown once the
     * question is done and gone before that.
     */
    private void updateAnswerResultView() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) answerResultLinear.getLayoutParams();
        if (QuestionVO.getQuestionType(question) == "分析题" || GlobalObject.getInstance().questionMode == "examing") {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (questionAppendVO.isDone) {
                answerResultLinear.setVisibility(View.VISIBLE);
            } else {
                answerResultLinear.setVisibility(View.GONE);
            }
        }

        // The correct-answer text is filled on every redraw, but the user's own picks are written
        // only once the question is done.
        TextView correctResultTV = (TextView) answerResultLinear.findViewById(R.id.textView_result_correct);
        TextView myResultTV = (TextView) answerResultLinear.findViewById(R.id.textView_result_my);
        correctResultTV.setText(getQuestionRightResult());

        if (questionAppendVO.isDone) {
            myResultTV.setText(getMyDoneResult());
        }


        answerResultLinear.setLayoutParams(layoutParams);
    }

    /**
     * The cell appears only after the question is done and outside exam mode, and it also gets
     * zero height when the question has no "doc". Its title comes from the doc's "title".
     */
    private void updateDocCellView() {
        if (questionAppendVO.isDone && GlobalObject.getInstance().questionMode != "examing") {
            docCell.setVisibility(View.VISIBLE);
        } else {
            docCell.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) docCell.getLayoutParams();
        if (question.getAVObject("doc") == null) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            TextView docTitleTV = (TextView) docCell.findViewById(R.id.textView_analysis_doc_content);
            docTitleTV.setText(question.getAVObject("doc").get("title").toString());
        }


        docCell.setLayoutParams(layoutParams);
    }

    /**
     * Shown on the same terms as the doc cell. Its title is looked up in GlobalObject's sectionMap
     * by the question's section value, so that map needs an entry with a "title" for each section
     * a question uses.
     */
    private void updateChapterCellView() {
        if (questionAppendVO.isDone && GlobalObject.getInstance().questionMode != "examing") {
            chapterCell.setVisibility(View.VISIBLE);
        } else {
            chapterCell.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chapterCell.getLayoutParams();
        if (question.get("section") == null) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            TextView chapterTitleTV = (TextView) chapterCell.findViewById(R.id.textView_analysis_chapter_content);
            chapterTitleTV.setText(((HashMap)GlobalObject.getInstance().sectionMap.get(question.get("section"))).get("title").toString());

        }


        chapterCell.setLayoutParams(layoutParams);
    }

    /**
     * Shown on the same terms as the doc cell; a point without a "title" leaves the title view's
     * text unchanged.
     */
    private void updateSectionCellView() {
        if (questionAppendVO.isDone && GlobalObject.getInstance().questionMode != "examing") {
            sectionCell.setVisibility(View.VISIBLE);
        } else {
            sectionCell.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionCell.getLayoutParams();
        if (question.getAVObject("point") == null) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            TextView pointTitleTV = (TextView) sectionCell.findViewById(R.id.textView_analysis_section_content);
            if (question.getAVObject("point").get("title") != null) {
                pointTitleTV.setText(question.getAVObject("point").get("title").toString());
            }

        }


        sectionCell.setLayoutParams(layoutParams);
    }

    /**
     * The analysis text is shown only after the question is done and outside exam mode. A "分析题"
     * question always shows its button, which is what lets it be marked done.
     */
    private void updateAnalysisView() {
        if (questionAppendVO.isDone && GlobalObject.getInstance().questionMode != "examing") {


            showAnalysisBtn.setVisibility(View.VISIBLE);
            questionAnalysisTV.setVisibility(View.VISIBLE);
        } else {
            showAnalysisBtn.setVisibility(View.GONE);
            questionAnalysisTV.setVisibility(View.GONE);
        }

        if (QuestionVO.getQuestionType(question).equals("分析题")) {
            showAnalysisBtn.setVisibility(View.VISIBLE);
        }

        // With no "analysis", the text points to the related point first, then the doc, then the
        // chapter. A stored analysis goes through decryptContent and is prefixed "解析：".
        String question_analysis = null;
        if (question.get("analysis") == null) {
            if (question.getAVObject("point") != null) {
                question_analysis = String.format("<a>解析：%s</a>", "点击关联考点查看");
            } else if (question.getAVObject("doc") != null) {
                question_analysis = String.format("<a>解析：%s</a>", "点击关联规范查看");
            } else {
                question_analysis = String.format("<a>解析：%s</a>", "点击关联章节查看");
            }
        } else {
            String q_analysis = question.get("analysis") == null ? "" : question.get("analysis").toString();
            q_analysis = GlobalObject.decryptContent(q_analysis);
            question_analysis = String.format("<a>解析：%s</a>", q_analysis);
        }


        RichText.fromHtml(question_analysis)
                .into(questionAnalysisTV);
    }
}
