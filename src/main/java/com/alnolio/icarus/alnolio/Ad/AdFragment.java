/*
 * Shows a swipeable strip of ad pages with a close button. The inner adapter reads the public ads
 * list on every count and page request and builds one AdPageFragment per index. It relays both a
 * page tap and the close tap to this fragment's callback. Callers fill the list and set the
 * callback; both are read only when pages are built or clicked.
 */
package com.alnolio.icarus.alnolio.Ad;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.avos.avoscloud.AVObject;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;

public class AdFragment extends Fragment {

    private ViewPager adViewPager;
    private ImageView closeIV;

    /**
     * Filled by callers and read live by the adapter, which hands this same list instance to every
     * page it builds.
     */
    public ArrayList<AVObject> adsList = new ArrayList<>();
    private AdPageAdapter adapter;
    private AdFragmentCallBack clickCallBack;


    public void setClickCallBack(AdFragmentCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ad_fragment, null);
        initUI(v);
        return v;
    }

    private void initUI(View v){
        adViewPager = (ViewPager) v.findViewById(R.id.viewpager_ad);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        adapter = new AdPageAdapter(getChildFragmentManager(), getContext());
        adViewPager.setAdapter(adapter);

        closeIV = (ImageView) v.findViewById(R.id.imageview_ad);
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is optional; with none set, the tap is ignored.
                if (clickCallBack!=null)
                    clickCallBack.clickClose();
            }
        });

    }

    private class AdPageAdapter extends FragmentStatePagerAdapter {

        private Context context;

        public AdPageAdapter(FragmentManager fm) {
            super(fm);
        }

        public AdPageAdapter(FragmentManager fm, Context ctx) {
            super(fm);
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return adsList.size();
        }

        @Override
        public AdPageFragment getItem(int position) {
            // Each page gets the whole list plus its own index rather than a single ad, so it can
            // work out which arrows to show.
            AdPageFragment frag = new AdPageFragment(adsList, Integer.valueOf(position), this.context);
            frag.setClickCallBack(new AdPageFragment.AdPageFragmentCallBack() {
                @Override
                public void clickWithPosition(int p) {
                    if (clickCallBack!=null)
                        clickCallBack.clickWithPosition(p);
                }
            });
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page after
            // notifyDataSetChanged, so changes to the ads list replace pages already shown.
            return POSITION_NONE;
        }
    }

    public static interface AdFragmentCallBack{
        public void clickClose();
        public void clickWithPosition(int position);
    }



}
