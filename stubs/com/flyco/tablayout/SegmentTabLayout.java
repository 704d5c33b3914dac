// Stand-in for FlycoTabLayout's SegmentTabLayout: a segmented row of titles; the selected
// segment is filled.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    /**
     * One fixed colour serves for the border, the fill and the text, and the layout attributes are
     * ignored, unlike FlycoTabLayout, which takes these from attributes such as tl_bar_color and
     * tl_indicator_color.
     */
    private static final int COLOR = 0xFF1E88E5;

    private int current;
    private OnTabSelectListener listener;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(dp(1), COLOR);
        border.setCornerRadius(dp(4));
        setBackground(border);
        setPadding(dp(1), dp(1), dp(1), dp(1));
    }

    public void setTabData(String[] titles) {
        removeAllViews();
        current = 0;
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView segment = new TextView(getContext());
            segment.setText(titles[i]);
            segment.setTextSize(14);
            segment.setGravity(Gravity.CENTER);
            segment.setSingleLine(true);
            segment.setPadding(dp(12), dp(4), dp(12), dp(4));
            segment.setOnClickListener(v -> {
                if (position == current) {
                    if (listener != null) {
                        listener.onTabReselect(position);
                    }
                    return;
                }
                current = position;
                updateSegments();
                if (listener != null) {
                    listener.onTabSelect(position);
                }
            });
            addView(segment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        updateSegments();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void updateSegments() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            boolean selected = i == current;
            GradientDrawable fill = null;
            if (selected) {
                fill = new GradientDrawable();
                fill.setColor(COLOR);
                fill.setCornerRadius(dp(3));
            }
            segment.setBackground(fill);
            segment.setTextColor(selected ? Color.WHITE : COLOR);
            segment.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
