/*
 * Hosts a swipeable tab strip with two notice pages. The adapter makes one MyNoticeFragment for
 * each title and passes that title and this activity to it. The tab strip takes its labels from
 * the same title array.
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

public class MyNoticeActivity extends BaseActivity {

    private SlidingTabLayout noticeSegmentLayout;
    private ViewPager noticeViewPager;
    private MyNoticeFragmentAdapter adapter;
    /**
     * Each title is both the tab label and the value handed to the fragment for its page.
     */
    private String[] mTitles = {"考题通知","广场通知"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_notice_activity);

        noticeSegmentLayout = (SlidingTabLayout) findViewById(R.id.my_notice_slidingtab);
        noticeViewPager = (ViewPager) findViewById(R.id.viewpager_my_notice);
        adapter = new MyNoticeFragmentAdapter(getSupportFragmentManager(),this);
        noticeViewPager.setAdapter(adapter);
        noticeSegmentLayout.setViewPager(noticeViewPager, mTitles);

    }

    private class MyNoticeFragmentAdapter extends FragmentStatePagerAdapter {

        private Context context;

        /**
         * With this constructor, context stays null, so fragments from getItem would get a null
         * context.
         */
        public MyNoticeFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyNoticeFragmentAdapter(FragmentManager fm,Context _context) {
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
        public MyNoticeFragment getItem(int pos) {
            // Each call builds a new fragment for that position's title.
            return new MyNoticeFragment(mTitles[pos],context);
        }
    }

}
