/*
 * Shows the shared GlobalObject tools list as a grid of icons and names, and launches a tool when
 * it is tapped. The adapter and the click handler both index that list by position, so taps map to
 * the entries as they are drawn. A tool whose "isNative" is true starts the activity class named
 * in its "android" string, passing any "androidParams" JSON as a string extra; any other tool
 * opens HomeWebActivity with its "tar" value as the URL.
 */
package com.alnolio.icarus.alnolio.Moduel.Tool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.R;

public class ToolFragment extends Fragment {

    private GridView gridView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tool_center_activity, null);
        initUI(v);
        return v;
    }

    private void initUI(View v) {
        gridView = (GridView) v.findViewById(R.id.itemGV);

        gridView.setAdapter(new ToolGridAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Same index the adapter used to draw the cell, so the tapped cell and the
                // launched tool agree.
                AVObject tool = GlobalObject.getInstance().tools.get(position);
                if (tool.getBoolean("isNative")) {
                    Intent i = new Intent();
                    try {
                        // The "android" value must be a fully qualified class name. If no such
                        // class exists, the stack trace is printed and the tap does nothing.
                        i.setClass(getActivity(), Class.forName(tool.getString("android")));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Parameters are optional; any exception while reading or converting them is
                    // swallowed, so the activity still starts, just without the extra.
                    try {
                        if (tool.getJSONObject("androidParams") != null) {
                            i.putExtra("androidParams", tool.getJSONObject("androidParams").toString());
                        }
                    } catch (Exception e) {

                    }

                    getActivity().startActivity(i);
                } else {
                    Intent intent = new Intent(getActivity(), HomeWebActivity.class);
                    // Web tools hand their "tar" value to HomeWebActivity as the "url" extra.
                    intent.putExtra("url", tool.getString("tar"));
                    getActivity().startActivity(intent);
                }
            }
        });
    }


    /**
     * A static nested class holds no reference to the fragment. Every call reads the global tools
     * list afresh instead of keeping its own copy.
     */
    private static class ToolGridAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private Context myContext;

        public ToolGridAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            myContext = context;
        }

        @Override
        public int getCount() {
            return GlobalObject.getInstance().tools.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ImageView iconIV;
            TextView titleTV;

            // Each call inflates a new cell.
            itemView = layoutInflater.inflate(R.layout.tool_center_grid_item, null);
            iconIV = (ImageView) itemView.findViewById(R.id.iconIV);
            titleTV = (TextView) itemView.findViewById(R.id.titleTV);

            AVObject tool = GlobalObject.getInstance().tools.get(position);

            if (tool != null) {
                titleTV.setText(tool.getString("name"));
                // The icon loads only when imageUrl is set. Picasso shows image_default until the
                // download finishes, and with no URL the ImageView keeps whatever the item layout
                // gives it.
                if (tool.getString("imageUrl") != null) {
                    Picasso.with(myContext).load(tool.getString("imageUrl")).placeholder(myContext.getResources().getDrawable(R.drawable.image_default)).into(iconIV);
                }
            }


            return itemView;
        }
    }
}
