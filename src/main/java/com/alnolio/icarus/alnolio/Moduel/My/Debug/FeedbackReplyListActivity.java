/*
 * Another empty BaseActivity subclass; it declares no fields or methods.
 */
package com.alnolio.icarus.alnolio.Moduel.My.Debug;

import com.alnolio.icarus.alnolio.Base.BaseActivity;

public class FeedbackReplyListActivity extends BaseActivity {
}
