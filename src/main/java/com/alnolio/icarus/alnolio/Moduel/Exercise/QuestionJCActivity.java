/*
 * Sends a user's correction for a question: it shows the question passed in the "data" extra and
 * saves the typed text as a new "questionwrong" object. The object links to the current user and
 * the question. Content is passed through GlobalObject.decryptContent before display. A missing
 * extra shows an error toast and finishes the activity.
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
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.R;

public class QuestionJCActivity extends BaseActivity {

    private EditText jcEV;
    private TextView questionTV;
    private TextView commitTV;

    private AVObject question;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_jc_actvity);

        jcEV = findViewById(R.id.editText_jc);
        questionTV = findViewById(R.id.textView_question);
        commitTV = findViewById(R.id.textView_commit);

        // The question arrives as a Parcelable AVObject under "data".
        question = getIntent().getParcelableExtra("data");
        if(question != null){
            String content = question.getString("content");
            String decodeContent = GlobalObject.decryptContent(content);
            questionTV.setText(decodeContent);
        }else {
            Toast.makeText(this, "数据有误", Toast.LENGTH_SHORT).show();
            finish();
        }

        commitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a null Editable is screened out, so an empty text is still submitted.
                if(jcEV.getText() != null){
                    // Each press creates a new record; nothing is updated in place. A success
                    // toast closes the screen, while a failure leaves it open.
                    AVObject  questionWrong = new AVObject("questionwrong");
                    questionWrong.put("user", AVUser.getCurrentUser());
                    questionWrong.put("content", jcEV.getText().toString());
                    questionWrong.put("question", question);
                    questionWrong.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e == null){
                                Toast.makeText(QuestionJCActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }else {
                                Toast.makeText(QuestionJCActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
