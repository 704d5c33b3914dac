/*
 * Resets a forgotten password with an SMS code sent by the cloud user service. Requesting a code
 * starts a one-second Timer whose task posts a message to the main-thread Handler, and
 * updateCodeBtn then counts timeLimit down while keeping the code button disabled. onStop stores
 * when the countdown would end, and initUI reads that back, so reopening the screen resumes the
 * remaining wait. Submitting checks the fields in order and, if all pass, asks the service to set
 * the new password for that code.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetActivity extends BaseActivity {

    private EditText phoneEV;
    private EditText codeEV;
    private EditText passeEV;
    private EditText pass1EV;
    private Button codeBtn;
    private Button resetBtn;
    /**
     * Cancelled and set to null by stopTimer; showTimer creates a new one when it is null, so a
     * countdown can run again after an earlier one stopped.
     */
    private Timer timer = new Timer();
    /**
     * Seconds left before another code may be requested; zero or below means the button is
     * enabled.
     */
    private long timeLimit = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_forget_activity);

        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.stopTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stores a date that initUI turns back into the remaining seconds: the saved value is now
        // + (timeLimit - 60) s, and initUI computes saved + 60 - now. With 40 s left the saved
        // date is 20 s in the past, and reopening 5 s later gives 60 - 20 - 5 = 35 s.
        if (this.timeLimit > 0) {
            UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds((int)(this.timeLimit - 60)));
        } else {
            // With no countdown running, the stored date is 60 s in the past, so initUI later
            // computes zero or less and enables the button.
            UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds(-60));
        }
    }

    private void initUI() {
        this.phoneEV = (EditText) findViewById(R.id.editText_phone);
        this.codeEV = (EditText) findViewById(R.id.editText_code);
        this.passeEV = (EditText) findViewById(R.id.editText_pass1);
        this.pass1EV = (EditText) findViewById(R.id.editText_pass2);
        this.codeBtn = (Button) findViewById(R.id.button_code);
        this.resetBtn = (Button)findViewById(R.id.button_reset);

        Date lastDate = UserDefaults.readDateStr("usersms");
        Date nowDate = MyDateUtils.getNowDate();

        if (lastDate != null) {
            this.timeLimit = lastDate.getTime() / 1000 + 60 - nowDate.getTime() / 1000;
        }

        // A positive value means a countdown from an earlier visit is still running; the first
        // tick fires at once and lowers it by one.
        if (this.timeLimit > 0) {
            this.codeBtn.setEnabled(false);
            this.codeBtn.setText(String.format("还有%dS", this.timeLimit));
            this.showTimer();
        } else {
            this.codeBtn.setEnabled(true);
            this.codeBtn.setText("获取验证码");
        }

        this.codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureCode();
            }
        });

        this.resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readyCommitRegister();
            }
        });
    }

    /**
     * Checks phone format, a non-empty code, password format and matching password entries, in
     * that order, and stops at the first failure with its own toast. The phone number is only
     * validated here; the reset call receives just the code and the new password.
     */
    private void readyCommitRegister() {
        if (this.phoneEV.getText().length() > 0 && GlobalObject.isPhone(this.phoneEV.getText().toString())) {
            if (this.codeEV.getText().length() > 0) {
                if (this.passeEV.getText().length() > 0 && GlobalObject.isCorrectPass(this.passeEV.getText().toString())) {
                    if (this.passeEV.getText().toString().equals(this.pass1EV.getText().toString())) {
                        AVUser.resetPasswordBySmsCodeInBackground(this.codeEV.getText().toString(), this.passeEV.getText().toString(), new UpdatePasswordCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "修改失败，请重试，如有疑问，请联系客服", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), "两次密码不一致", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "密码不符合格式要求", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "请输入正确的手机验证码", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "手机号格式不对", Toast.LENGTH_SHORT).show();
        }
    }

    private void captureCode() {
        // Only null is caught here; an empty field goes on to the format check below.
        if (this.phoneEV.getText() == null) {
            Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (!GlobalObject.isPhone(this.phoneEV.getText().toString())) {
                Toast.makeText(getApplicationContext(), "手机号格式不对", Toast.LENGTH_SHORT).show();
            } else {
                // A request is refused once 3 codes went to this number today. The count only grows
                // after a code was actually sent.
                if (UserDefaults.readPhoneSmsCount(this.phoneEV.getText().toString()) > 2) {
                    Toast.makeText(getApplicationContext(), "每天最多使用3次短信验证码，请谨慎操作", Toast.LENGTH_SHORT).show();
                } else {
                    // The progress HUD stays up until the callback, which hides it on success and
                    // on failure.
                    DDHudView.getInstance().show(this);
                    AVUser.requestPasswordResetBySmsCodeInBackground(this.phoneEV.getText().toString(), new RequestMobileCodeCallback() {
                        @Override
                        public void done(AVException e) {
                            DDHudView.getInstance().hide();

                            if (e == null) {
                                // The button is only enabled while timeLimit is zero or below, so
                                // the first tick sets it to 60.
                                showTimer();
                                UserDefaults.savePhoneSmsCount(phoneEV.getText().toString());
                            } else {
                                Toast.makeText(getApplicationContext(), "验证码发送失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs once per tick on the main thread. A positive value drops by one, and zero or below
     * starts a new countdown at 60. When a decrement reaches 0 the timer stops and the button is
     * re-enabled, so 1 becomes 0 and ends the wait, while a fresh send turns 0 into 60.
     */
    private void updateCodeBtn() {
        if (this.timeLimit > 0) {
            this.timeLimit = this.timeLimit - 1;
        } else {
            this.timeLimit = 60;
        }

        if (this.timeLimit == 0) {
            this.stopTimer();
        }

        if (this.timeLimit > 0) {
            this.codeBtn.setEnabled(false);
            this.codeBtn.setText(String.format("还有%dS", this.timeLimit));
        } else {
            this.codeBtn.setEnabled(true);
            this.codeBtn.setText("获取验证码");
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) { // 相当于定时器函数，不过这里的handleMessage是主线程里的
                updateCodeBtn();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The task runs on the Timer's own thread with no initial delay and a 1000 ms period, so it
     * only posts message 1 to the handler and leaves the views to the main thread.
     */
    private void showTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
        }

        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                // 发送消息到handleMessage
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared for showTimer to
     * replace it.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

}
