/*
 * Shows the documents returned by DocumentVO.requestAllDoc in a list, lets the user filter them by
 * title and opens the one tapped. allDocs holds every fetched document and docs holds the subset
 * the adapter draws. handleListData rebuilds docs from allDocs using searchStr, and each change is
 * followed by notifyDataSetChanged. At start both loadAllDoc and a delayed pull-to-refresh request
 * the same data, and each non-empty reply replaces the lists. Submitting a search sets the filter,
 * losing search focus clears it, and a pull refresh refetches only while no filter is set.
 */
package com.alnolio.icarus.alnolio.Moduel.Doc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Moduel.Chapter.ChapterListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.DocumentVO;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class DocumentListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    /**
     * Full server result. Only loadAllDoc and refreshDocs replace it, and filtering reads from it
     * without changing it.
     */
    private List<AVObject> allDocs = new ArrayList<>();//服务端存储的所有文档
    /**
     * Rows the adapter shows, read through getListData. It is cleared and refilled in place, so
     * the adapter and the click handler keep reading the same list object.
     */
    private List<AVObject> docs = new ArrayList<>();//服务单页面上显示的文档
    /**
     * Title filter; null or empty means every document is shown.
     */
    private String searchStr = "";
    private DocAdapter adapter;
    private ListView docListView;
    private PtrClassicFrameLayout mPtrFrame;
    private boolean notall = false;
    private SearchView docSearchView;
    private ImageButton searchBtn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_list_activity);
        docListView = (ListView) findViewById(R.id.listview_doc);
        docSearchView = (SearchView) findViewById(R.id.searchview_doc);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.header_list_view_frame_doc);
        searchBtn = (ImageButton) findViewById(R.id.imagebutton_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DocumentListActivity.this,SearchActivity.class);
                DocumentListActivity.this.startActivity(intent);
            }
        });


        adapter = new DocAdapter(this);
        docListView.setAdapter(adapter);
        docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the launching intent carries debug=true, the tap opens the chapter list in
                // mode "11" with the document instead of the detail screen, and no storage check
                // is made.
                if (getIntent().getBooleanExtra("debug", false)) {
                    Intent intent = new Intent(DocumentListActivity.this, ChapterListActivity.class);
                    intent.putExtra("chapterMode", "11");
                    intent.putExtra("data", getListData().get(position));
                    startActivity(intent);
                } else if (check_storage()) {
                    Intent intent = new Intent(DocumentListActivity.this, DocumentDetailActivity.class);
                    intent.putExtra("docment", getListData().get(position));
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "请打开手机存储权限", Toast.LENGTH_SHORT).show();
                }
            }
        });

        docSearchView.setSubmitButtonEnabled(true);
        docSearchView.setOnQueryTextListener(this);
        docSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Leaving the search box drops the filter and rebuilds docs from allDocs, so the
                // full list comes back.
                if (!hasFocus) {
                    searchStr = "";
                    handleListData();
                    adapter.notifyDataSetChanged();
                }

            }
        });


        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshDocs();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only while the list is scrolled to its top, as decided by
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the library starts refreshing when the finger is released past
        // the threshold rather than while still pulling, and the header stays until
        // refreshComplete.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // autoRefresh is posted 100 ms later instead of being called now. It fires onRefreshBegin,
        // so refreshDocs requests the list in addition to loadAllDoc below.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
        loadAllDoc();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Below Android 6.0 storage permission is granted at install, so this returns true. From 6.0
     * on, a missing grant starts the system request with request code 0 and returns false at once,
     * before the user answers.
     */
    private boolean check_storage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query only clears searchStr and redraws without rebuilding docs; the full list
        // comes back through the focus listener.
        if (query != null && !query.equals("")) {
            hideKeyboard();
            searchStr = query;

            handleListData();
            adapter.notifyDataSetChanged();
            return true;
        } else {
            hideKeyboard();
            searchStr = "";
            adapter.notifyDataSetChanged();
            return true;
        }
    }

    private void handleListData() {
        List<AVObject> temp = new ArrayList<>();
        // Matching is a case-sensitive substring test on the title: the filter "Guide" keeps "User
        // Guide" but not "user guide".
        if (searchStr == null || searchStr.equals("")) {
            temp.addAll(allDocs);
        } else {
            for (int i = 0; i < allDocs.size(); i++) {
                if (allDocs.get(i).getString("title").contains(searchStr)) {
                    temp.add(allDocs.get(i));
                }
            }
        }
        // Filtering into temp first and then refilling docs keeps the adapter's list object the
        // same.
        docs.clear();
        docs.addAll(temp);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return true;
    }

    /**
     * getCount and getView both go through getListData, so the rows mirror docs.
     */
    public class DocAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DocAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return getListData().size();
        }

        @Override
        public Object getItem(int i) {
            // No item is returned here; the click handler takes the row's document straight from
            // getListData by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = mInflater.inflate(R.layout.document_list_item, null);

            TextView title = (TextView) vi.findViewById(R.id.textView_doc_title);
            title.setText(getListData().get(position).getString("title"));
            ImageView img = (ImageView) vi.findViewById(R.id.imageView_doc);
            // The important flag picks the row icon: doc_cell_important when true, doc_cell_doc
            // otherwise.
            boolean important = getListData().get(position).getBoolean("important");
            if (important) {
                img.setBackground(getResources().getDrawable(R.drawable.doc_cell_important));
            } else {
                img.setBackground(getResources().getDrawable(R.drawable.doc_cell_doc));
            }
            return vi;
        }
    }

    private List<AVObject> getListData() {
        return docs;
    }

    private void refreshDocs() {

        // A refresh refetches only while no filter is set. With a filter active it just closes the
        // header, so the filtered rows are not replaced.
        if (searchStr == null || searchStr.equals("")) {
            DDHudView.getInstance().show(this);
            DocumentVO.requestAllDoc(new RequestArrayInterface() {
                @Override
                public void done_array(final List<AVObject> list) {
                    DDHudView.getInstance().hide();


                    // View.postDelayed with zero delay runs the block on the UI thread as a later
                    // message. The header is closed, and a null or empty reply keeps the previous
                    // documents.
                    mPtrFrame.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPtrFrame.refreshComplete();
                            if (list != null && list.size() > 0) {
                                allDocs.clear();
                                allDocs.addAll(list);
                                handleListData();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }, 0);
                }
            });
        } else {
            mPtrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPtrFrame.refreshComplete();

                }
            }, 0);
        }


    }

    /**
     * Fills both lists directly with the whole reply and so ignores searchStr. A null or empty
     * reply leaves them unchanged.
     */
    private void loadAllDoc() {
        DDHudView.getInstance().show(this);
        DocumentVO.requestAllDoc(new RequestArrayInterface() {
            @Override
            public void done_array(final List<AVObject> list) {
                DDHudView.getInstance().hide();
                if (list != null && list.size() > 0) {
                    allDocs.clear();
                    allDocs.addAll(list);
                    docs.clear();
                    docs.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
