/*
 * Shows an answer sheet grid of numbered cells, one per question ID. Each cell is coloured from
 * the shared per-question result map in GlobalObject. A summary line counts right, wrong and
 * undone answers. questionIds and isExamed are public and must be set before the view is created.
 * The host calls refreshView after results change, and gets cell taps, reset and close through
 * QuestionSheetCallBack.
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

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
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Model.QuestionAppendVO;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionSheetFragment extends Fragment {

    private GridView sheetGridView;
    private Button resetBtn;
    private TextView statTV;
    private AnswerAdapter adapter;
    /**
     * Order defines the cell order and the 1-based number shown in each cell. It is also the key
     * list for both the result map and the DB removal on reset.
     */
    public List<String> questionIds = new ArrayList<>();
    /**
     * Read only in initUI. Setting it after the view exists does not hide the reset button.
     */
    public boolean isExamed = false;

    private QuestionSheetCallBack questionSheetCallBack;
    public void setQuestionSheetCallBack(QuestionSheetCallBack questionSheetCallBack){
        this.questionSheetCallBack = questionSheetCallBack;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_sheet_fragment, null);
        initUI(view);
        return view;
    }

    private void initUI(View view){
        sheetGridView = view.findViewById(R.id.gridview_answersheet);
        resetBtn = view.findViewById(R.id.button_reset);
        statTV = view.findViewById(R.id.textView_sheet_stat);
        if(isExamed){
            resetBtn.setVisibility(View.GONE);
        }
        adapter = new AnswerAdapter(getActivity());
        sheetGridView.setAdapter(adapter);
        sheetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(questionSheetCallBack != null){
                    // Passes the grid position, which is the index into questionIds.
                    questionSheetCallBack.clickAtPosition(i);
                }
            }
        });
        updateStatView();
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset removes these questions from the local DB. It then clears the whole shared
                // result map, not just the entries for these IDs, before telling the host.
                DBSurveyorManager.removeQuestionListFromDB(questionIds);
                GlobalObject.getInstance().getQuestionResult().clear();
                if(questionSheetCallBack != null){
                    questionSheetCallBack.resetClick();
                }
            }
        });
        Button closeBtn = view.findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(questionSheetCallBack != null){
                    questionSheetCallBack.closeClick();
                }
            }
        });
    }

    /**
     * Call only after onCreateView, since the adapter and stat view are created there. Redraws
     * cell colours and recounts the summary.
     */
    public void refreshView(){
        adapter.notifyDataSetChanged();
        updateStatView();
    }

    /**
     * A question counts as right or wrong only if its result exists and isDone is set. Every other
     * question, including ones with no entry, falls into the undone count.
     */
    private void updateStatView(){
        int right = 0;
        int wrong = 0;
        for(int i = 0; i < questionIds.size(); i++){
            if(GlobalObject.getInstance().getQuestionResult().get(questionIds.get(i)) != null){
                QuestionAppendVO appendVO = GlobalObject.getInstance().getQuestionResult().get(questionIds.get(i));
                if(appendVO.isDone && appendVO.isRight){
                    right++;
                }else if(appendVO.isDone && !appendVO.isRight){
                    wrong++;
                }
            }
        }
        // Example: 10 IDs, 3 right and 2 wrong give an undone count of 10 − 3 − 2 = 5.
        String statstr = String.format("共%d题，做对%d道，做错%d道，还有%d未做", questionIds.size(), right, wrong, questionIds.size() - right - wrong);
        statTV.setText(statstr);
    }

    private class AnswerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return questionIds.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private LayoutInflater layoutInflater;
        private Context myContext;
        public AnswerAdapter(Context context){
            this.layoutInflater = LayoutInflater.from(context);
            this.myContext = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A fresh cell is inflated per call. The label is position + 1, so the first cell
            // reads "1".
            View viewItem = layoutInflater.inflate(R.layout.question_sheet_gridview_item, null);
            TextView indexTV = viewItem.findViewById(R.id.textView_sheet_index);
            indexTV.setText(String.format("%d", Integer.valueOf(position + 1)));
            updateView(position, indexTV);
            return viewItem;
        }

        private void updateView(final int position, final TextView indexTV){
            // The cell background must be a GradientDrawable in the item layout for this cast.
            // Grey is set first so a redrawn cell resets before the right/wrong check.
            GradientDrawable gradientDrawable = (GradientDrawable) indexTV.getBackground();
            gradientDrawable.setColor(Color.LTGRAY);
            String questionId = questionIds.get(position);
            if(GlobalObject.getInstance().getQuestionResult().get(questionId) != null){
                QuestionAppendVO appendVO = GlobalObject.getInstance().getQuestionResult().get(questionId);
                // Green for done and right, red for done and wrong. Undone or missing results stay
                // grey.
                if(appendVO.isDone && appendVO.isRight){
                    gradientDrawable.setColor(Color.GREEN);
                }else if(appendVO.isDone && !appendVO.isRight){
                    gradientDrawable.setColor(Color.RED);
                }
            }
        }
    }

    public interface QuestionSheetCallBack{
        void resetClick();
        void closeClick();
        void clickAtPosition(Integer position);
    }
}
