/*
 * Sets up process-wide services: keeps a static self-reference for getInstance, initialises the
 * cloud SDK with the app id and key, and starts xUtils with debug logging tied to its build flag.
 */
package com.alnolio.icarus.alnolio;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xutils.x;

public class SurveyorApplication extends Application {

    private static SurveyorApplication instance;

    public static SurveyorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");
        //x 框架
        x.Ext.init(this);
        x.Ext.setDebug(org.xutils.BuildConfig.DEBUG); // 是否输出debug日志

        // Hands every hostname check to the platform's default HTTPS verifier.
        x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
    }
}
