/*
 * Declares an activity that adds nothing to its base activity.
 */
package com.alnolio.icarus.alnolio.Moduel.Purchase;

import com.alnolio.icarus.alnolio.Base.BaseActivity;

public class PurchaseListActivity extends BaseActivity{
}
