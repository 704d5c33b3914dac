/*
 * Calendar fragment whose grid adapters each get this fragment's day-count map, so counts placed
 * in daystatMap before a grid is built show up as coloured cells.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.HashMap;

public class CaldroidSampleCustomFragment extends CaldroidFragment {

    public HashMap<String, Integer> daystatMap = new HashMap<>();

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {

        return new CaldroidSampleCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData, daystatMap);
    }
}
