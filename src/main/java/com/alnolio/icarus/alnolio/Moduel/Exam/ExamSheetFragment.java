/*
 * Shows an exam answer sheet: a grid with one numbered cell per question id, shaded darker once
 * that question has been answered, and a line giving the total and the number still undone. The
 * host fills questionIds and sets the callback before the view is created, and both the grid and
 * the stat text read per-question results from the shared GlobalObject. Taps on a cell or on the
 * close button are passed to the callback when one is set, and refreshView redraws both parts
 * after results change.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.List;

public class ExamSheetFragment extends Fragment {

    private GridView sheetGridView;
    private Button resetBtn;
    private TextView statTV;
    private ExamSheetCallBack examSheetCallBack;
    private ExamAnswerAdapter adapter;
    /**
     * Ids in grid order; cell i is labelled i+1 and looks up its result by questionIds.get(i).
     */
    public List<String> questionIds = new ArrayList<>();

    public void setQuestionSheetCallBack(ExamSheetCallBack callBack) {
        this.examSheetCallBack = callBack;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.exam_sheet_fragment, null);
        this.initUI(v);

        return v;
    }

    private void initUI(View view) {
        sheetGridView = view.findViewById(R.id.gridview_answersheet);
        resetBtn = view.findViewById(R.id.button_reset);
        statTV = view.findViewById(R.id.textView_sheet_stat);
        adapter = new ExamAnswerAdapter(this.getActivity());
        sheetGridView.setAdapter(adapter);
        this.sheetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With no callback registered, taps on cells are ignored.
                if (ExamSheetFragment.this.examSheetCallBack!=null)
                    ExamSheetFragment.this.examSheetCallBack.clickAtPosition(i);
            }
        });

        // The stat text is computed once when the view is built; later changes show only after
        // refreshView.
        this.updateStatView();
        Button cancelBtn = (Button)view.findViewById(R.id.button_close);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (examSheetCallBack != null)
                    examSheetCallBack.closeClick();
            }
        });
    }

    /**
     * Call only after onCreateView, since it uses the adapter and stat view created there.
     */
    public void refreshView() {
        adapter.notifyDataSetChanged();
        this.updateStatView();
    }

    /**
     * Done-right and done-wrong results are counted and the rest, including ids without a result,
     * count as undone, e.g. 20 ids with 12 right and 5 wrong show 3 undone.
     */
    private void updateStatView() {
        int rightNum = 0;
        int wrongNum = 0;
        for (int i=0; i<questionIds.size(); i++) {
            if (GlobalObject.getInstance().getQuestionResult().get(questionIds.get(i))!=null)
            {
                QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(questionIds.get(i));
                if (questionAppendVO.isDone && questionAppendVO.isRight)
                    rightNum ++;
                else if (questionAppendVO.isDone && !questionAppendVO.isRight)
                    wrongNum ++;
            }
        }
        String statText = String.format("共%d题，还有%d未做", questionIds.size(), (questionIds.size()-rightNum-wrongNum));
        statTV.setText(statText);
    }

    /**
     * Host hooks; clickAtPosition receives the zero-based grid index, which matches the index into
     * questionIds.
     */
    interface ExamSheetCallBack {
        void clickAtPosition(Integer position);
        void closeClick();
        void resetClick();
    }

    private class ExamAnswerAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater = null;
        private Context myContext;

        public ExamAnswerAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            myContext = context;
        }

        @Override
        public int getCount() {
            return questionIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call, so the shade set below never carries over
            // from another position.
            convertView = layoutInflater.inflate(R.layout.question_sheet_gridview_item, null);

            TextView itemTV = convertView.findViewById(R.id.textView_sheet_index);
            itemTV.setText(String.format("%d", (position+1)));
            updateView(position, itemTV);
            return convertView;
        }

        private void updateView(int position, TextView textView) {
            // The cell's background must be a GradientDrawable for this cast; its fill colour is
            // changed rather than the drawable being swapped.
            GradientDrawable background = (GradientDrawable)textView.getBackground();
            // Starts from the light unanswered shade so cells without a result entry stay light.
            background.setColor(Color.parseColor("#e0e0e0"));
            String questionId = questionIds.get(position);
            if (GlobalObject.getInstance().getQuestionResult().get(questionId)!=null)
            {
                QuestionAppendVO questionAppendVO = GlobalObject.getInstance().getQuestionResult().get(questionId);
                // Only isDone is checked, so right and wrong answers share the same dark shade.
                if (questionAppendVO.isDone)
                    background.setColor(Color.parseColor("#666666"));
                else
                    background.setColor(Color.parseColor("#e0e0e0"));
            }
        }
    }

}
