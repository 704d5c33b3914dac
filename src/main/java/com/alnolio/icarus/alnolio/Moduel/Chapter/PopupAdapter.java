/*
 * Adapts a list of maps to a pop-up list. Each row inflates chapter_category_popup_item and shows
 * the map's value under the key fixed at construction. getCount and getView read the public list
 * field on each call, and an item's id is simply its position.
 */
package com.alnolio.icarus.alnolio.Moduel.Chapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnolio.icarus.alnolio.R;

import java.util.HashMap;
import java.util.List;

/**
 * One 40dp row per map of the list, showing the map's value under key (the subject pop-ups).
 */
public class PopupAdapter extends BaseAdapter {

    public List<HashMap> list;
    private LayoutInflater mInflater;
    private String key;

    public PopupAdapter(Context context, List<HashMap> list, String key) {
        this.mInflater = LayoutInflater.from(context);
        this.list = list;
        this.key = key;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and only their title is rewritten. A map with no value under
        // key makes toString throw, so every map must hold it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chapter_category_popup_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(list.get(position).get(key).toString());
        return convertView;
    }
}
