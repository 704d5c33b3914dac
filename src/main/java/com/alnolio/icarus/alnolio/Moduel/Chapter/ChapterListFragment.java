/*
 * Shows a two-pane chapter and section browser for the current subject held by GlobalObject, and
 * routes each tap according to chapterMode. onCreateView sets the header texts, builds the
 * adapters in initUI and, in modes 3 and 4, starts an asynchronous fetch of wrong or collected
 * questions; handleQuestionWrongCollect groups those by section id into questionMap, which both
 * adapters read to show per-row counts. onResume calls loadChapters, which copies the subject's
 * chapter list into chapters, selects the first chapter and fills sections from it, and the
 * adapters read these shared lists directly. Modes 1 to 4 check authorization and then open
 * question or point screens (or show a toast), while modes 9 to 12 attach iData to the tapped
 * chapter or section and close the host activity on success.
 */
package com.alnolio.icarus.alnolio.Moduel.Chapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.alnolio.icarus.alnolio.Base.BaseFragment;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.DocumentVO;
import com.alnolio.icarus.alnolio.Request.Request.LectureVO;
import com.alnolio.icarus.alnolio.Request.Request.PointVO;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;
import com.alnolio.icarus.alnolio.Util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The host is expected to set chapterMode, and iData in modes 9 to 12, before onCreateView runs.
 * The mode is read there to choose the header texts and whether to fetch questions, and the click
 * handlers read both fields again at tap time.
 */
public class ChapterListFragment extends BaseFragment {
    /**
     * Set in onCreateView and used as the context for the adapters and the popup inflation, and
     * for every startActivity call; it stays null until the view is created.
     */
    Activity activity;
    private ListView title_lv;
    private ListView content_lv;
    /**
     * Both adapters are created in initUI. loadChapters calls chapterAdapter.setSelectedIndex, so
     * initUI must have run before the first onResume, which the fragment lifecycle ensures because
     * onCreateView comes first.
     */
    private TitleAdapter chapterAdapter;
    private ContentAdapter sectionAdapter;
    /**
     * Built lazily on the first category tap and reused afterwards, so its size and its subject
     * list are fixed by the subjects known at that first tap.
     */
    private PopupWindow popupWindow;
    // "1" practice, "2" study, "3" wrong questions, "4" collected questions,
    // "9"/"10"/"11"/"12" link question/lecture/document/point (iData) to a chapter or section
    public String chapterMode = "1";
    private TextView tipsTV;
    private TextView categoryTV;
    private TextView searchTV;
    /**
     * Chapter entries of the current subject, each a map read by key: "chapterId", "title" and
     * "sections", the last being a list of section maps. loadChapters refills it in place, and
     * TitleAdapter reads it by position.
     */
    private List<HashMap> chapters = new ArrayList<>();
    /**
     * Section maps of the selected chapter, read by "sectionId" and "title". They are replaced
     * whenever a chapter row is tapped or loadChapters runs, and are read by ContentAdapter and by
     * the section tap handler.
     */
    private List<HashMap> sections = new ArrayList<>();

    /**
     * Questions from the last fetch in mode 3 or 4 that returned at least one item; the show-all
     * button sends the ids of all of them, including questions without a section.
     */
    private List<AVObject> questions = new ArrayList<>();
    // section id -> questions of that section
    private HashMap<String, ArrayList<AVObject>> questionMap = new HashMap<>();
    /**
     * The object that modes 9 to 12 link to a chapter or section; every link handler casts it to
     * AVObject, so in those modes it must be one.
     */
    public Object iData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and the two header buttons, picks the header texts from chapterMode,
        // then builds the adapters and starts the question fetch. Chapters are not loaded here but
        // in onResume, which runs afterwards.
        View rootView = inflater.inflate(R.layout.chapter_fragment, container, false);
        activity = getActivity();
        title_lv = (ListView) rootView.findViewById(R.id.titlelistview);
        content_lv = (ListView) rootView.findViewById(R.id.contentlistview);
        categoryTV = (TextView) rootView.findViewById(R.id.textview_category);
        searchTV = (TextView) rootView.findViewById(R.id.textview_search);
        tipsTV = (TextView) rootView.findViewById(R.id.chapter_textview_tips);
        categoryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        // In modes 3 and 4 this button opens every loaded question at once: it passes their object
        // ids under "data" and sets the shared questionMode to "wrong" or "collect" before
        // starting QuestionActivity. In every other mode it opens SearchActivity.
        searchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chapterMode.equals("3") || chapterMode.equals("4")) {
                    Intent newActivity = new Intent(activity, QuestionActivity.class);
                    ArrayList<String> questionIds = new ArrayList<String>();
                    for (int i = 0; i < questions.size(); i++) {
                        questionIds.add(questions.get(i).getObjectId());
                    }
                    newActivity.putStringArrayListExtra("data", questionIds);
                    if (chapterMode.equals("3")) {
                        GlobalObject.getInstance().questionMode = "wrong";
                    } else if (chapterMode.equals("4")) {
                        GlobalObject.getInstance().questionMode = "collect";
                    }
                    activity.startActivity(newActivity);
                } else {
                    Intent newActivity = new Intent(activity, SearchActivity.class);
                    activity.startActivity(newActivity);
                }
            }
        });
        // Each listed mode sets its own tip text, and modes 3 and 4 also give the search button a
        // show-all caption that matches the branch its click handler takes. Any mode not listed
        // here, including 9 to 12, falls into the last branch.
        if (chapterMode.equals("2")) {
            tipsTV.setText("学习模式");
            searchTV.setText("搜索");
        } else if (chapterMode.equals("1")) {
            tipsTV.setText("练习模式");
            searchTV.setText("搜索");
        } else if (chapterMode.equals("3")) {
            tipsTV.setText("错题模式");
            searchTV.setText("查看全部");

        } else if (chapterMode.equals("4")) {
            tipsTV.setText("收藏模式");
            searchTV.setText("查看全部");
        } else {
            tipsTV.setText("调试模式");
            searchTV.setText("搜索");
        }
        // initUI has to come before loadQuestions because the fetch callback notifies both
        // adapters, so they must exist by the time it runs.
        initUI();
        loadQuestions();
        return rootView;
    }

    /**
     * Creates the adapters over the shared chapters and sections lists and installs the row tap
     * handlers. The lists stay empty until loadChapters fills them in onResume.
     */
    private void initUI() {
        chapterAdapter = new TitleAdapter(activity);
        sectionAdapter = new ContentAdapter(activity);
        title_lv.setAdapter(chapterAdapter);
        content_lv.setAdapter(sectionAdapter);
        // A chapter row tap only moves the highlight and swaps in that chapter's sections. For
        // example, tapping row 2 sets selectedIndex to 2, redraws the chapter list so row 2 gets
        // the selected colour, and refills sections from the "sections" list of chapters.get(2).
        // Chapter-level actions come from the row's own button instead.
        title_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chapterAdapter.setSelectedIndex(position);
                chapterAdapter.notifyDataSetChanged();
                sections.clear();
                sections.addAll((List<HashMap>) chapters.get(chapterAdapter.getSelectedIndex()).get("sections"));
                sectionAdapter.notifyDataSetChanged();
            }

        });
        // Section taps branch on chapterMode. Modes 1 to 4 first ask GlobalObject whether the
        // current subject is authorized and act only in the asynchronous callback, showing the
        // purchase alert when it is not. Modes 9 to 12 skip that check and ask for confirmation
        // before linking. Any other mode does nothing.
        content_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The current subject's "subjectId" serves as the product id, both for the
                // authorization check and for the purchase alert.
                final String productId = GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString();

                // Mode 2 opens the point list for this section, passing the section id under
                // "data" and "section" under "type".
                if (chapterMode.equals("2")) {
                    GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean b) {
                            if (b) {
                                Intent newActivity = new Intent(activity, PointListActivity.class);
                                newActivity.putExtra("data", sections.get(position).get("sectionId").toString());
                                newActivity.putExtra("type", "section");
                                activity.startActivity(newActivity);
                            } else {
                                showPurchaseAlert("subject", productId);
                            }
                        }
                    });
                } else if (chapterMode.equals("1")) {
                    // Mode 1 opens QuestionActivity with the section id under "data", and sets the
                    // shared questionMode to "section" before starting it.
                    GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean b) {
                            if (b) {
                                Intent newActivity = new Intent(activity, QuestionActivity.class);
                                newActivity.putExtra("data", sections.get(position).get("sectionId").toString());
                                GlobalObject.getInstance().questionMode = "section";
                                activity.startActivity(newActivity);
                            } else {
                                showPurchaseAlert("subject", productId);
                            }
                        }
                    });

                } else if (chapterMode.equals("3")) {
                    // Modes 3 and 4 send the ids of this section's grouped questions. A section
                    // with no entry in questionMap gets a toast instead, so the activity is not
                    // started with an empty section list from here.
                    GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean b) {
                            if (b) {
                                ArrayList<AVObject> list = questionMap.get(sections.get(position).get("sectionId").toString());
                                if (list != null) {
                                    Intent newActivity = new Intent(activity, QuestionActivity.class);
                                    ArrayList<String> questionIds = new ArrayList<String>();
                                    for (int i = 0; i < list.size(); i++) {
                                        questionIds.add(list.get(i).getObjectId());
                                    }
                                    newActivity.putStringArrayListExtra("data", questionIds);
                                    GlobalObject.getInstance().questionMode = "wrong";
                                    activity.startActivity(newActivity);
                                } else {
                                    Toast.makeText(getActivity(), "暂无错题", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                showPurchaseAlert("subject", productId);
                            }
                        }
                    });

                } else if (chapterMode.equals("4")) {
                    // Same flow as mode 3, except that questionMode is set to "collect" and an
                    // empty section shows the collection toast.
                    GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                        @Override
                        public void done_bool(boolean b) {
                            if (b) {
                                ArrayList<AVObject> list = questionMap.get(sections.get(position).get("sectionId").toString());
                                if (list != null) {
                                    Intent newActivity = new Intent(activity, QuestionActivity.class);
                                    ArrayList<String> questionIds = new ArrayList<String>();
                                    for (int i = 0; i < list.size(); i++) {
                                        questionIds.add(list.get(i).getObjectId());
                                    }
                                    newActivity.putStringArrayListExtra("data", questionIds);
                                    GlobalObject.getInstance().questionMode = "collect";
                                    activity.startActivity(newActivity);
                                } else {
                                    Toast.makeText(getActivity(), "暂无收藏", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                showPurchaseAlert("subject", productId);
                            }
                        }
                    });



                } else if (chapterMode.equals("12")) {
                    // Modes 9 to 12 link iData to the selected chapter together with this section.
                    // The chapter id comes from chapterAdapter's selected index because sections
                    // is always refilled from the chapter at that index.
                    if (iData != null){
                        AVObject aviData = (AVObject)iData;
                        if (aviData != null) {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("确定要关联考点到节吗")
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            // Mode 12 passes the current subject id along with the
                                            // chapter and section ids to PointVO.savePoint. On
                                            // success the host activity finishes; on failure a
                                            // toast is shown and the screen stays open.
                                            PointVO.savePoint((AVObject)iData, GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), chapters.get(chapterAdapter.getSelectedIndex()).get("chapterId").toString(), sections.get(position).get("sectionId").toString(), new RequestBoolInterface() {
                                                @Override
                                                public void done_bool(boolean b) {
                                                    if (b){
                                                        getActivity().finish();
                                                    }else{
                                                        Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            // The dialog closes right after the save starts and
                                            // does not wait for its callback, so the result
                                            // arrives later as either a finish or a toast.
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelText("取消")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                    }

                } else if (chapterMode.equals("9")) {
                    if (iData != null){
                        AVObject aviData = (AVObject)iData;
                        if (aviData != null){
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("确定要关联考题到节吗")
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            // Mode 9 passes only the chapter and section ids to
                                            // QuestionVO.saveQuestionChapter, with no subject id.
                                            QuestionVO.saveQuestionChapter((AVObject) iData, chapters.get(chapterAdapter.getSelectedIndex()).get("chapterId").toString(), sections.get(position).get("sectionId").toString(), new RequestBoolInterface() {

                                                @Override
                                                public void done_bool(boolean b) {
                                                    if (b){
                                                        getActivity().finish();
                                                    }else{
                                                        Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelText("取消")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else if (chapterMode.equals("11")) {
                    if (iData != null){
                        AVObject aviData = (AVObject)iData;
                        if (aviData != null) {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("确定要关联规范到节吗")
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            // Mode 11 links through DocumentVO.saveDocument and,
                                            // like mode 9, sends no subject id.
                                            DocumentVO.saveDocument((AVObject)iData, chapters.get(chapterAdapter.getSelectedIndex()).get("chapterId").toString(), sections.get(position).get("sectionId").toString(), new RequestBoolInterface() {
                                                @Override
                                                public void done_bool(boolean b) {
                                                    if (b){
                                                        getActivity().finish();
                                                    }else{
                                                        Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelText("取消")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else if (chapterMode.equals("10")) {
                    if (iData != null){
                        AVObject aviData = (AVObject)iData;
                        if (aviData != null) {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("确定要关联视频到节吗")
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            // Mode 10, like mode 12, includes the current subject
                                            // id when it saves through LectureVO.saveLecture.
                                            LectureVO.saveLecture((AVObject)iData, GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), chapters.get(chapterAdapter.getSelectedIndex()).get("chapterId").toString(), sections.get(position).get("sectionId").toString(), new RequestBoolInterface() {
                                                @Override
                                                public void done_bool(boolean b) {
                                                    if (b){
                                                        getActivity().finish();
                                                    }else{
                                                        Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .setCancelText("取消")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                    }

                }
            }
        });
    }

    /**
     * Fetches wrong questions in mode 3 or collected questions in mode 4; every other mode returns
     * without a request. Without a current AVUser it only shows a toast, so questionMap stays
     * empty and no count tags appear. It is called once from onCreateView and not from onResume,
     * so the counts reflect the fetch made when the view was created.
     */
    private void loadQuestions() {
        if (AVUser.getCurrentUser() == null) {
            Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (chapterMode.equals("3")) {
            // A progress HUD covers the request and is hidden as the first step of the callback,
            // whatever the result.
            DDHudView.getInstance().show(getActivity());
            QuestionVO.requestWrongQuestions(new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> array) {
                    DDHudView.getInstance().hide();
                    // A null or empty result leaves questions and questionMap as they were.
                    // Otherwise the list is replaced, regrouped and both lists are redrawn so the
                    // count tags update.
                    if (array != null && array.size() > 0) {
                        questions.clear();
                        questions.addAll(array);
                        handleQuestionWrongCollect();
                        chapterAdapter.notifyDataSetChanged();
                        sectionAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (chapterMode.equals("4")) {
            DDHudView.getInstance().show(getActivity());
            QuestionVO.requestCollectQuestions(new RequestArrayInterface() {
                @Override
                public void done_array(List<AVObject> array) {
                    DDHudView.getInstance().hide();
                    if (array != null && array.size() > 0) {
                        questions.clear();
                        questions.addAll(array);
                        handleQuestionWrongCollect();
                        chapterAdapter.notifyDataSetChanged();
                        sectionAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Groups questions by their "section" string field. For example, A and B in s1, C in s2 and D
     * with no section give {s1: [A, B], s2: [C]}. D then appears in no per-section or per-chapter
     * view, but the show-all button still includes it.
     */
    private void handleQuestionWrongCollect() {
        questionMap.clear();
        for (int i = 0; i < questions.size(); i++) {
            String sectionId = questions.get(i).getString("section");
            if (sectionId != null) {
                ArrayList<AVObject> list = questionMap.get(sectionId);
                if (list == null) {
                    list = new ArrayList<AVObject>();
                }
                list.add(questions.get(i));
                // The put is needed when the list was just created; for an existing list it stores
                // the same reference again.
                questionMap.put(sectionId, list);
            }
        }
    }

    /**
     * Sums the grouped question counts over a chapter's sections and returns the total as a
     * string. It returns null when the list is null or the total is zero, so the caller hides the
     * tag. For example, sections s1, s2 and s3 holding 2, 1 and 0 questions give "3".
     */
    private String getChapterStr(List<HashMap> sections) {
        if (sections != null) {
            Integer count = 0;
            for (int i = 0; i < sections.size(); i++) {
                String sectionId = sections.get(i).get("sectionId").toString();
                if (sectionId != null) {
                    ArrayList<AVObject> list = questionMap.get(sectionId);
                    if (list != null) {
                        count = count + list.size();
                    }
                }
            }
            if (count > 0) {
                return String.format("%d", count);
            }
        }
        return null;
    }

    /**
     * Returns the question count of one section as a string, or null when the section has no
     * entry. Because entries exist only once a question has been added, a returned value is never
     * "0".
     */
    private String getSectionStr(String sectionId) {
        if (sectionId != null) {
            ArrayList<AVObject> list = questionMap.get(sectionId);
            if (list != null) {
                return String.format("%d", list.size());
            }
        }
        return null;
    }

    /**
     * Reloads the chapter tree each time the fragment resumes, which also resets the selection.
     * After returning from a question or point screen, the first chapter is highlighted again
     * whichever one was selected before.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadChapters();
    }

    /**
     * Shows the current subject's "title" with a ☟ prefix. When no subject is set, the label keeps
     * its previous text.
     */
    private void updateCategory() {
        if (GlobalObject.getInstance().getCurrentSubject() != null) {
            categoryTV.setText(String.format("☟%s", GlobalObject.getInstance().getCurrentSubject().get("title").toString()));
        }
    }

    /**
     * Opens a subject picker below the category label. If GlobalObject has no subjects, it reloads
     * the chapters instead of showing an empty popup.
     */
    private void showPopupWindow(View view) {
        if (GlobalObject.getInstance().getSubjects().size() <= 0) {
            loadChapters();
            return;
        }

        // The window is built only once. Its width is the full screen width, and its height is the
        // subject count times the pixel size that DensityUtil gives for 40dp, so a later change in
        // the subject list does not resize it.
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.chapter_category_popup, null);
            final ListView popListView = (ListView) contentView.findViewById(R.id.listview_popup);
            PopupAdapter popupAdapter = new PopupAdapter(activity, GlobalObject.getInstance().getSubjects(), "title");
            popListView.setAdapter(popupAdapter);
            int width = getResources().getDisplayMetrics().widthPixels;
            popupWindow = new PopupWindow(contentView,
                    width, GlobalObject.getInstance().getSubjects().size() * DensityUtil.dip2px(activity, 40.0F));
            // Picking a subject makes it the current subject in GlobalObject, reloads the chapter
            // and section lists for it and closes the popup. questionMap is keyed by section id
            // and is not refetched here.
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PopupAdapter adapter = (PopupAdapter) popListView.getAdapter();
                    HashMap currentSubject = adapter.list.get(position);
                    GlobalObject.getInstance().setCurrentSubject(currentSubject);
                    loadChapters();
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        // These settings are reapplied on every show. Being focusable and outside-touchable with a
        // background drawable lets a tap outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8")));
        // The x offset centres the popup under the anchor. With a 1080 px popup and a 300 px label
        // the offset is -(1080 - 300) / 2 = -390, which shifts the popup left by half the width
        // difference.
        popupWindow.showAsDropDown(view, -(popupWindow.getWidth() - view.getWidth()) / 2, 0);
        popupWindow.update();
    }

    /**
     * Rebuilds both lists from GlobalObject's current subject: it copies the "chapters" list,
     * resets the selection to index 0 and fills sections from that chapter. Because it reads
     * chapters.get(0), it expects a current subject that has at least one chapter.
     */
    private void loadChapters() {
        updateCategory();
        chapters.clear();
        chapters.addAll((List<HashMap>) GlobalObject.getInstance().getCurrentSubject().get("chapters"));
        chapterAdapter.setSelectedIndex(0);
        sections.clear();
        sections.addAll((List<HashMap>) chapters.get(chapterAdapter.getSelectedIndex()).get("sections"));
        chapterAdapter.notifyDataSetChanged();
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter for the chapter list. It reads the fragment's chapters field directly and tracks
     * which row is highlighted, and each row carries its own button for chapter-level actions,
     * separate from the row tap.
     */
    public class TitleAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Index into chapters of the highlighted chapter, starting at 0. The sections list and the
         * chapter id used by section links both follow it.
         */
        private int selectedIndex = 0;
        private Context context;

        public TitleAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView, so each row binds
            // a new click listener for its own position.
            convertView = mInflater.inflate(R.layout.chapter_fragment_chapter_cell, null);
            ((TextView) convertView.findViewById(R.id.title)).setText(chapters.get(position).get("title").toString());
            TextView tagTV = (TextView) convertView.findViewById(R.id.textView_tag);
            // The count tag totals all sections of this chapter through getChapterStr and is
            // hidden when that total is zero.
            String tags = getChapterStr((List<HashMap>) chapters.get(position).get("sections"));
            if (tags != null) {
                tagTV.setText(tags);
                tagTV.setVisibility(View.VISIBLE);
            } else {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }
            // The highlighted row gets the colorbg background, and all other rows are reset to
            // white because rows are rebuilt on every redraw.
            if (position == selectedIndex) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorbg));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
            }
            (convertView.findViewById(R.id.TextView_gotochapter)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String productId = GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString();

                    // Mode 2 opens the point list for the whole chapter, passing the chapter id
                    // under "data" and "chapter" under "type".
                    if (chapterMode.equals("2")) {
                        GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean b) {
                                if (b) {
                                    Intent newActivity = new Intent(activity, PointListActivity.class);
                                    newActivity.putExtra("data", chapters.get(position).get("chapterId").toString());
                                    newActivity.putExtra("type", "chapter");
                                    activity.startActivity(newActivity);
                                } else {
                                    showPurchaseAlert("subject", productId);
                                }
                            }
                        });
                    } else if (chapterMode.equals("1")) {
                        // Mode 1 sets questionMode to "chapter" and passes the chapter id to
                        // QuestionActivity.
                        GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean b) {
                                if (b) {
                                    Intent newActivity = new Intent(activity, QuestionActivity.class);
                                    GlobalObject.getInstance().questionMode = "chapter";
                                    newActivity.putExtra("data", chapters.get(position).get("chapterId").toString());
                                    activity.startActivity(newActivity);
                                } else {
                                    showPurchaseAlert("subject", productId);
                                }
                            }
                        });


                    } else if (chapterMode.equals("3")) {
                        GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean b) {
                                if (b) {
                                    // Merges the grouped questions of every section in this
                                    // chapter, in section order. For example, s1 holding [A, B]
                                    // and s2 holding [C] give ids A, B, C. A chapter with no
                                    // grouped questions gets a toast instead.
                                    ArrayList<AVObject> list = new ArrayList<AVObject>();
                                    // This local sections list belongs to the tapped chapter and
                                    // shadows the field, which holds the selected chapter's
                                    // sections.
                                    List<HashMap> sections = (List<HashMap>) chapters.get(position).get("sections");
                                    for (int i = 0; i < sections.size(); i++) {
                                        String sectionId = sections.get(i).get("sectionId").toString();
                                        if (sectionId != null) {
                                            ArrayList<AVObject> list2 = questionMap.get(sectionId);
                                            if (list2 != null) {
                                                list.addAll(list2);
                                            }
                                        }
                                    }
                                    if (list.size() > 0) {
                                        Intent newActivity = new Intent(activity, QuestionActivity.class);
                                        ArrayList<String> questionIds = new ArrayList<String>();
                                        for (int i = 0; i < list.size(); i++) {
                                            questionIds.add(list.get(i).getObjectId());
                                        }
                                        newActivity.putStringArrayListExtra("data", questionIds);
                                        GlobalObject.getInstance().questionMode = "wrong";
                                        activity.startActivity(newActivity);
                                    } else {
                                        Toast.makeText(getActivity(), "暂无错题", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    showPurchaseAlert("subject", productId);
                                }
                            }
                        });

                    } else if (chapterMode.equals("4")) {
                        GlobalObject.getInstance().isAuthoredWithData(productId, new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean b) {
                                if (b) {
                                    // Same merge as mode 3, but it sets questionMode to "collect"
                                    // and shows the collection toast when nothing is found.
                                    ArrayList<AVObject> list = new ArrayList<AVObject>();
                                    List<HashMap> sections = (List<HashMap>) chapters.get(position).get("sections");
                                    for (int i = 0; i < sections.size(); i++) {
                                        String sectionId = sections.get(i).get("sectionId").toString();
                                        if (sectionId != null) {
                                            ArrayList<AVObject> list2 = questionMap.get(sectionId);
                                            if (list2 != null) {
                                                list.addAll(list2);
                                            }
                                        }
                                    }
                                    if (list.size() > 0) {
                                        Intent newActivity = new Intent(activity, QuestionActivity.class);
                                        ArrayList<String> questionIds = new ArrayList<String>();
                                        for (int i = 0; i < list.size(); i++) {
                                            questionIds.add(list.get(i).getObjectId());
                                        }
                                        newActivity.putStringArrayListExtra("data", questionIds);
                                        GlobalObject.getInstance().questionMode = "collect";
                                        activity.startActivity(newActivity);
                                    } else {
                                        Toast.makeText(getActivity(), "暂无收藏", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    showPurchaseAlert("subject", productId);
                                }
                            }
                        });

                    } else if (chapterMode.equals("12")) {
                        if (iData != null){
                            AVObject aviData = (AVObject)iData;
                            if (aviData != null) {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                        .setTitleText("提示")
                                        .setContentText("确定要关联考点到章吗")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {

                                                // Chapter-level links pass null as the section id,
                                                // whereas the section tap handler passes the tapped
                                                // section's id. Mode 12 also sends the subject id
                                                // here.
                                                PointVO.savePoint((AVObject) iData, GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), chapters.get(position).get("chapterId").toString(), null, new RequestBoolInterface() {
                                                    @Override
                                                    public void done_bool(boolean b) {
                                                        if (b){
                                                            getActivity().finish();
                                                        }else{
                                                            Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .setCancelText("取消")
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                        }

                    }   else if (chapterMode.equals("9")) {
                        if (iData != null){
                            AVObject aviData = (AVObject)iData;
                            if (aviData != null){
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                        .setTitleText("提示")
                                        .setContentText("确定要关联考题到章吗")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {

                                                // Mode 9 sends the chapter id with a null section
                                                // and no subject id.
                                                QuestionVO.saveQuestionChapter((AVObject) iData, chapters.get(position).get("chapterId").toString(), null, new RequestBoolInterface() {

                                                    @Override
                                                    public void done_bool(boolean b) {
                                                        if (b){
                                                            getActivity().finish();
                                                        }else{
                                                            Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .setCancelText("取消")
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }  else if (chapterMode.equals("11")) {
                        if (iData != null){
                            AVObject aviData = (AVObject)iData;
                            if (aviData != null) {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                        .setTitleText("提示")
                                        .setContentText("确定要关联规范到章吗")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {

                                                // Mode 11 sends the chapter id with a null section
                                                // and no subject id, like mode 9.
                                                DocumentVO.saveDocument((AVObject) iData, chapters.get(position).get("chapterId").toString(), null, new RequestBoolInterface() {
                                                    @Override
                                                    public void done_bool(boolean b) {
                                                        if (b){
                                                            getActivity().finish();
                                                        }else{
                                                            Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .setCancelText("取消")
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } else if (chapterMode.equals("10")) {
                        if (iData != null){
                            AVObject aviData = (AVObject)iData;
                            if (aviData != null) {
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                        .setTitleText("提示")
                                        .setContentText("确定要关联视频到章吗")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {

                                                // Mode 10 includes the subject id here as well, like
                                                // mode 12.
                                                LectureVO.saveLecture((AVObject) iData, GlobalObject.getInstance().getCurrentSubject().get("subjectId").toString(), chapters.get(position).get("chapterId").toString(), null, new RequestBoolInterface() {
                                                    @Override
                                                    public void done_bool(boolean b) {
                                                        if (b){
                                                            getActivity().finish();
                                                        }else{
                                                            Toast.makeText(getActivity(), "关联失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .setCancelText("取消")
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Adapter for the section list. getItem returns null, so the rows and the tap handler read the
     * fragment's sections field by position instead.
     */
    public class ContentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ContentAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on each call. The tag shows this section's grouped question count
            // and is hidden when the section has no entry in questionMap.
            convertView = mInflater.inflate(R.layout.chapter_fragment_section_cell, null);
            ((TextView) convertView.findViewById(R.id.title)).setText(sections.get(position).get("title").toString());
            TextView tagTV = (TextView) convertView.findViewById(R.id.textView_tag);
            String tags = getSectionStr(sections.get(position).get("sectionId").toString());
            if (tags != null) {
                tagTV.setText(tags);
                tagTV.setVisibility(View.VISIBLE);
            } else {
                tagTV.setText("");
                tagTV.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
