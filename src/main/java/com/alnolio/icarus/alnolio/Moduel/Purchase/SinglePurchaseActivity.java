/*
 * Runs a purchase screen for a single product. It reads productId and type from the launching
 * intent, looks up the matching "appproducts" record and separately fetches the user's point
 * total. Whenever either result arrives, or the tab or the points checkbox changes, updateViews
 * recomputes the price and the point deduction. Paying goes through a confirmation dialog to
 * readyPay. When nothing is left to pay, a "purchaserecord" is saved with up to three attempts,
 * then order info and either a user flag or a points deduction are written, and a success dialog
 * closes the screen.
 */
package com.alnolio.icarus.alnolio.Moduel.Purchase;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.DDHudView;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Home.HomeWebActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Interface.RequestIntInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.List;

public class SinglePurchaseActivity  extends BaseActivity {
    private SegmentTabLayout segmentTabLayout;
    private TextView rightTV;
    private ImageView productIV;
    private CheckBox jfBox;
    private TextView infoTV;
    private Button payBtn;
    /**
     * Amount still to pay in currency units after any point deduction; updateViews overwrites it
     * and readyPay reads it.
     */
    private double needPayPrice = 0.0;
    /**
     * The user's total points, 0 until requestMyAllJF answers.
     */
    private double allJF = 0.0;
    /**
     * Points that would be spent; updateViews divides by 100, so 100 points count as one currency
     * unit.
     */
    private double canJF = 0.0;

    private AVObject productVo;

    private String productId;
    private String type;

    /**
     * Selected tab: 0 is one year, 1 is three months, 2 is one month, following the mTitles order;
     * it picks both the price and the endDate length.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_single_activity);
        segmentTabLayout = (SegmentTabLayout) findViewById(R.id.segment_time);
        rightTV = (TextView) findViewById(R.id.textView_all);
        productIV = (ImageView) findViewById(R.id.imageView_product);
        jfBox = (CheckBox) findViewById(R.id.checkBox_jf);
        infoTV = (TextView) findViewById(R.id.textView_purchase_info);
        payBtn = (Button) findViewById(R.id.button_pay);
        // The order of these titles fixes what each currentIndex value means in updateViews and
        // handleWhenPaySuccess.
        String[] mTitles = new String[]{"1年", "3个月", "1个月"};
        segmentTabLayout.setTabData(mTitles);
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                currentIndex = position;
                updateViews();
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        // Both loads are asynchronous; the listeners below may call updateViews before productVo
        // is set, which it tolerates.
        loadProduct();
        jfBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViews();
            }
        });
        infoTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SinglePurchaseActivity.this, HomeWebActivity.class);
                // The "pruchaseinfo" key must exist in appConfig, since toString is called on the
                // lookup result.
                intent.putExtra("url",GlobalObject.getInstance().appConfig.get("pruchaseinfo").toString());
                SinglePurchaseActivity.this.startActivity(intent);
            }
        });
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkpay();
            }
        });
        rightTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens this activity with "all" for both extras; loadProduct treats that as the
                // all-products entry and hides this link there.
                Intent intent = new Intent(SinglePurchaseActivity.this, SinglePurchaseActivity.class);
                intent.putExtra("type","all");
                intent.putExtra("productId","all");
                SinglePurchaseActivity.this.startActivity(intent);
            }
        });
    }
    private void loadProduct(){
        Intent intent = getIntent();
        productId = intent.getStringExtra("productId");
        type = intent.getStringExtra("type");
        // Leaves the screen when neither extra was supplied.
        if(productId == null && type == null){
            Toast.makeText(SinglePurchaseActivity.this, "暂无该产品", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The link to the all-products variant is hidden only when both extras are "all".
        if(productId.equals("all") && type.equals("all")){
            rightTV.setVisibility(View.GONE);
        }else{
            rightTV.setVisibility(View.VISIBLE);
        }
        AVQuery<AVObject> productQuery = new AVQuery<>("appproducts");
        productQuery.whereEqualTo("type",type);
        productQuery.whereEqualTo("productId",productId);
        // Only the first matching record is used; an empty or null result shows a toast and closes
        // the screen.
        productQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if(list != null && list.size() >0){
                    productVo = list.get(0);
                    updateViews();
                }else{
                    Toast.makeText(SinglePurchaseActivity.this, "暂无该产品", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        // The point total arrives independently of the product query, so either may finish first
        // and each triggers updateViews.
        JFVO.requestMyAllJF(new RequestIntInterface() {
            @Override
            public void done_int(int jfCount) {
                allJF = jfCount;
                updateViews();
            }
        });
    }
    /**
     * The point cap is mostTangBi (truncated to int) times the tab's price, and canJF is the
     * smaller of that cap and allJF. Example: mostTangBi 10, monthPrice 30 gives a cap of 300;
     * with allJF 500, canJF is 300, and with the box checked the user pays 30 - 3 = 27.
     */
    private void updateViews(){
        if(productVo != null){
            // The "oneyuan" product has no duration tabs and no points option.
            if(productVo.getString("productId").equals("oneyuan")){
                segmentTabLayout.setVisibility(View.GONE);
                jfBox.setVisibility(View.GONE);
            }else{
                segmentTabLayout.setVisibility(View.VISIBLE);
                jfBox.setVisibility(View.VISIBLE);
            }
            if(productVo.getString("imageUrl") != null){
                Picasso.with(SinglePurchaseActivity.this)
                        .load(productVo.getString("imageUrl"))
                        .placeholder(getResources().getDrawable(R.drawable.image_default))
                        .into(productIV);
            }else{
                productIV.setImageDrawable(getResources().getDrawable(R.drawable.image_default));
            }
            // "oneyuan" is fixed at 1.0 and never uses points.
            if(productVo.getString("productId").equals("oneyuan")){
                needPayPrice = 1.0;
                canJF = 0.0;
            }else{
                if(currentIndex == 2){
                    needPayPrice = productVo.getNumber("monthPrice").floatValue();
                    if(productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("monthPrice").floatValue() < allJF){
                        canJF = productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("monthPrice").floatValue();
                    }else{
                        canJF = allJF;
                    }
                }else if(currentIndex == 1){
                    needPayPrice = productVo.getNumber("seasonPrice").floatValue();
                    if(productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("seasonPrice").floatValue() < allJF){
                        canJF = productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("seasonPrice").floatValue();
                    }else{
                        canJF = allJF;
                    }
                }else{
                    needPayPrice = productVo.getNumber("yearPrice").floatValue();
                    if(productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("yearPrice").floatValue() < allJF){
                        canJF = productVo.getNumber("mostTangBi").intValue()* productVo.getNumber("yearPrice").floatValue();
                    }else{
                        canJF = allJF;
                    }
                }
                if(jfBox.isChecked()){
                    // Caps the deduction at the price. Example: price 2 with canJF 300 gives 2 - 3
                    // < 0, so canJF becomes 200 and the price becomes 0.
                    if(needPayPrice - canJF/100.0 < 0 ){
                        canJF = needPayPrice*100;
                        needPayPrice = 0;
                    }else{
                        needPayPrice = needPayPrice - canJF/100.0;
                    }
                }
            }
            // The button shows the remaining amount to two decimals.
            payBtn.setText(String.format("支付宝支付%.2f",needPayPrice));
        }
        // Runs outside the productVo check, so the point total shows even before the product has
        // loaded.
        updateJfView();
    }
    private void updateJfView(){
        // With usable points, shows the total, the usable points and the saving at 100 points per
        // unit; otherwise shows only the total.
        if(canJF > 0){
            jfBox.setText(String.format("总积分:%.2f 可用积分:%.2f 省:%.2f",allJF,canJF,canJF/100.0));
        }else{
            jfBox.setText(String.format("总积分:%.2f ",allJF));
        }
    }
    private void checkpay(){
        // The dialog cannot be cancelled, and only its confirm button leads on to readyPay.
        final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("提示")
                .setContentText("请支付成功立即返回测绘师掌中考，有问题请联系我们。")
                .setConfirmText("去支付")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        readyPay();
                    }
                });
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Written to the purchase record and the order info only when non-null.
     */
    private String orderId;

    /**
     * Requires a logged-in user. When needPayPrice is zero or below, for example because points
     * cover the full price, it goes straight to recording the purchase.
     */
    private void readyPay(){
        if(AVUser.getCurrentUser() == null){
            Toast.makeText(SinglePurchaseActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if(needPayPrice > 0){
            if(GlobalObject.getInstance().isDebugUser()){
                needPayPrice = 0.01;
            }
        }else{
            handleWhenPaySuccess();
        }
    }
    private void checkPayInfo(){
        String orderId = this.orderId;
    }

    /**
     * Start is now. End is 3 days later for "oneyuan", otherwise 366, 92 or 31 days for tabs 0, 1
     * and 2. The branch tests productId from the intent, not from productVo.
     */
    private void handleWhenPaySuccess(){
        AVObject prObject = new AVObject("purchaserecord");
        prObject.put("startDate", MyDateUtils.getNowDate());
        prObject.put("user",AVUser.getCurrentUser());
        prObject.put("product",productVo);
        if(orderId != null){
            prObject.put("orderId",orderId);
        }
        if(productId.equals("oneyuan")){
            prObject.put("endDate", MyDateUtils.getDateAfterDays(3));
        }else{
            if(currentIndex == 0){
                prObject.put("endDate", MyDateUtils.getDateAfterDays(366));
            }else if(currentIndex == 1){
                prObject.put("endDate", MyDateUtils.getDateAfterDays(92));
            }else if(currentIndex == 2){
                prObject.put("endDate", MyDateUtils.getDateAfterDays(31));
            }
        }
        savePurchaseInfo(prObject);
    }

    /**
     * The save is tried up to three times, each retry nested in the previous failure callback,
     * with the HUD shown around each attempt; after a third failure the HUD is hidden and nothing
     * further happens.
     */
    public void savePurchaseInfo(final AVObject obj){
        DDHudView.getInstance().show(SinglePurchaseActivity.this);
        obj .saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                DDHudView.getInstance().hide();
                if(e == null){
                    handleWhenPurchaseSuccess();
                }else{
                    DDHudView.getInstance().show(SinglePurchaseActivity.this);
                    obj .saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            DDHudView.getInstance().hide();
                            if(e == null){
                                handleWhenPurchaseSuccess();
                            }else{
                                DDHudView.getInstance().show(SinglePurchaseActivity.this);
                                obj .saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        DDHudView.getInstance().hide();
                                        if(e == null){
                                            handleWhenPurchaseSuccess();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
    //存储信息
    public void handleWhenPurchaseSuccess(){
        // Runs only after the purchase record saved successfully.
        saveOrderInfo();
        // Empties the shared purchaseRecords list after the new record is stored.
        GlobalObject.getInstance().purchaseRecords.clear();
        // A "oneyuan" purchase marks the user with hasOneYuan, while other purchases with the box
        // checked log a points deduction instead. Neither save is awaited, and the success dialog
        // appears regardless.
        if(productId.equals("oneyuan")){
            AVUser.getCurrentUser().put("hasOneYuan",true);
            AVUser.getCurrentUser().saveInBackground();
        }else if(jfBox.isChecked()){
            AVObject userJF = new AVObject("user_jf");
            userJF.put("dateStr",MyDateUtils.getDateStr(MyDateUtils.getNowDate(),"yyyy-MM-dd"));
            // Uses canJF as last computed by updateViews, which already reflects the cap at the
            // price.
            userJF.put("jCount", canJF);
            userJF.put("user", AVUser.getCurrentUser());
            userJF.put("plusOrminus","minus");
            userJF.put("jfType","jf_purchase");
            userJF.saveInBackground();
        }
        new SweetAlertDialog(this,SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("提示")
                .setContentText("购买成功")
                .setConfirmText("好的")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Confirming the success dialog closes this screen.
                        finish();
                    }
                })
                .show();
    }

    private void saveOrderInfo(){
        AVObject orderObj = new AVObject("orderInfo");
        // The current user's username is stored as the phone field.
        orderObj.put("phone",AVUser.getCurrentUser().getUsername());
        if(orderId != null){
            orderObj.put("orderId",orderId);
        }
        orderObj.saveInBackground();
    }
}
