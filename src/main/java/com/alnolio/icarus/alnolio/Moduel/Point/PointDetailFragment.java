/*
 * Shows one point: its content in a WebView, a line naming its subject, chapter and section, and a
 * follow button. The point arrives through the constructor and is mirrored into the arguments, so
 * onCreate can restore it. The button's background shows the follow type stored locally for the
 * point. Tapping the button opens a popup of five menu items; each item updates the local follow
 * record through DBSurveyorManager and repaints the button to match. The HTML content is decrypted
 * by GlobalObject.decryptContent and then passed through getNewContent, so images scale to the
 * view width.
 */
package com.alnolio.icarus.alnolio.Moduel.Point;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.example.zhouwei.library.CustomPopWindow;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBPoint;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PointDetailFragment extends Fragment {
    /**
     * The cloud object being shown; onCreateView reads its "content", "subject", "chapter" and
     * "section" fields and its objectId.
     */
    private AVObject point;
    private ImageButton followBtn;
    private Context context;
    /**
     * Holds the popup currently shown, so the menu handler can close it after a choice.
     */
    private CustomPopWindow followpopWindow;

    public PointDetailFragment() {
        super();
    }
    /**
     * The point is also kept in the arguments, so a fragment the system restores through the
     * no-argument constructor reads it back in onCreate.
     */
    public PointDetailFragment(AVObject point, Context context) {
        super();
        this.point = point;
        this.context = context;
        Bundle arguments = new Bundle();
        arguments.putParcelable("point", point);
        setArguments(arguments);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment built through the no-argument constructor reaches here with a null
        // point; it then reads the object stored under the "point" key.
        if (this.point == null) {
            this.point = getArguments().getParcelable("point");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Places the popup so its horizontal centre lines up with the anchor's left edge and its
     * bottom touches the anchor's top. Example: an anchor at screen (500, 900) with a 200x120
     * popup gives a popup at (400, 780).
     */
    private void showPopWindow(View anchor) {

        // 将anchor距离整个屏幕左边的距离，距离上边的距离求出来
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.point_pop_follow, null);
        // Measuring with UNSPECIFIED specs gives the popup's natural size before it is ever laid
        // out, which the offset arithmetic below needs.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = contentView.getMeasuredWidth();    //  测量PopView 宽
        int popupHeight = contentView.getMeasuredHeight();  //  测量PopView 高

        // Listeners are attached before the window is built, so every menu item works from the
        // moment the popup appears.
        handleLogic(contentView);
        followpopWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(contentView)
                .setOutsideTouchable(true)
                .setFocusable(true)
                .create();
        int height = contentView.getHeight();
        followpopWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - popupWidth / 2, location[1] - popupHeight);
    }

    private void handleLogic(View contentView) {
        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed first, whichever item was chosen.
                if (followpopWindow != null) {
                    followpopWindow.dissmiss();
                }

                // menu1 to menu4 each store one follow type for this point and set the matching
                // icon; menu5 deletes the follow record and restores the add icon.
                switch (v.getId()) {
                    case R.id.menu1:
                        DBSurveyorManager.addFollow(point.getObjectId(), "zdjy");
                        followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_zdjy));
                        break;
                    case R.id.menu2:
                        DBSurveyorManager.addFollow(point.getObjectId(), "jqjy");
                        followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_jqjy));
                        break;
                    case R.id.menu3:
                        DBSurveyorManager.addFollow(point.getObjectId(), "yzw");
                        followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_yzw));
                        break;
                    case R.id.menu4:
                        DBSurveyorManager.addFollow(point.getObjectId(), "byzk");
                        followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_byzk));
                        break;
                    case R.id.menu5://取消关注
                        DBSurveyorManager.removeFollow(point.getObjectId());
                        followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_add));
                        break;
                }
            }
        };

        contentView.findViewById(R.id.menu1).setOnClickListener(listener);
        contentView.findViewById(R.id.menu2).setOnClickListener(listener);
        contentView.findViewById(R.id.menu3).setOnClickListener(listener);
        contentView.findViewById(R.id.menu4).setOnClickListener(listener);
        contentView.findViewById(R.id.menu5).setOnClickListener(listener);

    }

    /**
     * Rewrites every img element to width 100% and height auto, so images fit the WebView width.
     * On any exception during parsing the input string is returned unchanged.
     */
    public static String getNewContent(String htmltext) {
        try {
            Document doc = Jsoup.parse(htmltext);
            for (Element element : doc.getElementsByTag("img")) {
                element.attr("width", "100%").attr("height", "auto");
            }
            // Jsoup normalises the input into a full html/head/body document, so the returned
            // markup can differ in structure from the input even when it contains no images.
            return doc.toString();
        } catch (Exception e) {
            return htmltext;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View v = inflater.inflate(R.layout.point_fragment, null);
        WebView webView = (WebView) v.findViewById(R.id.webview_point);

        // When the point has no "content" field, the WebView is left empty.
        if (this.point.get("content") != null) {
            String content = this.point.get("content").toString();
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            // The decrypted text is wrapped in an html element before the image rewrite.
            content = GlobalObject.decryptContent(content);
            content = getNewContent(String.format("<html>%s</html>", content));
            // A null base URL means relative links in the content have no base to resolve against.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }

        TextView TextViewCahpter = (TextView) v.findViewById(R.id.textView_chapter);
        String subjectTitle;
        // A missing subject, chapter or section becomes an empty title and is dropped from the
        // source line. Example: subject "A", no chapter, section "C" gives the prefix followed by
        // "/A/C".
        if (this.point.get("subject") == null) {
            subjectTitle = "";
        } else {
            // Subject titles come from getSubjectWithId; chapter and section titles come from
            // GlobalObject maps keyed by the raw field value.
            subjectTitle = GlobalObject.getInstance().getSubjectWithId(this.point.get("subject").toString()).get("title").toString();
        }

        String chapterTitle;
        if (this.point.get("chapter") == null) {
            chapterTitle = "";
        } else {
            chapterTitle = ((HashMap) GlobalObject.getInstance().chapterMap.get(this.point.get("chapter"))).get("title").toString();
        }

        String sectionTitle;
        if (this.point.get("section") == null) {
            sectionTitle = "";
        } else {
            sectionTitle = ((HashMap) GlobalObject.getInstance().sectionMap.get(this.point.get("section"))).get("title").toString();
        }

        TextViewCahpter.setText(String.format("出处:%s%s%s", subjectTitle.equals("") ? "" : String.format("/%s", subjectTitle),
                                                            chapterTitle.equals("") ? "" : String.format("/%s", chapterTitle),
                                                            sectionTitle.equals("") ? "" : String.format("/%s", sectionTitle)));

        this.followBtn = (ImageButton) v.findViewById(R.id.imageButton_follow);
        // A null local record means the point is not followed. A record whose followType matches
        // none of the four keys leaves the layout's default background.
        DBPoint reuslt = DBSurveyorManager.findPoint(this.point.getObjectId());
        if (reuslt != null) {
            if (reuslt.followType.equals("zdjy")) {
                this.followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_zdjy));
            } else if (reuslt.followType.equals("jqjy")) {
                this.followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_jqjy));
            } else if (reuslt.followType.equals("yzw")) {
                this.followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_yzw));
            } else if (reuslt.followType.equals("byzk")) {
                this.followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_byzk));
            }
        } else {
            this.followBtn.setBackground(getResources().getDrawable(R.drawable.point_follow_add));
        }

        // Each tap builds a fresh popup anchored to the button.
        this.followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopWindow(PointDetailFragment.this.followBtn);
            }
        });

        return v;
    }
}
