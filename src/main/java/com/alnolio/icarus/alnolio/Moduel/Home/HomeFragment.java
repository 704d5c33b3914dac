/*
 * Builds the home screen: a pull-to-refresh frame, an image banner whose taps open a web page or a
 * named activity, four shortcut views that launch other screens, and a tabbed pager with one
 * SubjectFragment per subject held in GlobalObject. onCreateView inflates the layout, binds views
 * through initUI and wires the pager only when subject names exist. It then sets up refresh,
 * banner and shortcuts. refreshSubjects sends two requests, section accuracies and exam records,
 * whose callbacks fill the progress and best-score fields for the two subjects looked up by name
 * and push them into the first two pager pages through updateHomeProgressV. The GlobalObject
 * current subject follows the selected tab or page.
 */
package com.alnolio.icarus.alnolio.Moduel.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Analysis.YourSurveyorActivity;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionChooseActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LectureListActivity;
import com.alnolio.icarus.alnolio.Moduel.Search.SearchActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Request.AccuracyVO;
import com.alnolio.icarus.alnolio.Request.Request.ExamRecordVO;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment{

    // UI
    private PtrClassicFrameLayout mPtrFrame;
    private Button searchBtn;
    private Banner homeBanner;

    private View moiveView;
    private View docView;
    private View analysisView;

    private View questionChooseView;



    // 国赛各科分段控制器
    private ViewPager subjectViewPager;
    private SlidingTabLayout mSubjectSegmentLayout;
    private SubjectAdapter viewPagerAdapter;


    // 正常的数据
    public ArrayList<AVObject> banners = new ArrayList<>();

    /**
     * Fractions, not percentages: the count of accuracy records whose section belongs to the
     * subject, divided by that subject's section count. For example, 3 of 12 sections gives 0.25,
     * shown as "25"; a value of 0 or below is passed on as null.
     */
    private float zhProgress = 0.0f ;
    private float fgProgress = 0.0f ;
    /**
     * Highest exam score seen per subject. It stays 0 until a record arrives, and any value of 0
     * or below is shown as null.
     */
    private float zhMaxScore = 0.0f ;
    private float fgMaxScore = 0.0f ;

    /**
     * Set by the first updateHomeProgressV call, which page scroll callbacks also trigger.
     * onResume sends requests only while this is still false.
     */
    private boolean loaded = false ;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment the system restored before the subjects have loaded waits for them.
        if (GlobalObject.getInstance().getSubjects().isEmpty()) return;

        // Requests are sent only until progress has been pushed to the pages once; later refreshes
        // come from the pull gesture.
        if(!loaded){
            // 如果没有的话就请求
            this.refreshSubjects(); // 第一次就请求一下。
        }

        // 给globalObject配置一下当前的科目
        GlobalObject.getInstance().setCurrentSubject(GlobalObject.getInstance().getSubjects().get(subjectViewPager.getCurrentItem()));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.home_fragment,null);
        this.initUI(fragmentView);

        // config segment layout viewpager
        if(GlobalObject.getInstance().getSubjectnames().size() > 0) {
            // The pager, tab titles and tab listeners are wired only when GlobalObject already has
            // subject names; otherwise the pager has no adapter. The adapter is attached before
            // setViewPager so the tab layout binds to a populated pager.
            subjectViewPager.setAdapter(viewPagerAdapter);
            mSubjectSegmentLayout.setViewPager(subjectViewPager, GlobalObject.getInstance().getSubjectnames().toArray(new String[GlobalObject.getInstance().getSubjectnames().size()]));
            subjectViewPager.setCurrentItem(0);
            this.handleSubjects();
        }

        // 处理refresh
        this.handleRefresh();

        // 处理banner
        this.handleHomeBanner();

        // 处理最常用功能
        this.handleHomeMost();

        return  fragmentView ;
    }



    private void initUI(View fragmentView){
        this.mPtrFrame = (PtrClassicFrameLayout) fragmentView.findViewById(R.id.header_scrollview_home);
        this.searchBtn = (Button) fragmentView.findViewById(R.id.imageButton_home_search);
        this.homeBanner = (Banner) fragmentView.findViewById(R.id.home_banner);

        moiveView = fragmentView.findViewById(R.id.v_moive);
        docView = fragmentView.findViewById(R.id.v_doc);
        analysisView = fragmentView.findViewById(R.id.v_analysis);
        questionChooseView = fragmentView.findViewById(R.id.v_questionchoose);


        mSubjectSegmentLayout = (SlidingTabLayout) fragmentView.findViewById(R.id.home_segment_subject);
        subjectViewPager = (ViewPager) fragmentView.findViewById(R.id.viewpager_subject);
        // The child fragment manager makes the nested SubjectFragments belong to this fragment
        // rather than to the activity.
        viewPagerAdapter = new SubjectAdapter(this.getChildFragmentManager(), this.getContext());

        this.searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), SearchActivity.class);
                HomeFragment.this.getActivity().startActivity(intent);
            }
        });
    }


    /**
     * Collects, in order, the "image" value of each banner object that has one, then starts the
     * banner with the Picasso-backed loader. The banners list is read only here, when the view is
     * created.
     */
    private void handleHomeBanner(){
        // show banner
        ArrayList<String> images = new ArrayList<>();
        for(int i = 0 ; i < banners.size() ; i++){
            if(banners.get(i).get("image") != null){
                images.add(banners.get(i).get("image").toString());
            }
        }

        this.homeBanner.setImages(images)
                .setImageLoader(new GlideImageLoader())
                .start();

        this.homeBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                HomeFragment.this.gotoBannerAction(position);
            }
        });
    }

    /**
     * Dispatches on the banner's "type". A "web" banner opens HomeWebActivity with its "url"
     * extra. A "class" banner resolves its "android" string as a class name and starts it.
     * "purchase", "app", "document", unknown types and a missing type do nothing.
     */
    private void gotoBannerAction(int bannerIndex){
        if(this.banners.get(bannerIndex).get("type")!= null){
            String type = this.banners.get(bannerIndex).get("type").toString() ;
            // 商品和app类型暂不处理
            if(type.equals("purchase")){

            }else if(type.equals("app")){

            }else if(type.equals("web")){
                // 如果是web 则直接链接跳转到web。
                Intent intent = new Intent(getActivity(), HomeWebActivity.class);
                intent.putExtra("url",this.banners.get(bannerIndex).getString("url"));
                startActivity(intent);


            }else if(type.equals("document")){

            }else if(type.equals("class")){
                // 如果是一个class 类型，那么直接跳转。
                String android = this.banners.get(bannerIndex).getString("android");
                // A missing or empty class name starts nothing.
                if(android != null && android.length() > 0){
                    Intent intent = new Intent();

                    try {
                        intent.setClass(getActivity(),Class.forName(this.banners.get(bannerIndex).getString("android")));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        // An unknown class name prints the trace and returns without starting an
                        // activity.
                        return;
                    }
                    // 判断一下是否有参数
                    try{
                        // The "androidParams" JSON is passed as a string extra. Any exception here
                        // only drops the extra; the activity still starts.
                        if(this.banners.get(bannerIndex).getJSONObject("androidParams") != null){
                            intent.putExtra("androidParams",this.banners.get(bannerIndex).getJSONObject("androidParams").toString());
                        }
                    }catch (Exception e){
                    }
                    startActivity(intent);
                }
            }
        }
    }




    /**
     * The lecture and document lists open for anyone. Analysis and question choice need a current
     * AVUser; otherwise a short "please log in" toast appears.
     */
    private void handleHomeMost(){
        moiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), LectureListActivity.class);
                HomeFragment.this.getActivity().startActivity(intent);
            }
        });

        docView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), DocumentListActivity.class);
                HomeFragment.this.getActivity().startActivity(intent);

            }
        });

        analysisView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AVUser.getCurrentUser() != null){
                    Intent intent = new Intent(HomeFragment.this.getActivity(), YourSurveyorActivity.class);
                    HomeFragment.this.getActivity().startActivity(intent);
                }else{
                    Toast.makeText(HomeFragment.this.getActivity(),"请登录", Toast.LENGTH_SHORT).show();

                }

            }
        });

        questionChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AVUser.getCurrentUser() != null){
                    Intent intent = new Intent(HomeFragment.this.getActivity(), QuestionChooseActivity.class);
                    HomeFragment.this.getActivity().startActivity(intent);
                }else{
                    Toast.makeText(HomeFragment.this.getActivity(),"请登录", Toast.LENGTH_SHORT).show();

                }

            }
        });


    }

    // 处理segment
    private void handleSubjects(){
        // Tab selection and page selection both set the current subject by index into getSubjects,
        // while tab titles come from getSubjectnames. Positions are therefore taken to line up
        // between the two lists.
        this.mSubjectSegmentLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // 设置相应的科目
                GlobalObject.getInstance().setCurrentSubject(GlobalObject.getInstance().getSubjects().get(position));
                // 更新相应的进度条
                HomeFragment.this.updateHomeProgressV();
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // onPageScrolled fires repeatedly during a swipe, so updateHomeProgressV, with its
        // instantiateItem calls for pages 0 and 1, runs on each scroll step.
        this.subjectViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 更新相应的进度条
                HomeFragment.this.updateHomeProgressV();
            }

            @Override
            public void onPageSelected(int position) {
                // 设置相应的科目
                GlobalObject.getInstance().setCurrentSubject(GlobalObject.getInstance().getSubjects().get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    // 处理下拉刷新
    private void handleRefresh(){

        this.mPtrFrame.setLastUpdateTimeRelateObject(this);

        // Refresh handler
        this.mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshSubjects();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the content can be pulled down, that is, when it is
                // scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Resistance 1.7 makes the header move slower than the finger. Refresh triggers once the
        // pull reaches 1.2 times the header height.
        this.mPtrFrame.setResistance(1.7f);
        this.mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        this.mPtrFrame.setDurationToClose(200);
        this.mPtrFrame.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, refresh fires on release rather than as soon as the threshold
        // is crossed. The header stays visible while refreshing.
        this.mPtrFrame.setPullToRefresh(false);
        this.mPtrFrame.setKeepHeaderWhenRefresh(true);
    }

    // refresh 具体的业务逻辑。
    private void refreshSubjects(){
        // 拿到各科
        final HashMap zhsubject = GlobalObject.getInstance().getSujectWithName("综合");
        // Both subject maps are captured final for the callbacks, which compare record subject ids
        // against their "subjectId".
        final HashMap fgsubject =  GlobalObject.getInstance().getSujectWithName("法律法规");
        // 进度

        AccuracyVO.requestMyAccuracys(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> list) {
                // A null or empty result leaves the previous progress values and the pages
                // untouched.
                if (list != null && list.size() > 0) {
                    Integer zh_num = 0;
                    Integer fg_num = 0;
                    // A record counts toward a subject when its "section" maps to a subject with a
                    // matching "subjectId". Records for other subjects count toward neither.
                    for (int i = 0; i < list.size(); i++) {
                        // 综合
                        if (GlobalObject.getInstance().getSubjectWithSectionId(list.get(i).getString("section").toString()) != null &&
                                GlobalObject.getInstance().getSubjectWithSectionId(list.get(i).getString("section").toString()).get("subjectId").equals(zhsubject.get("subjectId"))) {
                            zh_num += 1;
                        }
                        // 法规
                        if (GlobalObject.getInstance().getSubjectWithSectionId(list.get(i).getString("section").toString()) != null &&
                                GlobalObject.getInstance().getSubjectWithSectionId(list.get(i).getString("section").toString()).get("subjectId").equals(fgsubject.get("subjectId"))) {
                            fg_num += 1;

                        }
                    }
                    // The float cast avoids integer division, so 3 records over 12 sections give
                    // 0.25. A section count of 0 yields Infinity, or NaN when the count is also 0.
                    zhProgress = (float) zh_num / GlobalObject.getInstance().getSectionCountWithSubjectName("综合");
                    fgProgress = (float) fg_num / GlobalObject.getInstance().getSectionCountWithSubjectName("法律法规");

                    // update the homeV
                    HomeFragment.this.updateHomeProgressV();
                }
            }
        });


        ExamRecordVO.requestExamRecords(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> list) {
                if (list != null && list.size() > 0) {
                    float zhscore = 0;
                    float fgscore = 0;
                    // Keeps the maximum "score" per subject and ignores records for other
                    // subjects. For example, scores 60, 82 and 75 leave 82.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getAVObject("examProduct").getString("subject").equals(zhsubject.get("subjectId"))) {
                            // 综合
                            if (zhscore < list.get(i).getNumber("score").floatValue()) {
                                zhscore = list.get(i).getNumber("score").floatValue();
                            }

                        } else if (list.get(i).getAVObject("examProduct").getString("subject").equals(fgsubject.get("subjectId"))) {
                            // 法规
                            if (fgscore < list.get(i).getNumber("score").floatValue()) {
                                fgscore = list.get(i).getNumber("score").floatValue();
                            }

                        }
                    }
                    // Both maxima are replaced together, so a subject with no records in this
                    // result drops to 0.
                    zhMaxScore = zhscore;
                    fgMaxScore = fgscore;
                    HomeFragment.this.updateHomeProgressV();
                }
            }
        });


        // 进度条收回。
        this.mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.refreshComplete();
                // Because getItemPosition returns POSITION_NONE, this discards and recreates every
                // pager page.
                viewPagerAdapter.notifyDataSetChanged();
            }
        }, 0);

    }


    // 更新子ViewController
    private void updateHomeProgressV(){

        if(!this.loaded){
            this.loaded = true;
        }

        // instantiateItem returns the existing page fragment or creates one through getItem. Pages
        // 0 and 1 receive the "综合" and "法律法规" values respectively, which depends on that subject
        // order.
        SubjectFragment zhFragment = (SubjectFragment)viewPagerAdapter.instantiateItem(subjectViewPager,0);
        if(zhFragment != null){
            // Values are formatted with no decimals. A score of 82.4 becomes "82", and progress
            // 0.25 becomes "25".
            zhFragment.updateViews(zhMaxScore <= 0?null: String.format("%.0f",zhMaxScore),zhProgress <= 0?null:String.format("%.0f",zhProgress * 100));
        }

        SubjectFragment fgFragent = (SubjectFragment)viewPagerAdapter.instantiateItem(subjectViewPager,1);

        if(fgFragent != null){
            fgFragent.updateViews(fgMaxScore <= 0?null:String.format("%.0f",fgMaxScore),fgProgress <= 0?null:String.format("%.0f",fgProgress * 100));
        }
    }

    // 自定的subject适配器。
    private class SubjectAdapter extends FragmentStatePagerAdapter {

        private Context context ;

        /**
         * This constructor leaves context null, and getItem passes that null to each
         * SubjectFragment.
         */
        public SubjectAdapter(FragmentManager fm) {
            super(fm);
        }

        public SubjectAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from each subject map's "title" value.
            return GlobalObject.getInstance().getSubjects().get(position).get("title").toString();
        }

        @Override
        public int getCount() {
            return GlobalObject.getInstance().getSubjects().size();
        }

        @Override
        public SubjectFragment getItem(int position) {
            // Each call builds a new SubjectFragment from the subject map at that position.
            return new SubjectFragment(GlobalObject.getInstance().getSubjects().get(position),this.context);
        }

        /**
         * Returning POSITION_NONE marks every page stale, so each notifyDataSetChanged rebuilds
         * the pages with fresh data.
         */
        @Override
        public int getItemPosition(Object object) {
            // 为了每次update数据
            return POSITION_NONE;
        }
    }


    /**
     * Loads the string form of each banner path into its image view with Picasso.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Picasso.with(context).load(path.toString()).into(imageView);
        }
    }

}
