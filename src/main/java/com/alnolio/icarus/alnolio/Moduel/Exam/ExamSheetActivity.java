/*
 * Declares an exam sheet screen that adds nothing to BaseActivity.
 */
package com.alnolio.icarus.alnolio.Moduel.Exam;

import com.alnolio.icarus.alnolio.Base.BaseActivity;

public class ExamSheetActivity extends BaseActivity {
}
