// Stand-in for FlycoTabLayout's CommonTabLayout: a row of icon-and-title tabs that shows one
// fragment of a container at a time, with a number badge per tab.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    /**
     * The title colours are fixed here and any layout attributes are ignored, unlike
     * FlycoTabLayout, which reads them from attributes such as tl_textSelectColor and
     * tl_textUnselectColor.
     */
    private static final int SELECTED_COLOR = 0xFF1E88E5;
    private static final int UNSELECTED_COLOR = 0xFF757575;
    private static final float[] DEFAULT_MSG_MARGIN = {-6, 8};

    private final ArrayList<CustomTabEntity> entities = new ArrayList<>();
    private final ArrayList<ImageView> icons = new ArrayList<>();
    private final ArrayList<TextView> titles = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private float[][] msgMargins = new float[0][];
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager;
    private int current;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Builds one tab per entity and adds the fragments to the container, showing only the current one. */
    public void setTabData(ArrayList<CustomTabEntity> tabs, FragmentActivity activity, int containerViewId,
                           ArrayList<Fragment> fragments) {
        removeAllViews();
        entities.clear();
        icons.clear();
        titles.clear();
        badges.clear();
        current = 0;
        entities.addAll(tabs);
        msgMargins = new float[entities.size()][];
        for (int i = 0; i < entities.size(); i++) {
            addView(makeTab(i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        this.fragments = fragments;
        fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            ft.add(containerViewId, fragments.get(i));
            if (i != current) {
                ft.hide(fragments.get(i));
            }
        }
        ft.commit();
        updateTabs();
    }

    public void setCurrentTab(int position) {
        if (position < 0 || position >= entities.size()) {
            return;
        }
        current = position;
        updateTabs();
        if (fragmentManager != null && !fragments.isEmpty()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++) {
                if (i == position) {
                    ft.show(fragments.get(i));
                } else {
                    ft.hide(fragments.get(i));
                }
            }
            ft.commitAllowingStateLoss();
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Shows a badge with the number (99+ above 99) on the tab. */
    public void showMsg(int position, int num) {
        if (position < 0 || position >= badges.size()) {
            return;
        }
        TextView badge = badges.get(position);
        badge.setText(num > 99 ? "99+" : String.valueOf(num));
        badge.setVisibility(VISIBLE);
    }

    /**
     * Places the tab's badge: its left edge x dp right of the icon's right edge, its bottom edge
     * y dp below the icon's top edge (kept inside the tab).
     */
    public void setMsgMargin(int position, float x, float y) {
        if (position < 0 || position >= badges.size()) {
            return;
        }
        msgMargins[position] = new float[]{x, y};
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < badges.size(); i++) {
            ImageView icon = icons.get(i);
            TextView badge = badges.get(i);
            View box = (View) icon.getParent();
            float[] margin = msgMargins[i] == null ? DEFAULT_MSG_MARGIN : msgMargins[i];
            int left = box.getLeft() + icon.getRight() + dp(margin[0]);
            int top = Math.max(0, box.getTop() + icon.getTop() + dp(margin[1]) - badge.getMeasuredHeight());
            badge.layout(left, top, left + badge.getMeasuredWidth(), top + badge.getMeasuredHeight());
        }
    }

    private FrameLayout makeTab(final int position) {
        Context context = getContext();
        FrameLayout tab = new FrameLayout(context);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        box.addView(icon, new LayoutParams(dp(24), dp(24)));
        TextView title = new TextView(context);
        title.setText(entities.get(position).getTabTitle());
        title.setTextSize(11);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        tab.addView(box, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(context);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFFF44336);
        round.setCornerRadius(dp(8));
        badge.setBackground(round);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setVisibility(GONE);
        tab.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16)));

        icons.add(icon);
        titles.add(title);
        badges.add(badge);
        tab.setOnClickListener(v -> {
            if (position == current) {
                if (listener != null) {
                    listener.onTabReselect(position);
                }
            } else {
                setCurrentTab(position);
                if (listener != null) {
                    listener.onTabSelect(position);
                }
            }
        });
        return tab;
    }

    private void updateTabs() {
        for (int i = 0; i < entities.size(); i++) {
            boolean selected = i == current;
            CustomTabEntity entity = entities.get(i);
            icons.get(i).setImageResource(selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            titles.get(i).setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            titles.get(i).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
