/*
 * Hosts a chapter list: it takes the chapterMode string and the parcelable data extra from the
 * launching intent and hands both, through field assignment, to a new ChapterListFragment placed
 * in the content container.
 */
package com.alnolio.icarus.alnolio.Moduel.Chapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;

public class ChapterListActivity extends BaseActivity {
    private ChapterListFragment chapterListFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapter_activity);


        Intent intent = getIntent();
        String chapterMode = intent.getStringExtra("chapterMode");
        Parcelable parcelableExtra = intent.getParcelableExtra("data");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        chapterListFragment = new ChapterListFragment();
        // Either value is null when the launcher omitted that extra; both are assigned before the
        // commit, so they are in place by the time the fragment is created.
        chapterListFragment.chapterMode = chapterMode;
        chapterListFragment.iData = parcelableExtra;
        transaction.replace(R.id.fl_content_chapter, chapterListFragment,"ChapterlistActivity");
        transaction.commitAllowingStateLoss();

        initUI();
    }

    private void initUI() {
    }
}
