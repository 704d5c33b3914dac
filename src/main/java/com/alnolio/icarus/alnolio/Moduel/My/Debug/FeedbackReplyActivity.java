/*
 * Empty activity subclass that adds nothing to BaseActivity's behaviour.
 */
package com.alnolio.icarus.alnolio.Moduel.My.Debug;

import com.alnolio.icarus.alnolio.Base.BaseActivity;

public class FeedbackReplyActivity extends BaseActivity {
}
