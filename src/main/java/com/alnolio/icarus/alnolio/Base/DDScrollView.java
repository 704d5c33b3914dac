package com.alnolio.icarus.alnolio.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class DDScrollView extends ScrollView {
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    private boolean canScroll = true;

    public DDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create a new GestureDetector to listen for scrolling event changes
        this.mGestureDetector = new GestureDetector(new YScrollDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Re-enable scrolling when a gesture starts and once the finger has been lifted, so a
        // gesture that ended with a cancel does not keep later ones from scrolling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                canScroll = true;
                break;
        }
        // Intercept only if the ScrollView wants the event and the detector sees a vertical scroll
        return super.onInterceptTouchEvent(event) && this.mGestureDetector.onTouchEvent(event);


    }


    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (canScroll) {
                if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                    canScroll = true;
                } else {
                    canScroll = false;
                }
            }

            // Return true if we believe this is a vertical scroll
            return canScroll;
        }
    }
}
