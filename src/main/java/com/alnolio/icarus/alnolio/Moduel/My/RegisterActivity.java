package com.alnolio.icarus.alnolio.Moduel.My;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Phone-number registration: request an SMS code with a 60 s resend cooldown, then sign up with
 * the code and a password. The cooldown survives leaving the screen through the "usersms" date
 * saved in onStop and read back in initUI.
 */
public class RegisterActivity extends BaseActivity{
    private EditText phoneEV;
    private EditText codeEV;
    private EditText passeEV;
    private EditText pass1EV;
    private Button codeBtn;
    private Button registerBtn;
    /**
     * A cancelled Timer cannot schedule again, so stopTimer nulls it and showTimer builds a new
     * one.
     */
    private Timer timer = new Timer();
    /**
     * Seconds left before another code may be requested; 0 means no countdown is running.
     */
    private long timeLimit = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_register_activity);
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so no ticks are posted after the activity is gone.
        stopTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(timeLimit > 0) {
            // Saves an offset of timeLimit - 60 seconds so that initUI, which adds 60 back and
            // subtracts now, recovers the time still left. Example: with 45 s left at stop, now-15
            // s is saved; reopening 10 s later gives -15 + 60 - 10 = 35 s.
            UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds((int) (timeLimit - 60)));
        }else{
            // With no countdown running the offset is a full -60 s, so initUI computes 0 or less
            // and enables the button.
            UserDefaults.saveDateStr("usersms", MyDateUtils.getDateAfterSeconds(-60));
        }
    }

    private void initUI() {
        phoneEV = (EditText)findViewById(R.id.editText_phone);
        codeEV = (EditText)findViewById(R.id.editText_code);
        passeEV = (EditText)findViewById(R.id.editText_pass1);
        pass1EV = (EditText)findViewById(R.id.editText_pass2);
        codeBtn = (Button)findViewById(R.id.button_code);
        registerBtn = (Button)findViewById(R.id.button_register);

        Date latestSMSTime = UserDefaults.readDateStr("usersms");
        Date nowDate = MyDateUtils.getNowDate();
        if(latestSMSTime != null){
            // seconds left of the 60 s cooldown since the last SMS
            timeLimit = latestSMSTime.getTime()/1000 + 60 - nowDate.getTime()/1000;
        }
        if(timeLimit > 0) {
            codeBtn.setEnabled(false);
            codeBtn.setText(String.format("还有%dS", timeLimit));
            showTimer();
        }else{
            codeBtn.setEnabled(true);
            codeBtn.setText("获取验证码");
        }
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureCode();
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyCommitRegister();
            }
        });
    }

    private void readyCommitRegister() {
        if(phoneEV.getText().length() > 0 && GlobalObject.isPhone(phoneEV.getText().toString())){
            if(codeEV.getText().length() > 0){
                if(passeEV.getText().length() > 0 && GlobalObject.isCorrectPass(passeEV.getText().toString())){
                    if(passeEV.getText().toString().equals(pass1EV.getText().toString())){
                        // Checked before signUpOrLoginByMobilePhoneInBackground, which would
                        // otherwise log into an existing account for this number instead of
                        // refusing it.
                        AVQuery<AVObject> query = new AVQuery<>("_User");
                        query.whereEqualTo("username", phoneEV.getText().toString());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if(e != null){
                                    Toast.makeText(getApplicationContext(),"注册失败，请重试，如有疑问，请联系客服",Toast.LENGTH_SHORT).show();
                                }else if(list != null && list.size() > 0){
                                    Toast.makeText(getApplicationContext(),"该手机号已被他人注册，如有疑问请联系客服",Toast.LENGTH_SHORT).show();
                                }else{
                                    AVUser.signUpOrLoginByMobilePhoneInBackground(phoneEV.getText().toString(), codeEV.getText().toString(), new LogInCallback<AVUser>() {
                                        @Override
                                        public void done(AVUser avUser, AVException e) {
                                            if(avUser != null){
                                                // The phone number becomes the username, the field
                                                // both duplicate checks query by.
                                                avUser.setUsername(phoneEV.getText().toString());
                                                avUser.setPassword(passeEV.getText().toString());
                                                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                                                String deviceid = "nodeviceid";
                                                // getDeviceId can throw, for instance without the
                                                // phone-state permission. In that case the
                                                // "nodeviceid" default is kept.
                                                try{
                                                    deviceid = tm.getDeviceId();
                                                }catch (Exception e1){}
                                                avUser.put("deviceId", deviceid);
                                                avUser.put("platform","android");
                                                avUser.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        if(e == null){
                                                            Toast.makeText(getApplicationContext(),"注册成功",Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }else{
                                                            Toast.makeText(getApplicationContext(),"注册失败，请重试，如有疑问，请联系客服",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }else{
                                                Toast.makeText(getApplicationContext(),"注册失败，请重试，如有疑问，请联系客服",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }else{
                        Toast.makeText(getApplicationContext(),"两次密码不一致",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"密码不符合格式要求",Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),"请输入正确的手机验证码",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"手机号格式不对",Toast.LENGTH_SHORT).show();
        }
    }

    private void captureCode() {
        if(phoneEV.getText() == null){
            Toast.makeText(getApplicationContext(),"手机号不能为空",Toast.LENGTH_SHORT).show();
            return;
        }else if(!GlobalObject.isPhone(phoneEV.getText().toString())){
            Toast.makeText(getApplicationContext(),"手机号格式不对",Toast.LENGTH_SHORT).show();
            return;
        }else if(UserDefaults.readPhoneSmsCount(phoneEV.getText().toString()) > 2){
            Toast.makeText(getApplicationContext(),"每天最多使用3次短信验证码，请谨慎操作",Toast.LENGTH_SHORT).show();
            return;
        }
        DDHudView.getInstance().show(this);
        // An already registered number, or a failed lookup, is refused before any SMS is sent.
        AVQuery<AVObject> query = new AVQuery<>("_User");
        query.whereEqualTo("username", phoneEV.getText().toString());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                DDHudView.getInstance().hide();
                if(e != null){
                    Toast.makeText(getApplicationContext(),"验证码发送失败，请重试",Toast.LENGTH_SHORT).show();
                }else if(list != null && list.size() > 0){
                    Toast.makeText(getApplicationContext(),"该手机号已被他人注册，如有疑问请联系客服",Toast.LENGTH_SHORT).show();
                }else{
                    DDHudView.getInstance().show(RegisterActivity.this);
                    AVOSCloud.requestSMSCodeInBackground(phoneEV.getText().toString(), new RequestMobileCodeCallback() {
                        @Override
                        public void done(AVException e) {
                            DDHudView.getInstance().hide();
                            if(e == null){
                                // The countdown and the send count start only after the SMS
                                // request succeeds. A failed send leaves both untouched.
                                showTimer();
                                UserDefaults.savePhoneSmsCount(phoneEV.getText().toString());
                            }else{
                                Toast.makeText(getApplicationContext(),"验证码发送失败，请重试",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Created on the main thread, so ticks posted from the Timer thread update the button on the
     * UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                updateCodeBtn();
            }
            super.handleMessage(msg);
        }
    };
    private void updateCodeBtn() {
        // A tick that finds timeLimit at 0 starts a fresh 60 s countdown; the first, immediate
        // tick after a new send begins it this way. A countdown restored in initUI is already
        // positive and simply counts down.
        if(timeLimit > 0){
            timeLimit -= 1;
        }else{
            timeLimit = 60;
        }
        // Stopping at 0 keeps the next tick from restarting the countdown at 60.
        if(timeLimit == 0){
            stopTimer();
        }
        if(timeLimit > 0){
            codeBtn.setEnabled(false);
            codeBtn.setText(String.format("还有%dS",timeLimit));
        }else{
            codeBtn.setEnabled(true);
            codeBtn.setText("获取验证码");
        }
    }

    private void showTimer() {
        if(timer == null){
            timer = new Timer();
        }
        // The first tick fires at once, then one every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        },0,1000);

    }

    private void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
