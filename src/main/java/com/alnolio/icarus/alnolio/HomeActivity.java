/*
 * Runs the app's main screen. On creation it hides the ad overlay, shows a loading hud and fetches
 * the shared startup records. Only a non-empty reply goes on to build the four tabs, run the
 * version and login checks, upload daily stats and fetch badge counts; a null or empty reply shows
 * a blocking retry dialog instead. The startup records fill shared state in GlobalObject and this
 * activity's banners, canUse and newAppurl, which initUI and appPreAction read afterwards. Ads are
 * queried once the tabs exist, filtered by per-ad SharedPreferences flags and shown in an overlay
 * fragment above the tabs.
 */
package com.alnolio.icarus.alnolio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.alnolio.icarus.alnolio.Ad.AdFragment;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.DB.DBDayStat;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeFragment;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.Moduel.Home.TabEntry;
import com.alnolio.icarus.alnolio.Moduel.Message.MessageListFragment;
import com.alnolio.icarus.alnolio.Moduel.My.LoginActivity;
import com.alnolio.icarus.alnolio.Moduel.My.MyFragment;
import com.alnolio.icarus.alnolio.Moduel.Tool.ToolFragment;
import com.alnolio.icarus.alnolio.Request.Interface.RequestArrayInterface;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;
import com.alnolio.icarus.alnolio.Request.Request.CommonVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {

    /**
     * Index i here pairs with index i of both icon arrays and of mFragments, so all four must keep
     * the same length and order; index 3 is the tab that onTabSelect and updateTabBadge refer to.
     */
    private String mTitles[] = {"首页","工具中心","考友广场","我的"};
    private int[] mIconUnselectIds = {
            R.drawable.tab_home,R.drawable.tab_tool,R.drawable.tab_message,
            R.drawable.tab_my
            };
    private int[] mIconSelectIds = {
            R.drawable.tab_home_s,R.drawable.tab_tool_s,R.drawable.tab_message_s,
            R.drawable.tab_my_s
            };

    /**
     * Bound in initUI. updateTabBadge dereferences it, and requestBadge is only started after
     * initUI in loadCommonObjects.
     */
    private CommonTabLayout mTabLayout;

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();

    /**
     * Cleared by handleVersionsWithArr when the running version is listed as unavailable;
     * checkAppVersion then shows a download dialog that cannot be cancelled.
     */
    private boolean canUse = true;
    private boolean adLoaded = false;

    /**
     * Download link taken from the same version record; it stays null when that record has no url,
     * and then the download button does nothing.
     */
    private String newAppurl = null;

    private MyFragment myFragment;

    /**
     * Filled from the "banners" startup record before initData hands it to HomeFragment.
     */
    private ArrayList<AVObject> banners = new ArrayList<AVObject>();

    private View adFragmentView;

    /**
     * Ads whose dates cover the moment of the query. showAds filters them by stored flags, clickAd
     * removes the clicked one and the close button empties the list.
     */
    private ArrayList<AVObject> ads = new ArrayList<AVObject>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The ad container starts hidden, so nothing covers the screen until showAds finds an ad
        // to show.
        this.adFragmentView = this.findViewById(R.id.fl_content_ad);
        this.hideAdFragment();

        this.loadCommonObjects();

        this.checkAppTime();

    }
    @Override
    protected void onResume() {
        super.onResume();
        //加载广告
        if (adLoaded){
            this.showAds();
        }
    }

    /**
     * Appends to mFragments and mTabEntities without clearing them, so it must run only once;
     * initUI is its only caller and runs only on a successful startup reply.
     */
    private void initData(){
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.banners.clear();
        // handleCommonObjectsWithData has already filled this.banners by the time this runs,
        // because loadCommonObjects calls it before initUI.
        homeFragment.banners.addAll(this.banners);

        // Kept in a field so the tab listener can reach it when tab 3 is selected.
        this.myFragment = new MyFragment();

        mFragments.add(homeFragment);
        mFragments.add(new ToolFragment());
        mFragments.add(new MessageListFragment());
        mFragments.add(this.myFragment);

        // The loop is bounded by mTitles.length, so a shorter icon array would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new TabEntry(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }
    }

    private void initUI(){

        mTabLayout = (CommonTabLayout) findViewById(R.id.tl_tab_home);
        this.initData();

        // Hands the fragments to the tab layout, which shows the selected one inside
        // R.id.fl_content.
        mTabLayout.setTabData(mTabEntities, this, R.id.fl_content, mFragments);
        mTabLayout.setCurrentTab(0);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mTabLayout.setCurrentTab(position);
                // The My fragment's views are refreshed on every selection of that tab, not only
                // on its first display.
                if (position == 3){
                    myFragment.updateViews();
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        //加载广告
        this.loadAdAndShow();
    }

    private void loadCommonObjects(){

        // The hud stays up until the callback hides it, whatever the outcome.
        DDHudView.getInstance().show(this);
        CommonVO.requestAppCommonInfo(new RequestArrayInterface() {
            @Override
            public void done_array(List<AVObject> items) {
                DDHudView.getInstance().hide();
                // The order below matters: handleCommonObjectsWithData must fill banners, canUse
                // and the global state before initUI reads banners and checkAppVersion reads
                // canUse.
                if (items != null && items.size() > 0){
                    handleCommonObjectsWithData(items);
                    initUI();
                    appPreAction();
                    uploadStat();
                    requestBadge();
                }else {
                    //提示
                    showAppCommonInfoErrorAlert();
                }

            }
        });
    }

    /**
     * The dialog cannot be cancelled, and its only button dismisses it and calls loadCommonObjects
     * again. The user can retry as often as needed, and the tabs are still built only once, on the
     * first non-empty reply.
     */
    private void showAppCommonInfoErrorAlert(){

        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("提示")
                .setContentText("测绘师掌中考初始化失败，请检查网络或重新启动!")
                .setConfirmText("我再试试")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        loadCommonObjects();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void appPreAction(){

        this.checkAppVersion();
        this.checkUser();
    }

    //检测当前版本
    private void checkAppVersion(){

        // The dialog cannot be cancelled, and its button opens the link without dismissing it, so
        // the app stays behind the dialog.
        if (!this.canUse) {

            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText("为了更好的用户体验，请下载最新版本!")
                    .setConfirmText("现在下载")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            if (newAppurl != null) {
                                Intent intent = new Intent();
                                // ACTION_VIEW on the parsed URL lets the system choose an app to
                                // open the download link.
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(newAppurl);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                    });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void checkUser(){

        // Only a logged-in user is compared against the server record.
        if (AVUser.getCurrentUser() != null) {

            //查询服务端用户，比对登录设备
            AVQuery<AVObject> query = new AVQuery<>("_User");
            // Looks up the server copy of the user by phone number and compares only the first
            // match. A failed query, which gives a null list, is ignored.
            query.whereEqualTo("mobilePhoneNumber", AVUser.getCurrentUser().getMobilePhoneNumber());
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (list != null && list.size() > 0) {

                        AVUser avUser = (AVUser) list.get(0);
                        if (avUser != null){
                            // Asks for a new login only when the server record has a deviceId that
                            // differs from the cached user's; a missing server deviceId counts as
                            // no conflict.
                            if (avUser.get("deviceId") != null && !avUser.get("deviceId").equals(AVUser.getCurrentUser().get("deviceId"))) {
                                //异地登录
                                showReLogin();
                            }
                        }

                    }
                }
            });
        }
    }

    private void showReLogin(){

        //用户登出
        GlobalObject.getInstance().surveyorLogout();

        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("告警")
                .setContentText("您的账号在另外一台设备登录过，为了确保您的账户安全，请重新登录!")
                .setConfirmText("现在登录")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        gotoLgoin();
                    }
                }).setCancelText("我知道了").showCancelButton(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void gotoLgoin(){

        Intent i = new Intent(HomeActivity.this,LoginActivity.class);
        startActivity(i);
    }

    /**
     * Sends each local day stat not yet marked as uploaded. For each stat it looks up the server
     * daystat row for this user, date and platform, then either creates the row or overwrites its
     * dCount. Today's stat is never marked as uploaded, so later launches send it again with its
     * newer count. Earlier days are marked through saveDayStatLoaded, and only after a successful
     * save.
     */
    private void uploadStat(){

        if (AVUser.getCurrentUser() != null) {
            List<DBDayStat> dayStats = DBSurveyorManager.findNotUploadStats();
            if (dayStats == null || dayStats.size() <= 0) {
                return;
            } else {
                for (int j = 0;j < dayStats.size();j++){

                    // The date is formatted as yyyy-MM-dd. A stat whose dateStr equals today's
                    // string takes the first branch, and any other date takes the second.
                    String nowDateStr = MyDateUtils.getDateStr(new Date(System.currentTimeMillis()),"yyyy-MM-dd");
                    // Declared final so the asynchronous callbacks can still read this stat after
                    // the loop has moved on.
                    final DBDayStat dbDayStat = dayStats.get(j);
                    if (dbDayStat.getDateStr().equals(nowDateStr)){
                        //当天的统计数据require用到updateAt字段排序
                        AVQuery<AVObject> query = new AVQuery<>("daystat");
                        query.whereEqualTo("user", AVUser.getCurrentUser());
                        // With the newest updatedAt first, get(0) below is the most recently
                        // updated row when duplicates exist.
                        query.orderByDescending("updatedAt");
                        query.whereEqualTo("dateStr",dayStats.get(j).getDateStr());
                        query.whereEqualTo("platform",dayStats.get(j).platform);
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> avObjects, AVException e) {

                                if (avObjects == null || avObjects.size() == 0) {
                                    //不存在
                                    AVObject item = new AVObject("daystat");
                                    item.put("user", AVUser.getCurrentUser());
                                    item.put("platform", "android");
                                    item.put("dateStr", dbDayStat.getDateStr());
                                    item.put("dCount", dbDayStat.getdCount());
                                    // Saved without a callback and without a local mark, so
                                    // today's stat is uploaded again on the next launch.
                                    item.saveInBackground();

                                } else {
                                    //存在
                                    AVObject item = avObjects.get(0);
                                    item.put("dCount", dbDayStat.getdCount());
                                    item.saveInBackground();
                                }

                            }
                        });
                    }else {
                        //对于非当前的日期
                        AVQuery<AVObject> query = new AVQuery<>("daystat");
                        query.whereEqualTo("user", AVUser.getCurrentUser());
                        query.orderByDescending("updatedAt");
                        query.whereEqualTo("dateStr",dayStats.get(j).getDateStr());
                        query.whereEqualTo("platform",dayStats.get(j).platform);
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> avObjects, AVException e) {

                                if (avObjects == null || avObjects.size() == 0) {
                                    //不存在
                                    AVObject item = new AVObject("daystat");
                                    item.put("user", AVUser.getCurrentUser());
                                    item.put("platform", "android");
                                    item.put("dateStr", dbDayStat.getDateStr());
                                    item.put("dCount", dbDayStat.getdCount());
                                    item.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {

                                            // The mark depends on e being null, so a failed save
                                            // leaves the stat unmarked and it is retried on the
                                            // next launch.
                                            if (e == null ){

                                               //本地持久化上传成功的话
                                                DBSurveyorManager.saveDayStatLoaded(dbDayStat);
                                            }
                                        }
                                    });
                                } else {
                                    // An existing row for the day takes the local count.
                                    AVObject item = avObjects.get(0);
                                    item.put("dCount", dbDayStat.getdCount());
                                    item.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                DBSurveyorManager.saveDayStatLoaded(dbDayStat);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }


                }
            }
        }
    }

    //应用启动需要获取到的数据
    private void handleCommonObjectsWithData(List<AVObject> items){

        // Dispatches each record on its "type" string; records with no type or an unknown type are
        // skipped. The lists and maps go to GlobalObject, except banners, which are stored here,
        // and versions, which go to handleVersionsWithArr.
        for (int i = 0;i < items.size();i++){

            //学科数据
            if (items.get(i).get("type") != null && items.get(i).get("type").toString().equals("new_subjects")){

                ArrayList<HashMap> subject_list = (ArrayList<HashMap>) items.get(i).get("list");
                GlobalObject.getInstance().handleSubjectsWithData(subject_list);

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("debugUsers")){

                ArrayList<AVObject> debugUsers =  (ArrayList<AVObject>) items.get(i).get("list");
                GlobalObject.getInstance().handleDebugUserWithData(debugUsers);

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("banners")){

                ArrayList<AVObject> bannerList = (ArrayList<AVObject>) items.get(i).get("list");
                this.banners.clear();
                this.banners.addAll(bannerList);

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("versions")){
                ArrayList<AVObject> versions = (ArrayList<AVObject>)items.get(i).get("list");
                if (versions != null && versions.size() > 0) this.handleVersionsWithArr(versions);

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("tools")){

                ArrayList<AVObject> tools = (ArrayList<AVObject>)items.get(i).get("list");
                if (tools != null && tools.size() > 0) {
                    GlobalObject.getInstance().handleToolsCenterWithData(tools);
                }

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("alertimage")){

                 // The received map replaces the old contents entirely; when the record has no
                 // map, the previous values stay.
                 Map<String,String> map = (Map<String,String>)items.get(i).getMap("map");
                 if (map != null){
                     GlobalObject.getInstance().alertImageVOs.clear();
                     GlobalObject.getInstance().alertImageVOs.putAll(items.get(i).getMap("map"));
                 }

            }else if(items.get(i).get("type") != null && items.get(i).get("type").toString().equals("appconfig")){

                Map<String,String> map = (Map<String,String>)items.get(i).getMap("map");
                if (map != null){
                    GlobalObject.getInstance().appConfig.clear();
                    GlobalObject.getInstance().appConfig.putAll(items.get(i).getMap("map"));
                }
            }
        }
    }

    /**
     * A record matches when versionCode equals the running version code as a String, available is
     * false and platform is "android". The first match clears canUse, keeps its url and stops the
     * loop. For example, running version 12 matches versionCode "12"; a number 12 stored in the
     * field would not match, since a String is never equal to an Integer.
     */
    private void handleVersionsWithArr(List<AVObject> items){

        for (int i = 0;i < items.size();i++){

            if (items.get(i).get("versionCode").equals(Integer.toString(GlobalObject.getCurrentVersion(this))) &&
                    (Boolean)items.get(i).get("available") == false) {
                //当前版本已不可用
                if (items.get(i).get("platform").equals("android")) {

                    this.canUse = false;
                    if (items.get(i).get("url") != null) {
                        this.newAppurl = items.get(i).get("url").toString();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Keeps ads whose startDate is before now and whose endDate is after now. A null or empty
     * result leaves ads and the overlay unchanged.
     */
    private void loadAdAndShow(){

        AVQuery<AVObject> query = new AVQuery<>("ad");
        query.whereGreaterThan("endDate",MyDateUtils.getNowDate());
        query.whereLessThan("startDate",MyDateUtils.getNowDate());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (avObjects != null){
                    if (avObjects.size() > 0){
                        ads.clear();
                        ads.addAll(avObjects);
                        showAds();
                    }
                }
            }
        });
    }

    private void hideAdFragment(){
        // Calling this when the container is already hidden does nothing.
        if (this.adFragmentView.getVisibility() == View.VISIBLE){
            this.adFragmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds adList from the ads that have no stored flag. Each ad has its own preferences file
     * named by its objectId, holding a boolean under that same key. An ad with displayType "3" is
     * flagged as soon as it is listed, so it shows once, and "2" is flagged only in clickAd. Any
     * other value is never flagged, so the ad shows on every pass.
     */
    private void showAds(){

        this.hideAdFragment();

        final ArrayList<AVObject> adList = new ArrayList<AVObject>();
        for (int i = 0;i < this.ads.size();i++){
            //策略
            //1:每次启动
            //2:点击一次
            //3:仅仅一次
            SharedPreferences localSP = this.getSharedPreferences(this.ads.get(i).getObjectId(), Context.MODE_PRIVATE);
            // The default of false lets an ad that was never flagged through.
            if (!localSP.getBoolean(this.ads.get(i).getObjectId(),false)){
                //本地没有存储
                adList.add(this.ads.get(i));
                if (this.ads.get(i).get("displayType").equals("3")){
                    //展示一次就删除
                    SharedPreferences.Editor edit = this.getSharedPreferences(ads.get(i).getObjectId(), Context.MODE_PRIVATE).edit();
                    edit.putBoolean(ads.get(i).getObjectId(),true);
                    edit.commit();
                }
            }
        }
        if (adList.size() > 0){
            if (this.adFragmentView.getVisibility() == View.GONE){
                this.adFragmentView.setVisibility(View.VISIBLE);
            }
            // Called from asynchronous callbacks, possibly after the activity's state is saved. A
            // plain commit would then throw IllegalStateException; this call lets the transaction
            // be lost instead.
            FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            AdFragment adFragment = new AdFragment();
            adFragment.adsList = adList;
            adFragment.setClickCallBack(new AdFragment.AdFragmentCallBack() {
                @Override
                public void clickWithPosition(int position) {
                    //跳转

                    clickAd(adList.get(position));
                    hideAdFragment();
                }

                @Override
                public void clickClose() {

                    // Emptying ads means a later showAds has nothing to show until loadAdAndShow
                    // fills the list again.
                    ads.clear();
                    hideAdFragment();
                }
            });
            // replace removes any AdFragment already in the container before adding the new one.
            beginTransaction.replace(R.id.fl_content_ad,adFragment,"HomeActivity");
            beginTransaction.commitAllowingStateLoss();

        }else {
            //都不需要展示
            this.hideAdFragment();
        }
    }

    /**
     * Finds the clicked ad in ads by objectId and does nothing if it is no longer there. A native
     * ad opens the activity named in "android", with androidParams passed as a JSON string. Any
     * other ad opens HomeWebActivity with the "tar" url. Afterwards it flags ads of type "2" and
     * removes the ad from ads.
     */
    private void clickAd(AVObject adObject){
        //点击
        int target = -1;
        for (int i = 0;i < this.ads.size();i++){
            if (this.ads.get(i).getObjectId().equals(adObject.getObjectId())){
                target = i;
                break;
            }
        }
        if (target > -1){
            if (this.ads.get(target).getBoolean("isNative")) {
                //跳转到原生页面
                if (this.ads.get(target).getString("android") != null) {

                   Intent intent = new Intent();
                    try {
                        // The "android" field holds a fully qualified activity class name. If the
                        // class cannot be found, nothing opens.
                        intent.setClass(this, Class.forName(this.ads.get(target).getString("android")));

                    }catch (ClassNotFoundException e){

                        e.printStackTrace();
                        return;
                    }
                   //支持原生参数
                    try {
                        // Any failure while reading androidParams is ignored, and the activity
                        // still opens without the extra.
                        if (this.ads.get(target).getJSONObject("androidParams") != null){

                            intent.putExtra("androidParams",this.ads.get(target).getJSONObject("androidParams").toString());
                        }

                    }catch (Exception e){

                    }
                    this.startActivity(intent);
                }

            }else {

                //网页广告打开tar地址
                Intent intent = new Intent(HomeActivity.this,HomeWebActivity.class);
                intent.putExtra("url",this.ads.get(target).getString("tar"));
                this.startActivity(intent);
            }

            //记录已点击
            if (this.ads.get(target).getString("displayType") != null) {
                if (this.ads.get(target).getString("displayType").equals("2")) {
                    //点击一次后不再展示
                    SharedPreferences.Editor edit = this.getSharedPreferences(ads.get(target).getObjectId(), Context.MODE_PRIVATE).edit();
                    edit.putBoolean(ads.get(target).getObjectId(), true);
                    edit.commit();
                }
            }
            // After removal, a later showAds in this session skips the ad whatever its display
            // type.
            this.ads.remove(target);
        }
    }

    private void requestBadge(){

        // Without a logged-in user no count is requested, and the badge is never shown.
        if (AVUser.getCurrentUser() == null) return;

        CommonVO.requestMyFeedbackCount(new RequestIntInterface() {
            @Override
            public void done_int(int count) {

                // Each of the three callbacks stores its own count and then recomputes the total,
                // so the badge shows the sum of the counts that have arrived, in any order.
                GlobalObject.getInstance().feedbackBadge = count;
                updateTabBadge();
            }
        });
        CommonVO.requestMyUnReadMessageCount(new RequestIntInterface() {
            @Override
            public void done_int(int count) {

                GlobalObject.getInstance().messageBadge = count;
                updateTabBadge();
            }
        });
        CommonVO.requestMyUnReadQuestionCount(new RequestIntInterface() {
            @Override
            public void done_int(int count) {

                GlobalObject.getInstance().questionBadge = count;
                updateTabBadge();
            }
        });
    }

    /**
     * Adds the three global counters and shows the sum on tab 3. For example, feedback 1, messages
     * 2 and questions 0 give a badge of 3. When the total is 0 this method changes nothing, so a
     * badge that is already shown stays as it was.
     */
    public void updateTabBadge(){

        int total = GlobalObject.getInstance().feedbackBadge + GlobalObject.getInstance().messageBadge +
                GlobalObject.getInstance().questionBadge;
        // The badge on tab 3 shows only while something is unread.
        if (total > 0){

            this.mTabLayout.showMsg(3,total);
            // Moves the badge by -5 and 5 from its default position on tab 3.
            this.mTabLayout.setMsgMargin(3, -5, 5);
        }
    }
}
