/*
 * Renders one ad page: the image of the ad at a given index of a list, with left and right arrow
 * images that show whether neighbouring ads exist. The three-argument constructor takes the data
 * and also copies the list and index into the fragment arguments. A page re-created through the
 * empty constructor can then restore them in onCreateView. Tapping the image reports the page's
 * index to the callback, if one is set.
 */
package com.alnolio.icarus.alnolio.Ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.avos.avoscloud.AVObject;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.R;

import java.util.ArrayList;

public class AdPageFragment extends Fragment {
    Activity activity;
    private ArrayList<AVObject> adsList = new ArrayList<>();
    private Context context;
    /**
     * Boxed so that null marks a page whose list and index still sit only in the arguments.
     */
    private Integer cPosition;

    private ImageView adIV;
    private ImageView leftIV;
    private ImageView rightIV;

    private AdPageFragmentCallBack clickCallBack;


    public void setClickCallBack(AdPageFragmentCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    public AdPageFragment() {
        // Required empty public constructor
    }

    public AdPageFragment(ArrayList<AVObject> adsList,Integer cPosition,Context context) {
       this.context = context;
        this.adsList = adsList;
        this.cPosition = cPosition;
        Bundle args = new Bundle();
        args.putParcelableArrayList("adsList", adsList);
        args.putInt("cPosition", cPosition);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ad_page_fragment, container, false);
        activity = getActivity();
        // A page the system re-created through the empty constructor takes its ads from its arguments.
        if (this.cPosition == null) {
            this.adsList = getArguments().getParcelableArrayList("adsList");
            this.cPosition = getArguments().getInt("cPosition");
        }
        this.leftIV = (ImageView) v.findViewById(R.id.imageView_left);
        this.rightIV = (ImageView) v.findViewById(R.id.imageView_right);
        this.adIV = (ImageView) v.findViewById(R.id.imageView_ad);

        // With 3 ads, index 0 hides the left arrow, index 1 shows both arrows, and index 2 hides
        // the right arrow.
        if (this.cPosition==0){
            this.leftIV.setVisibility(View.GONE);
        }
        else {
            this.leftIV.setVisibility(View.VISIBLE);
        }

        if (this.cPosition==this.adsList.size()-1){
            this.rightIV.setVisibility(View.GONE);
        }
        else {
            this.rightIV.setVisibility(View.VISIBLE);
        }
        // A list of one ad hides both arrows whatever the index.
        if (this.adsList.size()==1){
            this.leftIV.setVisibility(View.GONE);
            this.rightIV.setVisibility(View.GONE);
        }
        // The index must lie within the list; get throws IndexOutOfBoundsException otherwise.
        AVObject ad = this.adsList.get(this.cPosition);
        if (ad!=null){
            // With an "imageurl" value, Picasso loads it asynchronously and shows the default
            // image until it arrives. Without one, the default image is set directly. A null entry
            // leaves the image as inflated.
            if (ad.get("imageurl")!=null){
                Picasso.with(getActivity()).load(ad.get("imageurl").toString())
                        .placeholder(getResources().getDrawable(R.drawable.image_default)).
                        into(this.adIV);
            }
            else {
                this.adIV.setImageDrawable(getResources().getDrawable(R.drawable.image_default));
            }
        }

        // Sends the page's own index upward; AdFragment's adapter forwards it to that fragment's
        // callback.
        this.adIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCallBack!=null)
                    clickCallBack.clickWithPosition(cPosition);
            }
        });
        return v;
    }


    public static interface AdPageFragmentCallBack{
        public void clickWithPosition(int position);
    }
}
