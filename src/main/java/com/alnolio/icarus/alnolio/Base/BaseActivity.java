/*
 * Base activity that adds a clock check, a purchase prompt and share-reward helpers. onStop clears
 * a flag once no process of this package is in the foreground. The next onResume then asks the
 * backend for its time, and a device clock off by more than a day brings up a blocking alert whose
 * only button ends the process. The purchase prompt leads to SimplePurchaseActivity. The reward
 * helpers either write a seven-day purchase record for a "oneyuan" product or report a "jf_share"
 * check-in.
 */
package com.alnolio.icarus.alnolio.Base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.callback.AVServerDateCallback;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Purchase.SimplePurchaseActivity;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.Date;
import java.util.List;

public class BaseActivity extends AppCompatActivity{
    /**
     * Starts true and is cleared only when the app as a whole has left the foreground, not when
     * moving between its own activities.
     */
    private boolean isActive = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the server-time check only on a return from the background, so ordinary activity
        // switches make no request.
        if (!isActive){
            checkAppTime();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked in onStop, after this activity is hidden, so a foreground answer means the app
        // still has a visible screen.
        if (!isAppOnForeground()){//APP进入后台
            isActive = false;//APP进入后台
        }
    }

    public void showPurchaseAlert(String type,String productId){
        // With no logged-in user, a toast asks the user to log in or register; the purchase dialog
        // still opens afterwards in either case.
        if (AVUser.getCurrentUser()==null){
            Toast.makeText(BaseActivity.this,"请登录或注册",Toast.LENGTH_SHORT).show();
        }

        // Opens the dialog with "all" for both values, whatever arguments were passed.
        showNormalPurchaseAlert("all","all");
    }

    private void showNormalPurchaseAlert(String type,String productId){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您没有权限使用该功能，请前往购买。");
        builder.setPositiveButton("现在购买", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whick) {
                // The purchase screen receives "all" as both the type and productId extras.
                Intent intent = new Intent(BaseActivity.this, SimplePurchaseActivity.class);
                intent.putExtra("type","all");
                intent.putExtra("productId","all");
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();
        // Button colours are applied in the show listener because the dialog's buttons are
        // available only once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {


            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2dc163"));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2dc163"));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#2dc163"));
            }
        });
        dialog.show();
    }



    /**
     * 程序是否在前台运行
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    public void checkAppTime(){
        AVOSCloud.getServerDateInBackground(new AVServerDateCallback() {
            @Override
            public void done(Date date, AVException e) {
                if (date!=null){
                    // The limit is one day in milliseconds: 1000*60*60*24 = 86,400,000. A clock
                    // off by 25 hours either way triggers the alert, and one off by 23 hours does
                    // not. A null date skips the check.
                    if (Math.abs(date.getTime()-System.currentTimeMillis()) > 1000*60*60*24){
                        showError();
                    }
                }
            }
        });
    }

    public void showError(){
        SweetAlertDialog dialog = new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("告警")
                .setContentText("检测到你的手机时间与实际时间相差过大，请修改手机时间后再使用。")
                .setConfirmText("我知道")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        System.exit(0);
                    }
                });
        // Not cancelable, so the only way out is the confirm button, which dismisses the alert and
        // then calls System.exit(0).
        dialog.setCancelable(false);
        dialog.show();
    }



    private void handleShareWhenOneYuan(){
        if (AVUser.getCurrentUser()==null)
        {
            return;
        }
        // Looks up available products of type "all" with productId "oneyuan"; the first match goes
        // into a purchase record that runs from now for seven days.
        AVQuery<AVObject> query = new AVQuery<>("appproducts");
        query.whereEqualTo("available",true);
        query.whereEqualTo("type","all");
        query.whereEqualTo("productId","oneyuan");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (list!=null && list.size()>0){
                    AVObject purchaseRecord = new AVObject("purchaserecord");
                    purchaseRecord.put("user",AVUser.getCurrentUser());
                    purchaseRecord.put("startDate",MyDateUtils.getNowDate());
                    purchaseRecord.put("endDate",MyDateUtils.getDateAfterDays(7));
                    purchaseRecord.put("product",list.get(0));
                    purchaseRecord.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e==null){
                                // Runs only after a successful save: it clears the cached purchase
                                // records, marks the user as having shared, and shows a toast. A
                                // failed query or save shows nothing.
                                GlobalObject.getInstance().purchaseRecords.clear();
                                AVUser.getCurrentUser().put("hasShared",true);
                                AVUser.getCurrentUser().saveInBackground();
                                Toast.makeText(BaseActivity.this,"成功获得奖励",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void updateJf(){
        // Reports the "jf_share" check-in through JFVO; the reward toast appears only when the
        // result is true.
        JFVO.updateCheckIn("jf_share", new RequestBoolInterface() {
            @Override
            public void done_bool(boolean result) {
                if (result)
                    Toast.makeText(BaseActivity.this,"成功获得奖励",Toast.LENGTH_SHORT).show();
            }
        });
    }


}
