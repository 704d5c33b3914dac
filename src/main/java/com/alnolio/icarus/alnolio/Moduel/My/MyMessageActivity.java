/*
 * Hosts a swipeable tab strip with three pages of the user's own messages. The adapter makes one
 * MyMessageFragment per title. Each tab title is both the label and the value the fragment uses to
 * choose what to load and how to draw its rows.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;

public class MyMessageActivity extends BaseActivity {

    private SlidingTabLayout messageSegmentLayout;
    private ViewPager messageViewPager;
    private MyMessageFragmentAdapter adapter;
    /**
     * These strings must match exactly the ones MyMessageFragment compares its title against, or a
     * page loads nothing.
     */
    private String[] mTitles = {"考题评论","广场发表","广场评论"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_message_activity);

        messageSegmentLayout = (SlidingTabLayout) findViewById(R.id.my_message_slidingtab);
        messageViewPager = (ViewPager) findViewById(R.id.viewpager_my_message);
        adapter = new MyMessageFragmentAdapter(getSupportFragmentManager(),this);
        messageViewPager.setAdapter(adapter);
        // The tab strip is bound after the pager has its adapter, taking its labels from the same
        // array.
        messageSegmentLayout.setViewPager(messageViewPager, mTitles);

    }

    private class MyMessageFragmentAdapter extends FragmentStatePagerAdapter {

        private Context context;

        /**
         * With this constructor, context stays null, so fragments from getItem would get a null
         * context.
         */
        public MyMessageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyMessageFragmentAdapter(FragmentManager fm,Context _context) {
            super(fm);
            context = _context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
        @Override
        public int getCount() {
            return mTitles.length;
        }
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page whenever its
            // data is reported changed.
            return POSITION_NONE;
        }
        @Override
        public MyMessageFragment getItem(int pos) {
            // Each call builds a new fragment that gets its title and this activity as context.
            return new MyMessageFragment(mTitles[pos],context);
        }
    }

}
