/*
 * Edits a question's content, answers and analysis, then saves the question back with the SDK. The
 * question comes in through the "data" intent extra. Answers are shown and edited as JSON array
 * text, and the analysis is shown after GlobalObject.decryptContent. A missing extra shows an
 * error toast and finishes the activity.
 */
package com.alnolio.icarus.alnolio.Moduel.Exercise;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;

import org.json.JSONArray;

public class QuestionEditActivity extends BaseActivity {

    private EditText contentEV;
    private EditText answerEV;
    private EditText analysisEV;
    private TextView commitTV;

    private AVObject question;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_edit_activity);

        contentEV = findViewById(R.id.editText_content);
        answerEV = findViewById(R.id.editText_answers);
        analysisEV = findViewById(R.id.editText_analysis);
        commitTV = findViewById(R.id.textView_commit);

        // The question arrives as a Parcelable AVObject under "data".
        question = getIntent().getParcelableExtra("data");
        if(question != null){
            contentEV.setText(question.getString("content"));
            JSONArray answers = question.getJSONArray("answers");
            // Shows the answers array as JSON text, so the user must keep it a valid JSON array to
            // save.
            answerEV.setText(answers.toString());
            String analysis = question.getString("analysis");
            // The stored analysis goes through GlobalObject.decryptContent before display.
            analysisEV.setText(GlobalObject.decryptContent(analysis));
        }else {
            Toast.makeText(this, "数据有误", Toast.LENGTH_SHORT).show();
            finish();
        }

        commitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a click when the extra was missing.
                if(question != null){
                    question.put("content", contentEV.getText().toString());
                    try {
                        // The field must parse as a JSON array. A parse failure lands in the
                        // catch, shows the data-error toast and does not save. Content has already
                        // been put on the in-memory question by then.
                        JSONArray answers = new JSONArray(answerEV.getText().toString());
                        question.put("answers", answers);
                        question.put("analysis", analysisEV.getText().toString());
                        // Finishes only when the save succeeds. A failed save keeps the screen
                        // open so the user can retry.
                        question.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if(e == null){
                                    Toast.makeText(QuestionEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }else {
                                    Toast.makeText(QuestionEditActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(QuestionEditActivity.this, "数据有误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
