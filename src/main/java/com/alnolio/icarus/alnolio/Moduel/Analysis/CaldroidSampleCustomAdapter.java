/*
 * Draws each Caldroid calendar cell, filling days that have a positive count in a date-keyed map
 * with an orange-red background and printing the count. The map comes in through the constructor.
 * Each cell looks itself up by a key built from its own DateTime, so only keys written in the same
 * year-month-day format ever match.
 */
package com.alnolio.icarus.alnolio.Moduel.Analysis;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.alnolio.icarus.alnolio.R;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.Map;

public class CaldroidSampleCustomAdapter extends CaldroidGridAdapter {

    /**
     * Date string to count; the constructor replaces this default with the map it is given, shared
     * rather than copied.
     */
    public  HashMap<String, Integer> daystatMap = new HashMap<>();

    public CaldroidSampleCustomAdapter(Context context, int month, int year,
                                          Map<String, Object> caldroidData,
                                          Map<String, Object> extraData,
                                        HashMap<String, Integer> daystatMap) {

        super(context, month, year, caldroidData, extraData);
        this.daystatMap = daystatMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // For reuse
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates the cell layout only when no recycled view is passed in; background and both
        // texts are always reset below, so a reused cell never keeps a previous day's look.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exercise_daystat_calendar_item, null);
        }

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);

        TextView tv = (TextView) convertView
                .findViewById(R.id.textView_day);

        TextView textView_count = (TextView) convertView
                .findViewById(R.id.textView_count);

        // Month and day are zero-padded, so month 3 and day 5 appear as "03" and "05" in the key.
        String dateStr = String.format("%d-%02d-%02d", dateTime.getYear(),dateTime.getMonth(),
                dateTime.getDay());

        // A missing key and a count of zero or less both give the same grey, blank cell.
        if (daystatMap.get(dateStr) == null) {
            convertView.setBackgroundColor(Color.parseColor("#e0e0e0"));
            textView_count.setText("");
        }else {
            int dayCount = daystatMap.get(dateStr);

            if (dayCount <= 0) {
                convertView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                textView_count.setText("");
            }else {
                convertView.setBackgroundColor(Color.parseColor("#F63700"));
                textView_count.setText(String.format("%s", daystatMap.get(dateStr)));
            }
        }

        tv.setText(String.format("%d", dateTime.getDay()));

        return convertView;
    }
}
