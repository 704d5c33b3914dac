/*
 * Draws each day cell of the check-in month grid. getView turns the cell's DateTime into a
 * zero-padded year-month-day key, looks that key up in jfMap, the shared map of check-in records,
 * and picks the points label and icon from the result. A separate comparison with today's date
 * replaces the day number with a today label. The map is handed in by the owning calendar fragment
 * and read on every redraw, so changes to it show the next time the cells are drawn.
 */
package com.alnolio.icarus.alnolio.Moduel.My.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CheckInCalAdapter extends CaldroidGridAdapter {
    /**
     * Index 1 is drawn for days that have a record in jfMap; index 0 is drawn for days without one
     * that fail the isDateOneBigger check below.
     */
    private Integer[] mThumbIds = {R.drawable.checkin_no, R.drawable.checkin_yes};
    /**
     * The constructor replaces this with the caller's map, so the adapter reads the caller's map
     * and not its own.
     */
    public HashMap<String, AVObject> jfMap = new HashMap<String, AVObject>();

    public CheckInCalAdapter(Context context, int month, int year,
          Map<String, Object> caldroidData, Map<String, Object> extraData, HashMap<String, AVObject> jfMap) {

        super(context, month, year, caldroidData, extraData);
        this.jfMap = jfMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cellView = convertView;
        if (convertView == null) {
            cellView = layoutInflater.inflate(R.layout.my_checkin_calendar_item, null);
        }

        TextView textView_day = (TextView) cellView.findViewById(R.id.textView_day);
        TextView textView_jf = (TextView) cellView.findViewById(R.id.textView_jf);

        ImageView imgView_checkin = (ImageView) cellView.findViewById(R.id.imageView_checkin);

        DateTime dateTime = this.datetimeList.get(position);

        // Month and day are padded to two digits, so month 3 and day 7 become "03" and "07". jfMap
        // keys must use the same form, or no record is found.
        String dateStr = String.format("%d-%02d-%02d", dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());

        if (jfMap.get(dateStr) != null) {
            AVObject jfObject = jfMap.get(dateStr);
            int jCount = jfObject.getInt("jCount");

            textView_jf.setText(String.format("+%d", jCount));

            imgView_checkin.setVisibility(View.VISIBLE);
            imgView_checkin.setImageResource(mThumbIds[1]);
        } else {
            Date now_date = MyDateUtils.getNowDate();
            String now_date_str = MyDateUtils.getDateStr(now_date, "yyyy-MM-dd");

            // Dates for which MyDateUtils.isDateOneBigger(dateStr, today) holds get neither points
            // nor icon; any other date without a record gets the index-0 icon.
            if (MyDateUtils.isDateOneBigger(dateStr, now_date_str)) {
                textView_jf.setText("");
                imgView_checkin.setVisibility(View.GONE);
            } else {
                textView_jf.setText("");
                imgView_checkin.setVisibility(View.VISIBLE);
                imgView_checkin.setImageResource(mThumbIds[0]);
            }
        }

        Date now_date = MyDateUtils.getNowDate();
        String now_date_str = MyDateUtils.getDateStr(now_date, "yyyy-MM-dd");

        if (dateStr.equals(now_date_str)) {
            textView_day.setText(String.format("今天"));
        } else {
            textView_day.setText(String.format("%d", dateTime.getDay()));
        }

        return cellView;
    }
}
