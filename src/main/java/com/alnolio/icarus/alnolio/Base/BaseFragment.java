/*
 * Gives fragments the same purchase prompt and share-reward helpers as the base activity, with the
 * host activity as the context for dialogs, toasts and the purchase intent. The prompt always
 * leads to SimplePurchaseActivity with "all" as both extras. The reward helpers write a seven-day
 * purchase record for a "oneyuan" product or report a "jf_share" check-in, and show a toast on
 * success. Every path calls getActivity, so the fragment must be attached when these run and when
 * their callbacks return.
 */
package com.alnolio.icarus.alnolio.Base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Purchase.SimplePurchaseActivity;
import com.alnolio.icarus.alnolio.Request.Interface.RequestBoolInterface;
import com.alnolio.icarus.alnolio.Request.Request.JFVO;
import com.alnolio.icarus.alnolio.Util.MyDateUtils;

import java.util.List;

public class BaseFragment extends Fragment {
    public void showPurchaseAlert(String type,String productId){
        // With no logged-in user, a toast asks the user to log in or register; the dialog opens
        // afterwards either way.
        if (AVUser.getCurrentUser()==null){
            Toast.makeText(getActivity(),"请登录或注册",Toast.LENGTH_SHORT).show();
        }

        // Always passes "all" for both values, regardless of the arguments given.
        showNormalPurchaseAlert("all","all");
    }

    private void showNormalPurchaseAlert(String type,String productId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("您没有权限使用该功能，请前往购买。");
        builder.setPositiveButton("现在购买", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whick) {
                // The intent is built and started from the host activity, since a fragment is not
                // itself a Context.
                Intent intent = new Intent(getActivity(), SimplePurchaseActivity.class);
                intent.putExtra("type","all");
                intent.putExtra("productId","all");
                getActivity().startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();
        // Button colours are set once the dialog is shown, because the buttons are available only
        // from that point.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {


            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2dc163"));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2dc163"));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#2dc163"));
            }
        });
        dialog.show();
    }



    private void handleShareWhenOneYuan(){
        if (AVUser.getCurrentUser()==null)
        {
            return;
        }
        // Matches available products of type "all" with productId "oneyuan"; only the first result
        // is used for the record.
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
                    // The record's end date is seven days after now, so the reward lasts one week
                    // from the moment it is saved.
                    purchaseRecord.put("endDate",MyDateUtils.getDateAfterDays(7));
                    purchaseRecord.put("product",list.get(0));
                    purchaseRecord.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e==null){
                                // Runs only when the save succeeds: it clears the cached purchase
                                // records, then sets and saves the user's "hasShared" flag.
                                GlobalObject.getInstance().purchaseRecords.clear();
                                AVUser.getCurrentUser().put("hasShared",true);
                                AVUser.getCurrentUser().saveInBackground();
                                Toast.makeText(getActivity(),"成功获得奖励",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void updateJf(){
        // Shows the reward toast only when JFVO reports the "jf_share" check-in as successful.
        JFVO.updateCheckIn("jf_share", new RequestBoolInterface() {
            @Override
            public void done_bool(boolean result) {
                if (result)
                    Toast.makeText(getActivity(),"成功获得奖励",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
