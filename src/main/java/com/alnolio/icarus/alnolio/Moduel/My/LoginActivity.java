/*
 * Signs a user in by phone and password through the cloud user service, and opens the registration
 * and password-recovery screens. After a successful login it records this device's identifier on
 * the current user record and closes. A failed login leaves the screen open with an error toast.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.ContantUtil;

public class LoginActivity extends BaseActivity {

    private TextView registerTV;
    private TextView forgetTV;
    private Button loginBtn;
    private EditText phoneEV;
    private EditText passEV;
    private ImageButton closeBtn;
    private ImageView bgIV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_login_activity);

        initUI();
    }

    private void initUI() {
        this.registerTV = (TextView)findViewById(R.id.textView_register);
        this.forgetTV = (TextView)findViewById(R.id.button_forget);
        this.loginBtn = (Button)findViewById(R.id.button_login);
        this.phoneEV = (EditText)findViewById(R.id.editText_phone);
        this.passEV = (EditText)findViewById(R.id.editText_pass);
        this.closeBtn = (ImageButton)findViewById(R.id.imageButton_close);
        this.bgIV = (ImageView)findViewById(R.id.imageView_bg);

        // Any exception while loading the background image is ignored, so the screen still opens
        // without it.
        try {
            ContantUtil.getBitmapForImgResourseToIV(this, R.drawable.my_register_bg, this.bgIV);
        } catch (Exception e) {
        }

        this.loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginAction(phoneEV.getText().toString(), passEV.getText().toString());
            }
        });

        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.registerTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new screen opens on top of this one, and this one stays below it.
                Intent rt = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(rt);
            }
        });

        this.forgetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent rt = new Intent(LoginActivity.this, ForgetActivity.class);
                startActivity(rt);
            }
        });
    }

    /**
     * Rejects a null or empty phone, then a null or empty password, each with its own toast,
     * before any network call.
     */
    private void loginAction(String phone, String pass) {
        if (phone == null || phone.equals("")) {
            Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (pass == null || pass.equals("")) {
                Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                AVUser.logInInBackground(phone, pass, new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser avUser, AVException e) {
                        // Success is decided by a non-null user alone; e is not checked in this
                        // branch.
                        if (avUser != null) {
                            // 登录成功，检测设备id
                            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            // Kept when getDeviceId throws, for example when the phone-state
                            // permission is missing.
                            String deviceId = "nodeviceid";

                            try {
                                deviceId = tm.getDeviceId();
                            } catch (Exception e1) {

                            }

                            // deviceId is written only when it is missing or differs from this
                            // device's value, so repeated logins on one device do not save again.
                            // The save runs in the background, and the screen closes without
                            // waiting for it.
                            if (AVUser.getCurrentUser() != null) {
                                if (AVUser.getCurrentUser().get("deviceId") != null) {
                                    if (!AVUser.getCurrentUser().get("deviceId").equals(deviceId)) {
                                        AVUser.getCurrentUser().put("deviceId", deviceId);
                                        AVUser.getCurrentUser().saveInBackground();
                                    }
                                } else {
                                    AVUser.getCurrentUser().put("deviceId", deviceId);
                                    AVUser.getCurrentUser().saveInBackground();
                                }
                            }

                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "用户名或密码错误，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
