/*
 * Searches four cloud classes for a submitted query, lists the merged hits and opens the matching
 * screen when a row is tapped. Submitting a non-empty query stores it in searchStr and calls
 * commitSearch. That method clears the shared objects list and starts four background queries,
 * whose callbacks each append to that list and set their own completion flag. Only the callback
 * that finds all four flags set hides the progress HUD, clears loading and refreshes the list.
 * SearchAdapter reads objects directly, so a row position is also the index the click handler uses
 * to fetch the tapped object.
 */
package com.alnolio.icarus.alnolio.Moduel.Search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentDetailActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LecturePlayerActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private ListView searchListView;
    private SearchAdapter adapter;
    private SearchView allSearchView;

    /**
     * Set true when commitSearch starts its queries and false only by the last of the four
     * callbacks; while true, commitSearch returns at once, so a second submit cannot mix its
     * results into a running search.
     */
    private boolean loading = false;
    /**
     * Each of these four flags is set by one query callback: question, point, document and lecture
     * (loadMoive). They are ANDed to tell when all four have answered, whatever order the answers
     * arrive in.
     */
    private boolean loadQuestion = false;
    private boolean loadPoint = false;
    private boolean loadDoc = false;
    private boolean loadMoive = false;


    /**
     * Merged results in the order the callbacks return, not grouped by class; each query is
     * limited to 10, so the list holds at most 40 entries.
     */
    private List<AVObject> objects = new ArrayList<AVObject>();

    private String searchStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        searchListView = (ListView) findViewById(R.id.listview_search);
        allSearchView = (SearchView) findViewById(R.id.searchview_all);
        adapter = new SearchAdapter(this);
        searchListView.setAdapter(adapter);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Rows open only for a logged-in user; otherwise a toast asks the user to log in
                // and nothing opens.
                if (AVUser.getCurrentUser() != null) {

                    // The position can index objects directly because the adapter's getCount is
                    // objects.size() and rows are built in list order.
                    final AVObject object = objects.get(position);


                    // Points, questions and lectures need a "subject" and silently ignore the tap
                    // without one. The boolean passed back by isAuthoredWithData chooses between
                    // opening the screen and showing the purchase alert. Documents open without
                    // this check.
                    if (object.getClassName().equals("new_point")) {
                        if (object.getString("subject") == null) {
                            return;
                        }
                        GlobalObject.getInstance().isAuthoredWithData(object.getString("subject"), new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean success) {
                                if (success) {
                                    Intent intent = new Intent(SearchActivity.this, PointListActivity.class);
                                    intent.putExtra("data", object);
                                    intent.putExtra("type", "single");
                                    startActivity(intent);
                                } else {
                                    showPurchaseAlert("all", "all");
                                }
                            }
                        });
                    } else if (object.getClassName().equals("new_question")) {
                        if (object.getString("subject") == null) {
                            return;
                        }
                        GlobalObject.getInstance().isAuthoredWithData(object.getString("subject"), new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean success) {
                                if (success) {
                                    Intent intent = new Intent(SearchActivity.this, QuestionActivity.class);
                                    intent.putExtra("data", object);
                                    // The mode goes into the shared GlobalObject rather than into
                                    // an intent extra, and it is set before the activity starts.
                                    GlobalObject.getInstance().questionMode = "search";
                                    startActivity(intent);
                                } else {
                                    showPurchaseAlert("all", "all");
                                }

                            }
                        });
                    } else if (object.getClassName().equals("new_document")) {
                        Intent intent = new Intent(SearchActivity.this, DocumentDetailActivity.class);
                        // This branch uses the extra key "docment", while the others use "data" or
                        // "lecture"; any reader of this extra must use that exact string.
                        intent.putExtra("docment", object);
                        startActivity(intent);
                    } else if (object.getClassName().equals("lecture")) {
                        if (object.getString("subject") == null) {
                            return;
                        }
                        GlobalObject.getInstance().isAuthoredWithData(object.getString("subject"), new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean success) {
                                if (success) {
                                    Intent intent = new Intent(SearchActivity.this, LecturePlayerActivity.class);
                                    intent.putExtra("lecture", object);
                                    startActivity(intent);
                                } else {
                                    showPurchaseAlert("all", "all");
                                }
                            }
                        });
                    }

                } else {
                    Toast.makeText(SearchActivity.this, "请登录", Toast.LENGTH_SHORT).show();
                }
            }
        });

        allSearchView.setSubmitButtonEnabled(true);
        allSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus takes the cursor out of the search box. Empty or null queries are
                // ignored, and returning true marks the submit as handled, so SearchView takes no
                // default action.
                allSearchView.clearFocus();
                if (query != null && !query.equals("")) {
                    searchStr = query;
                    commitSearch();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Returning false leaves typing to SearchView's default handling; no search runs
                // until submit.
                return false;
            }
        });


        allSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    /**
     * Runs the four queries for searchStr in parallel. The guard makes overlapping calls no-ops
     * until the previous run's last callback clears loading.
     */
    private void commitSearch() {
        if (loading) {
            return;
        }
        if (searchStr != null && !searchStr.equals("")) {
            // Resets the result list and the four flags before any query starts, so late callbacks
            // from this run only add to an empty list. The list is told at once, so it shows no
            // row of the old results while the new ones load.
            this.objects.clear();
            adapter.notifyDataSetChanged();
            loadQuestion = false;
            loadDoc = false;
            loadMoive = false;
            loadPoint = false;
            loading = true;

            DDHudView.getInstance().show(this);

            // Documents whose title contains the query, at most 10.
            AVQuery<AVObject> standardDocSearch = AVQuery.getQuery("new_document");
            standardDocSearch.whereContains("title", searchStr);
            standardDocSearch.limit(10);
            standardDocSearch.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // The flag is set even when list is null, as on an error, so a failed query
                    // still counts as answered and the completion check can still pass.
                    loadDoc = true;
                    if (list != null && list.size() > 0) {
                        objects.addAll(list);
                    }

                    // Only the callback that answers last sees all four flags true. For example,
                    // if the point query returns last, the document, lecture and question flags
                    // are already true, so the point callback hides the HUD and refreshes the
                    // list.
                    if (loadDoc && loadPoint && loadQuestion && loadMoive) {
                        DDHudView.getInstance().hide();
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });


            AVQuery<AVObject> pointSearch1 = AVQuery.getQuery("new_point");
            pointSearch1.whereContains("content", searchStr);

            AVQuery<AVObject> pointSearch2 = AVQuery.getQuery("new_point");
            pointSearch2.whereContains("title", searchStr);

            // Matches points whose content or title contains the query; the limit of 10 applies to
            // the combined result. include("document") asks for each point's linked document to be
            // fetched with it.
            AVQuery<AVObject> allPointSearch = AVQuery.or(Arrays.asList(pointSearch1, pointSearch2));
            allPointSearch.limit(10);
            allPointSearch.include("document");
            allPointSearch.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    loadPoint = true;
                    if (list != null && list.size() > 0) {
                        objects.addAll(list);
                    }
                    if (loadDoc && loadPoint && loadQuestion && loadMoive) {
                        DDHudView.getInstance().hide();
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });


            AVQuery<AVObject> lectureSearch = AVQuery.getQuery("lecture");
            lectureSearch.whereContains("title", searchStr);
            lectureSearch.limit(10);
            lectureSearch.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    loadMoive = true;
                    if (list != null && list.size() > 0) {
                        objects.addAll(list);
                    }

                    if (loadDoc && loadPoint && loadQuestion && loadMoive) {
                        DDHudView.getInstance().hide();
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });


            AVQuery<AVObject> questionSearch1 = AVQuery.getQuery("new_question");
            questionSearch1.whereContains("content", searchStr);

            AVQuery<AVObject> questionSearch2 = AVQuery.getQuery("new_question");
            questionSearch2.whereContains("analysis", searchStr);

            // Questions whose analysis or content contains the query, at most 10, oldest first,
            // with their linked point and doc objects fetched in the same request.
            AVQuery<AVObject> allQuestionSearch = AVQuery.or(Arrays.asList(questionSearch2, questionSearch1));
            allQuestionSearch.limit(10);
            allQuestionSearch.include("point");
            allQuestionSearch.include("doc");
            allQuestionSearch.orderByAscending("createdAt");
            allQuestionSearch.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    loadQuestion = true;
                    if (list != null && list.size() > 0) {
                        objects.addAll(list);
                    }
                    if (loadDoc && loadPoint && loadQuestion && loadMoive) {
                        DDHudView.getInstance().hide();
                        loading = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public SearchAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count tracks objects live, so the list view must be notified after objects
            // changes. commitSearch does this after clearing the list and again in the last
            // callback.
            return SearchActivity.this.objects.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row from search_list_item.
            View ViewCell = mInflater.inflate(R.layout.search_list_item, null);

            TextView titleText = (TextView) ViewCell.findViewById(R.id.textView_search_title);
            TextView contentText = (TextView) ViewCell.findViewById(R.id.textView_search_content);

            AVObject object = objects.get(position);

            // The label reflects the object's class. Questions show their content after it passes
            // through GlobalObject.decryptContent; the other three classes show their title.
            if (object.getClassName().equals("new_point")) {
                titleText.setText("[考点]");
                contentText.setText(object.getString("title"));
            } else if (object.getClassName().equals("new_question")) {
                titleText.setText("[考题]");
                contentText.setText(GlobalObject.decryptContent(object.getString("content")));
            } else if (object.getClassName().equals("new_document")) {
                titleText.setText("[标准规范]");
                contentText.setText(object.getString("title"));
            } else if (object.getClassName().equals("lecture")) {
                titleText.setText("[视频]");
                contentText.setText(object.getString("title"));
            }

            return ViewCell;
        }
    }

    private void hideKeyboard() {
        // Hides the soft keyboard attached to the search view's window.
        InputMethodManager imm = (InputMethodManager) SearchActivity.this.getSystemService(INPUT_METHOD_SERVICE);// 软键盘管理类
        imm.hideSoftInputFromWindow(allSearchView.getWindowToken(), 0);
    }


}
