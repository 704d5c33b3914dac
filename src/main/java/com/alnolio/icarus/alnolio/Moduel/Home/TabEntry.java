package com.alnolio.icarus.alnolio.Moduel.Home;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One tab of the home screen's bottom bar: its title and its selected and unselected icons.
 */
public class TabEntry implements CustomTabEntity {

    private String title;
    private int selectedIcon;
    private int unSelectedIcon;

    public TabEntry(String title, int selectedIcon, int unSelectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unSelectedIcon = unSelectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unSelectedIcon;
    }
}
