/*
 * Shows a settings screen that binds five boolean preferences kept in UserDefaults to checkboxes,
 * offers three clear actions behind confirmation dialogs, and has a logout button. Each checkbox
 * is first loaded from its stored value, defaulting to true when nothing is stored, and only then
 * given a listener that saves every toggle back under the same key. In each clear dialog only the
 * confirm button deletes data, through DBSurveyorManager for wrong and collected questions or
 * QuestionVO.clearExams for the exam cache. Cancel just dismisses the dialog. Logout asks the
 * GlobalObject singleton to log the surveyor out and then closes this screen.
 */
package com.alnolio.icarus.alnolio.Moduel.My;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Common.UserDefaults;
import com.alnolio.icarus.alnolio.DB.DBSurveyorManager;
import com.alnolio.icarus.alnolio.R;
import com.alnolio.icarus.alnolio.Request.Request.QuestionVO;

public class SettingActivity extends BaseActivity {

	private View clearCollectView;
	private View clearWrongView;
	private View clearExamView;
	private CheckBox checkBox_Exercise_doneRight;
	private CheckBox checkBox_Exam_Done;
	private CheckBox checkBox_Collect_Chapter;
	private CheckBox checkBox_Wrong_Chapter;
	private CheckBox checkBox_Wrong_Show;
	private Button logoutBtn;

	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_activity);

		logoutBtn = (Button) findViewById(R.id.button_logout);
		checkBox_Exercise_doneRight = (CheckBox) findViewById(R.id.checkBox_exercise_doneright);
		checkBox_Exam_Done = (CheckBox) findViewById(R.id.checkBox_exam_done);
		checkBox_Collect_Chapter = (CheckBox) findViewById(R.id.checkBox_collect_chapter);
		checkBox_Wrong_Chapter = (CheckBox) findViewById(R.id.checkBox_wrong_chapter);
		checkBox_Wrong_Show = (CheckBox) findViewById(R.id.checkBox_wrong_show);

		// These three are plain Views used as tap targets, so only click listeners are attached to
		// them.
		clearCollectView = findViewById(R.id.view_tapClearCollect);
		clearWrongView = findViewById(R.id.view_tapClearWrong);
		clearExamView = findViewById(R.id.view_tapClearExam);
		// With a default of true, a key that was never saved shows the box checked; the branch
		// copies the stored value into the box, the same as calling setChecked with the read
		// result.
		if (UserDefaults.readBool(UserDefaults.getExerciseDoneRightKey(), true)) {
			checkBox_Exercise_doneRight.setChecked(true);
		} else {
			checkBox_Exercise_doneRight.setChecked(false);
		}
		// The listener is attached after the initial setChecked, so loading the stored value does
		// not trigger a save; from here on each toggle writes the new state at once, with no
		// separate save step.
		checkBox_Exercise_doneRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserDefaults.saveBool(UserDefaults.getExerciseDoneRightKey(), isChecked);
			}
		});

		// Same load-then-listen order as above, for the exam-done key, also defaulting to true.
		if (UserDefaults.readBool(UserDefaults.getExamDoneKey(), true)) {
			checkBox_Exam_Done.setChecked(true);
		} else {
			checkBox_Exam_Done.setChecked(false);
		}
		checkBox_Exam_Done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserDefaults.saveBool(UserDefaults.getExamDoneKey(), isChecked);
			}
		});

		// Collect-chapter setting, loaded with default true before its saving listener is
		// attached.
		if (UserDefaults.readBool(UserDefaults.getCollectChapterKey(), true)) {
			checkBox_Collect_Chapter.setChecked(true);
		} else {
			checkBox_Collect_Chapter.setChecked(false);
		}
		checkBox_Collect_Chapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserDefaults.saveBool(UserDefaults.getCollectChapterKey(), isChecked);
			}
		});

		// Wrong-chapter setting, same pattern and default.
		if (UserDefaults.readBool(UserDefaults.getWrongChapterKey(), true)) {
			checkBox_Wrong_Chapter.setChecked(true);
		} else {
			checkBox_Wrong_Chapter.setChecked(false);
		}
		checkBox_Wrong_Chapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserDefaults.saveBool(UserDefaults.getWrongChapterKey(), isChecked);
			}
		});

		// Wrong-show setting, the last of the five; same pattern and default.
		if (UserDefaults.readBool(UserDefaults.getWrongShowKey(), true)) {
			checkBox_Wrong_Show.setChecked(true);
		} else {
			checkBox_Wrong_Show.setChecked(false);
		}
		checkBox_Wrong_Show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserDefaults.saveBool(UserDefaults.getWrongShowKey(), isChecked);
			}
		});


		clearWrongView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row deletes nothing; the clear runs only from the confirm callback,
				// and choosing cancel merely dismisses the dialog.
				new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.NORMAL_TYPE)
						.setTitleText("提示")
						.setContentText("确定要清空错题吗")
						.setConfirmText("确定")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								// The clear is called before the dismiss starts, so it runs inside
								// this confirm callback.
								DBSurveyorManager.clearMyWrongQuestions();
								sDialog.dismissWithAnimation();
							}
						})
						.setCancelText("取消")
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
							}
						})
						.show();
			}
		});

		clearCollectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.NORMAL_TYPE)
						.setTitleText("提示")
						.setContentText("确定要清空收藏吗")
						.setConfirmText("确定")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								// Removes collected questions through the same database manager
								// used for wrong questions.
								DBSurveyorManager.clearCollectQuestions();
								sDialog.dismissWithAnimation();
							}
						})
						.setCancelText("取消")
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
							}
						})
						.show();
			}
		});

		clearExamView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SweetAlertDialog(SettingActivity.this, SweetAlertDialog.NORMAL_TYPE)
						.setTitleText("提示")
						.setContentText("确定要清空考试缓存吗")
						.setConfirmText("确定")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								// The exam cache is cleared through QuestionVO rather than the
								// database manager, and this activity is handed to that call.
								QuestionVO.clearExams(SettingActivity.this);
								sDialog.dismissWithAnimation();
							}
						})
						.setCancelText("取消")
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
							}
						})
						.show();
			}
		});


		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout is requested before finish, so the singleton's state is updated before
				// this screen is removed from the back stack.
				GlobalObject.getInstance().surveyorLogout();
				finish();
			}
		});
	}



}
