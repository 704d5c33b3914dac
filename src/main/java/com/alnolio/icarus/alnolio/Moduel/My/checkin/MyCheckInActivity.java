/*
 * Shows the user's check-ins on a calendar and lets them check in for the current day. onCreate
 * starts loadMyCheckIn, which fetches the records, refills jfMap keyed by each record's dateStr
 * and calls showCalendarFragment to put a new CheckInCalFragment into R.id.calendar1. Tapping
 * today's date when it has no record calls JFVO.updateCheckIn; on success loadMyCheckIn runs
 * again, so the calendar is rebuilt with the new record. The activity's jfMap is the same object
 * that the fragment and its grid adapters read.
 */
package com.alnolio.icarus.alnolio.Moduel.My.checkin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.roomorama.caldroid.CaldroidListener;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyCheckInActivity extends BaseActivity {
    /**
     * Keys are date strings in the form the records carry in dateStr. There is one entry per date,
     * and when two records share a date the later one in the list wins.
     */
    private HashMap<String, AVObject> jfMap = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_checkin_activity);

        loadMyCheckIn();
    }

    /**
     * The HUD is hidden on every reply. The calendar is replaced on every list, even an empty
     * one, so a null reply leaves the previous calendar, or none, in place.
     */
    private void loadMyCheckIn() {
        DDHudView.getInstance().show(this);

        JFVO.requestMyCheckIn(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> array) {
                DDHudView.getInstance().hide();

                if (array != null) {
                    // Clearing in place also empties the map the current fragment reads, until the
                    // new fragment replaces it.
                    jfMap.clear();

                    for (int i = 0; i < array.size(); i++) {
                        AVObject jfObj = array.get(i);
                        jfMap.put(jfObj.getString("dateStr"), jfObj);
                    }

                    showCalendarFragment(jfMap);
                }
            }
        });
    }

    /**
     * The argument is the activity's own jfMap, so the listener below also sees later reloads of
     * it.
     */
    public void showCalendarFragment(final HashMap<String, AVObject> jfMap) {
        final CheckInCalFragment caldroidFragment = new CheckInCalFragment();

        caldroidFragment.jfMap = null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        Date weekAgo = calendar.getTime();

        // Date 7 days after the current date
        Calendar calendar3 = Calendar.getInstance();
        calendar3.add(Calendar.DATE, 7);
        Date weekLater = calendar3.getTime();

        final CaldroidListener mListener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                String dateStr = MyDateUtils.getDateStr(date, "yyyy-MM-dd");

                String now_date_str = MyDateUtils.getDateStr(MyDateUtils.getNowDate(),"yyyy-MM-dd");

                // There are three outcomes. A date with a record only reports that it is already
                // checked in. Any date other than today reports that check-in is limited to the
                // same day. Only today without a record sends the request.
                if (jfMap.get(dateStr) != null) {
                    Toast.makeText(MyCheckInActivity.this, "您已签到", Toast.LENGTH_SHORT).show();
                } else {
                    if (!dateStr.equals(now_date_str)) {
                        Toast.makeText(MyCheckInActivity.this, "只能在当天签到", Toast.LENGTH_SHORT).show();
                    } else {
                        DDHudView.getInstance().show(MyCheckInActivity.this);

                        // The HUD shown above is hidden on both outcomes. Only success reloads, so
                        // a failed attempt leaves the calendar unchanged and the user can tap
                        // again.
                        JFVO.updateCheckIn("jf_checkin", new RequestBoolInterface() {
                            @Override
                            public void done_bool(boolean succeeded) {
                                DDHudView.getInstance().hide();
                                if (succeeded) {
                                    Toast.makeText(MyCheckInActivity.this, "签到成功，获得积分奖励", Toast.LENGTH_SHORT).show();
                                    loadMyCheckIn();
                                } else {
                                    Toast.makeText(MyCheckInActivity.this, "签到失败，请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        };

        caldroidFragment.setCaldroidListener(mListener);

        if (caldroidFragment != null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            caldroidFragment.jfMap = jfMap;
            // replace drops any calendar left from an earlier load, so repeated loads keep one
            // calendar in the container. commitAllowingStateLoss lets the commit run even when the
            // reply arrives after the activity state was saved, where commit would throw.
            t.replace(R.id.calendar1, caldroidFragment, "MyCheckInActivity");
            t.commitAllowingStateLoss();
        }
    }
}
