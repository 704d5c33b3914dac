/*
 * Builds the personal tab. onCreateView inflates my_fragment and wires each row to its screen
 * through bindRow. onResume calls updateViews, so the name, avatar, badges and debug row follow
 * log-ins and log-outs made on other screens. The listener looks up the current user only at tap
 * time, not when the row is wired. Badge counts come from the shared GlobalObject singleton.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.My.Debug.DebugActivity;
import com.alnolio.icarus.alnolio.Moduel.My.checkin.MyCheckInActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.MyPointFollowActivity;
import com.alnolio.icarus.alnolio.Moduel.Purchase.MyPurchaseActivity;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Util.ContantUtil;

/**
 * The "我的" tab: the user's nickname and avatar (or a login entry), and one row per personal
 * screen. Every row but About needs a logged-in user and opens LoginActivity otherwise.
 */
public class MyFragment extends Fragment {

    /**
     * Set once in onCreateView; bindRow and updateViews find every row through it.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root layout's own layout_ attributes are not applied against a
        // container.
        rootView = inflater.inflate(R.layout.my_fragment, null);
        // The header targets LoginActivity. Logged out, the user check opens log-in; logged in,
        // the second branch skips it, so a tap does nothing.
        bindRow(R.id.view_header, LoginActivity.class);
        bindRow(R.id.view_notice, MyNoticeActivity.class);
        bindRow(R.id.view_message, MyMessageActivity.class);
        bindRow(R.id.view_feedback, MyFeedbackActivity.class);
        bindRow(R.id.view_jc, MyJCActivity.class);
        bindRow(R.id.view_checkin, MyCheckInActivity.class);
        bindRow(R.id.view_follow, MyPointFollowActivity.class);
        bindRow(R.id.view_purchase, MyPurchaseActivity.class);
        bindRow(R.id.view_setting, SettingActivity.class);
        bindRow(R.id.view_about, AboutActivity.class);
        bindRow(R.id.view_debug, DebugActivity.class);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    private void bindRow(int viewId, final Class<?> target) {
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a logged-out tap on view_notice starts LoginActivity, not
                // MyNoticeActivity.
                boolean needsUser = target != AboutActivity.class;
                if (needsUser && AVUser.getCurrentUser() == null) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else if (target != LoginActivity.class) {
                    startActivity(new Intent(getActivity(), target));
                }
            }
        });
    }

    /**
     * Shows who is logged in, the unread counts of the notice and feedback rows, and the debug row
     * for debug users only. Does nothing before the view exists.
     */
    public void updateViews() {
        if (rootView == null) {
            return;
        }
        // Read fresh on each call, because log-in and log-out happen on other screens.
        AVUser user = AVUser.getCurrentUser();
        TextView nameTV = (TextView) rootView.findViewById(R.id.textView_nickname);
        ImageView avatarIV = (ImageView) rootView.findViewById(R.id.imageView_avartar);
        if (user == null) {
            nameTV.setText("登录/注册");
        } else {
            nameTV.setText(GlobalObject.getNickName(user));
        }
        // With no avatarUrl the bundled default is decoded and shown, which also replaces the
        // previous user's picture after a log-out.
        if (user != null && user.get("avatarUrl") != null) {
            Picasso.with(getActivity()).load(user.get("avatarUrl").toString()).into(avatarIV);
        } else {
            ContantUtil.getBitmapForImgResourseToIV(getActivity(), R.drawable.my_header_avartar, avatarIV);
        }

        GlobalObject global = GlobalObject.getInstance();
        // Logged out, both badges get 0 and are hidden. The notice badge sums question and message
        // replies; for example, 1 + 1 shows "2".
        showBadge((TextView) rootView.findViewById(R.id.textView_notice_badge), user == null ? 0 : global.questionBadge + global.messageBadge);
        showBadge((TextView) rootView.findViewById(R.id.textView_feedback_badge), user == null ? 0 : global.feedbackBadge);
        rootView.findViewById(R.id.view_debug).setVisibility(global.isDebugUser() ? View.VISIBLE : View.GONE);
    }

    private void showBadge(TextView badgeTV, int count) {
        badgeTV.setText(String.format("%d", count));
        // A count of 0 or below hides the badge rather than showing "0".
        badgeTV.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
