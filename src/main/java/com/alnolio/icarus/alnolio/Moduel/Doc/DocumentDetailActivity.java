/*
 * Shows a PDF document and, when it came from a server record, offers a button to open that
 * document's questions. The address comes from the launching intent, either as the decrypted url
 * field of a record or as a plain string under the same key, and the local copy lives in the
 * external storage root under the address's last path segment. An existing copy is opened at once;
 * otherwise OkHttp downloads it on a background thread that writes the file and posts progress
 * messages to the handler, which opens the file once progress reaches 100. Without the storage
 * permission the activity finishes.
 */
package com.alnolio.icarus.alnolio.Moduel.Doc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DocumentDetailActivity extends BaseActivity {
    private PDFView pdfView;
    private Button questionBtn;

    private OkHttpClient okHttpClient;
    private String docUrl;
    /**
     * Receives progress messages from the download thread. Every message hides the hud, what 0
     * reports a failed download, and the file is opened only when arg1 reaches 100.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DDHudView.getInstance().hide();
            if (msg.what == 1) {
                int progress = msg.arg1;
            }
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), "错误", Toast.LENGTH_SHORT).show();
            }
            if (msg.arg1 == 100) {
                // Rebuilds the same file name the download wrote, the text after the last "/" of
                // docUrl; an address ending in "/files/a.pdf" gives "a.pdf", and one with no "/"
                // uses the whole string since lastIndexOf returns -1.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), docUrl.substring(docUrl.lastIndexOf("/") + 1));
                displayFromFile(file);

            }
        }
    };

    /**
     * Set only in loadDocument from the intent's parcelable extra; it stays null for a
     * plain-address launch, which keeps the question button hidden and makes its click do nothing.
     */
    private AVObject docment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_detail_activity);

        pdfView = (PDFView) findViewById(R.id.pdfview_doc);
        questionBtn = (Button) findViewById(R.id.button_doc);

        // Loading happens before the click listener is attached, and loadDocument is what decides
        // whether the question button is visible.
        if (check_storage()) {
            loadDocument();
        } else {
            finish();
        }

        questionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readShowQuestionByDocument();
            }
        });

    }

    //查看文档对应的题目
    private void readShowQuestionByDocument() {
        if (docment != null) {
            Intent intent = new Intent(this, QuestionActivity.class);
            intent.putExtra("data", docment);
            // The record travels in the "data" extra, and the shared questionMode flag is switched
            // to "document" just before the start, so it is already set when the next activity is
            // created.
            GlobalObject.getInstance().questionMode = "document";
            startActivity(intent);
        }
    }

    //检查是否有权限保存文件
    private boolean check_storage() {
        // Below API 23 the storage permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission with request code 0 and returns false at once, so onCreate
            // finishes the activity without waiting for the user's answer; the document loads on a
            // later launch after the grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return false;
        }
        return true;
    }

    private void displayFromFile(File file) {
        // Renders vertically scrolling pages from the first page, with double tap on, annotations
        // off, no password and no scroll handle; only load completion and errors produce a toast,
        // and the other listeners do nothing.
        pdfView.fromFile(file).
                enableSwipe(true).
                onDraw(new OnDrawListener() {
                    @Override
                    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                    }
                }).
                onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        Toast.makeText(getApplicationContext(), "加载完成", Toast.LENGTH_SHORT).show();
                    }
                }).
                onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                    }
                }).
                onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {
                    }
                }).
                onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        Toast.makeText(getApplicationContext(), "错误", Toast.LENGTH_SHORT).show();
                    }
                }).
                swipeHorizontal(false).
                enableDoubletap(true).
                defaultPage(0).
                enableAnnotationRendering(false).
                password(null).
                scrollHandle(null).
                load();
    }

    //查询服务器的Doc是否已存在于本地
    public boolean fileIsExists(String path, String filename) {
        // Any exception while checking counts as a missing file, which sends loadDocument down the
        // download path.
        boolean exist = true;
        try {
            File f = new File(path, filename);
            if (!f.exists()) {
                exist = false;
            }
        } catch (Exception e) {
            exist = false;
        }
        return exist;
    }


    //加载服务器Doc到本地
    private void loadDocument() {
        Intent intent = getIntent();
        // The same "docment" key is tried first as a parcelable record, then as a plain string
        // address.
        docment = intent.getParcelableExtra("docment");
        if (docment != null) {
            docUrl = GlobalObject.decryptContent(docment.getString("url"));

            questionBtn.setVisibility(View.VISIBLE);
        } else {
            docUrl = intent.getStringExtra("docment");

            questionBtn.setVisibility(View.GONE);
        }

        // With neither extra present nothing is loaded and the hud is never shown.
        if (docUrl != null) {
            String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (fileIsExists(SDPath, docUrl.substring(docUrl.lastIndexOf("/") + 1))) {
                File file = new File(SDPath, docUrl.substring(docUrl.lastIndexOf("/") + 1));
                displayFromFile(file);
            } else {
                // The hud stays until the handler receives its first message, which is the first
                // progress chunk or an error.
                DDHudView.getInstance().show(this);
                okHttpClient = new OkHttpClient();
                final Request request = new Request.Builder()
                        .url(docUrl)
                        .build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("h_bl", "onFailure");
                        // Runs on an OkHttp thread when no response arrives, so the error is
                        // passed to the handler rather than shown here.
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream is = null;
                        // onResponse also runs on an OkHttp background thread; the body is copied
                        // in 2048-byte chunks and views are touched only through the handler.
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        // 储存下载文件的目录
                        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        try {
                            is = response.body().byteStream();
                            // An error status such as 404 is not saved as the document.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            long total = response.body().contentLength();
                            File file = new File(savePath, docUrl.substring(docUrl.lastIndexOf("/") + 1));
                            // Opening the stream creates or truncates the cached file, so a
                            // partial write sits on disk until the catch below removes it.
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                sum += len;
                                // Percent of bytes written so far, truncated: 1024 of 4096 bytes
                                // gives 25, and the last chunk gives 100 when the byte count
                                // matches the reported length, which is what makes the handler
                                // open the file.
                                int progress = (int) (sum * 1.0f / total * 100);
                                // 下载中
                                Log.d("h_bl", "progress=" + progress);
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.arg1 = progress;
                                handler.sendMessage(msg);
                            }
                            fos.flush();
                            // Without a length (total is -1) no chunk reaches 100, so the end of
                            // the stream opens the file.
                            if (total < 0) {
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.arg1 = 100;
                                handler.sendMessage(msg);
                            }
                            // 下载完成
                            Log.d("h_bl", "文件下载成功");
                        } catch (Exception e) {
                            // A cut-off file would be shown from the cache on later opens.
                            new File(savePath, docUrl.substring(docUrl.lastIndexOf("/") + 1)).delete();
                            // A what-0 message carries arg1 0, so it shows the error toast and
                            // hides the hud without opening the file.
                            handler.sendEmptyMessage(0);
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                                // Close failures are reported the same way, so an error toast can
                                // follow even after a completed download has been opened.
                                handler.sendEmptyMessage(0);
                            }
                            try {
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }
                });
            }
        }
    }

}
