/*
 * Shows the installed version name from the package manager. When the shared app config holds a
 * "ksurl" entry, tapping the study-info text opens that address in HomeWebActivity.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.R;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity {

    private TextView versionTV;
    private TextView studyInfoTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_about_activity);

        versionTV = (TextView) findViewById(R.id.textView_version);
        studyInfoTV = (TextView) findViewById(R.id.textView_studyinfo);

        //版本
        PackageManager manager =this.getPackageManager();
        // If the package lookup fails, the stack trace is printed and the version text keeps
        // whatever the layout gives it.
        try {
            PackageInfo info =manager.getPackageInfo(this.getPackageName(),0);
            versionTV.setText(String.format("版本号：%s", info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //学习相关信息点击事件
        studyInfoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a "ksurl" entry the tap does nothing. Otherwise the value is passed as a
                // string under the "url" extra.
                if(GlobalObject.getInstance().appConfig.get("ksurl")!=null) {
                    Intent intent = new Intent(AboutActivity.this, HomeWebActivity.class);
                    intent.putExtra("url", GlobalObject.getInstance().appConfig.get("ksurl").toString());
                    startActivity(intent);
                }
            }
        });


    }
}
