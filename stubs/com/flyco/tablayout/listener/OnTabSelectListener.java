// Stand-in for FlycoTabLayout's OnTabSelectListener: hears taps on a tab.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
