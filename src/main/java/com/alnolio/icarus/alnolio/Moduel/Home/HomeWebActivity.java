/*
 * Shows one web page: onCreate sets the layout, finds the WebView and loads the "url" string
 * extra, which HomeFragment supplies for "web" banners. Nothing loads when the extra or the view
 * is missing.
 */
package com.alnolio.icarus.alnolio.Moduel.Home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;

public class HomeWebActivity extends BaseActivity {

    private WebView webView ;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_web_activity);
        this.webView = (WebView) this.findViewById(R.id.webview_home);

        this.loadWeb();
    }

    private void loadWeb(){
        String url = this.getIntent().getStringExtra("url");
        if(url != null){
            if(this.webView != null) {
                this.webView.loadUrl(url);
            }
        }
    }
}
