/*
 * Shows a month calendar whose day cells reflect daystatMap, placing a custom Caldroid fragment
 * into the calendar1 container each time the view is created.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolio.icarus.alnolio.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DayStatFragment extends  Fragment {
    private CaldroidSampleCustomFragment caldroidFragment;

    public HashMap<String, Integer> daystatMap = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.exercise_daystat_fragment, null);

        caldroidFragment = new CaldroidSampleCustomFragment();
        // Hands over the same map instance, so entries added to daystatMap later reach grids built
        // afterwards, as long as the field is not reassigned.
        caldroidFragment.daystatMap = daystatMap;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -7);
        cal.getTime();

        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 7);
        cal.getTime();

        showCalendarFragment();

        return mainView;
    }

    public void showCalendarFragment(){

        if (caldroidFragment != null) {
            FragmentTransaction t = this.getChildFragmentManager().beginTransaction();
            t.replace(R.id.calendar1, caldroidFragment, "YourSurveyorActivity");
            // Commits even if state was already saved, so the calendar still appears, though the
            // change may be lost if the system later restores state.
            t.commitAllowingStateLoss();
        }
    }


}
