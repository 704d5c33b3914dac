/*
 * A TextView that counts up to a number. setNumberString parses the number with NUMBER, then a
 * ValueAnimator redraws prefix, current value and trailing text on every frame. Set the duration
 * and postfix before calling setNumberString, since both are fixed when the animator is built. The
 * prefix is read again on each frame.
 */
package com.alnolio.icarus.alnolio.Base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts up from 0 to the number given by setNumberString over the duration, shown as prefix +
 * number + postfix. The number keeps its decimals, and any text after it (such as "%") stays.
 */
public class DDDancingTextView extends TextView {

    /**
     * Group 1 is the integer part, group 2 the optional decimals, and group 3 any trailing text.
     * For example, "12.50%" gives "12", "50" and "%". A leading sign or a leading dot fails the
     * match.
     */
    private static final Pattern NUMBER = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(.*)$");

    private int duration = 500;
    private String prefixString = "";
    private String postfixString = "";
    private ValueAnimator animator;

    public DDDancingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPrefixString(String prefixString) {
        this.prefixString = prefixString;
    }

    public void setPostfixString(String postfixString) {
        this.postfixString = postfixString;
    }

    public void setNumberString(String numberString) {
        // Without this, an older animator would keep writing its own frames over the new number.
        if (animator != null) {
            animator.cancel();
        }
        Matcher matcher = NUMBER.matcher(numberString);
        if (!matcher.matches()) {
            setText(prefixString + numberString + postfixString);
            return;
        }
        // The input's decimal count sets the precision: "12.50%" gives "%.2f", so frames run from
        // "0.00%" up to "12.50%".
        final String format = "%." + (matcher.group(2) == null ? 0 : matcher.group(2).length()) + "f";
        final String rest = matcher.group(3) + postfixString;
        float number = Float.parseFloat(matcher.group(1) + (matcher.group(2) == null ? "" : "." + matcher.group(2)));
        animator = ValueAnimator.ofFloat(0, number);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                setText(prefixString + String.format(Locale.US, format, (Float) animation.getAnimatedValue()) + rest);
            }
        });
        animator.start();
    }
}
