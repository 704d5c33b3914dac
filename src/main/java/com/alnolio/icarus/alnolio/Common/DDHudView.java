/*
 * Shows and dismisses one shared loading dialog for the whole app. The static holder class creates
 * the single DDHudView when getInstance is first called. The dialog reference is kept in that
 * instance. Each show call replaces any dialog that is already open, and hide closes the dialog
 * and clears the reference, so calls may come in any order.
 */
package com.alnolio.icarus.alnolio.Common;

import android.content.Context;
import android.graphics.Color;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class DDHudView {

    private static class SingletonHolder {
        static final DDHudView INSTANCE = new DDHudView();
    }

    /**
     * Holds the dialog currently on screen, or null after hide or before the first show.
     */
    private SweetAlertDialog pDialog;

    public static DDHudView getInstance() {
        return SingletonHolder.INSTANCE;
    }


    private DDHudView() {
    }

    /**
     * The dialog is tied to the given context, so passing an Activity that is finishing may fail
     * when the dialog is shown.
     */
    public  void show(Context context) {
        // Cancels any dialog still open before making a new one, so two dialogs are never stacked
        // and the old one never outlives its context.
        if (pDialog!=null){
            pDialog.cancel();
            pDialog = null;
        }
        if(pDialog==null) {
            pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("加载中");
            // Not cancelable, so the dialog stays up until hide is called.
            pDialog.setCancelable(false);
        }

        pDialog.show();
    }

    /**
     * Calling hide when nothing is shown does nothing.
     */
    public  void hide() {
        if (pDialog != null) {
            pDialog.cancel();
            pDialog = null;
        }
    }

}
