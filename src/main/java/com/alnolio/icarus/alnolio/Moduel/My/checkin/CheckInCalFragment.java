/*
 * Caldroid calendar whose month grids are CheckInCalAdapter instances that share this fragment's
 * jfMap by reference, so the map has to be set before the grids are created.
 */
package com.alnolio.icarus.alnolio.Moduel.My.checkin;

import com.avos.avoscloud.AVObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.HashMap;

public class CheckInCalFragment extends CaldroidFragment {
    public HashMap<String, AVObject> jfMap = new HashMap<String, AVObject>();

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CheckInCalAdapter(getActivity(), month, year, getCaldroidData(), extraData, jfMap);
    }
}
