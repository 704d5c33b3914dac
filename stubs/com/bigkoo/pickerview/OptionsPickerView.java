// Stand-in for PickerView 3.x's OptionsPickerView: a dialog at the bottom of the screen with a
// title bar (cancel, title, confirm) and a list of options; the chosen one is marked, and
// confirming reports its index.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    private static final int VISIBLE_ROWS = 5;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String titleText = "";
        private int contentTextSize = 18;
        private int dividerColor = 0xFFDDDDDD;
        private int selectOption;
        private int bgColor = Color.WHITE;
        private int titleBgColor = 0xFFF5F5F5;
        private int titleColor = Color.BLACK;
        private int cancelColor = 0xFF1E88E5;
        private int submitColor = 0xFF1E88E5;
        private int textColorCenter = 0xFF2A2A2A;
        private int backgroundId = 0x66000000;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setContentTextSize(int sp) {
            contentTextSize = sp;
            return this;
        }

        public Builder setDividerColor(int color) {
            dividerColor = color;
            return this;
        }

        public Builder setSelectOptions(int option) {
            selectOption = option;
            return this;
        }

        public Builder setBgColor(int color) {
            bgColor = color;
            return this;
        }

        public Builder setTitleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setTextColorCenter(int color) {
            textColorCenter = color;
            return this;
        }

        /** Kept for the callers; this stand-in shows no labels. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /** Colour of the mask over the screen behind the picker. */
        public Builder setBackgroundId(int color) {
            backgroundId = color;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }

    private final Builder b;
    private List<T> items = new ArrayList<>();
    private int selected;

    private OptionsPickerView(Builder builder) {
        b = builder;
    }

    /**
     * Only one level of options is taken here, so options2 and options3 always come back as 0;
     * PickerView's OptionsPickerView also offers setPicker with second and third linked lists.
     */
    public void setPicker(List<T> options) {
        items = options == null ? new ArrayList<T>() : options;
    }

    public void show() {
        Context context = b.context;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        selected = Math.max(0, Math.min(b.selectOption, items.size() - 1));

        FrameLayout mask = new FrameLayout(context);
        mask.setBackgroundColor(b.backgroundId);
        mask.setOnClickListener(v -> dialog.dismiss());
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(b.bgColor);
        panel.setClickable(true);

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(b.titleBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = barText(context, "取消", b.cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView title = barText(context, b.titleText, b.titleColor);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        TextView submit = barText(context, "确定", b.submitColor);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            if (!items.isEmpty() && b.listener != null) {
                b.listener.onOptionsSelect(selected, 0, 0, v);
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        // The options are laid out as a column of rows that scrolls and is tapped to choose,
        // unlike PickerView, which draws them on a wheel the user spins.
        final LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        final int rowHeight = dp(44);
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(b.dividerColor);
                rows.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            final int index = i;
            TextView row = new TextView(context);
            row.setText(String.valueOf(items.get(i)));
            row.setTextSize(b.contentTextSize);
            row.setGravity(Gravity.CENTER);
            row.setSingleLine(true);
            row.setOnClickListener(v -> {
                selected = index;
                markRows(rows);
            });
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
        markRows(rows);
        final ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        int height = (rowHeight + 1) * Math.min(items.size(), VISIBLE_ROWS);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        scroll.post(() -> scroll.scrollTo(0, (rowHeight + 1) * Math.max(0, selected - VISIBLE_ROWS / 2)));

        mask.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(mask);
        dialog.show();
    }

    /** The chosen row is bold in the centre colour on a light band; the others are dimmed. */
    private void markRows(LinearLayout rows) {
        for (int i = 0, index = 0; i < rows.getChildCount(); i++) {
            if (!(rows.getChildAt(i) instanceof TextView)) {
                continue;
            }
            TextView row = (TextView) rows.getChildAt(i);
            boolean chosen = index++ == selected;
            row.setTextColor(chosen ? b.textColorCenter : (b.textColorCenter & 0x00FFFFFF) | 0x99000000);
            row.setTypeface(null, chosen ? Typeface.BOLD : Typeface.NORMAL);
            row.setBackgroundColor(chosen ? (b.dividerColor & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
        }
    }

    private TextView barText(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    private int dp(float value) {
        return Math.round(value * b.context.getResources().getDisplayMetrics().density);
    }
}
