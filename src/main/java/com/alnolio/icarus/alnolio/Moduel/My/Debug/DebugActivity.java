package com.alnolio.icarus.alnolio.Moduel.My.Debug;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.Common.GlobalObject;
import com.alnolio.icarus.alnolio.Moduel.Doc.DocumentListActivity;
import com.alnolio.icarus.alnolio.Moduel.Lecture.LectureListActivity;
import com.alnolio.icarus.alnolio.Moduel.Exercise.QuestionActivity;
import com.alnolio.icarus.alnolio.Moduel.Point.PointListActivity;
import com.alnolio.icarus.alnolio.R;

public class DebugActivity extends BaseActivity {

	/**
	 * The question_ buttons open QuestionActivity and the point_ buttons open PointListActivity;
	 * for both, the zh, fg and al suffixes go with the subject names "综合能力", "法律" and "案例" in the
	 * handlers below.
	 */
	private Button question_zhBtn;
	private Button question_fgBtn;
	private Button question_alBtn;
	private Button point_zhBtn;
	private Button point_fgBtn;
	private Button point_alBtn;
	private Button documentBtn;
	private Button lectureBtn;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since findViewById searches the current content view and a
		// missing view would come back null and fail at setOnClickListener.
		setContentView(R.layout.debug_activity);

		question_zhBtn = (Button) findViewById(R.id.button_question_zh);
		question_fgBtn = (Button) findViewById(R.id.button_question_fg);
		question_alBtn = (Button) findViewById(R.id.button_question_al);
		point_zhBtn = (Button) findViewById(R.id.button_point_zh);
		point_fgBtn = (Button) findViewById(R.id.button_point_fg);
		point_alBtn = (Button) findViewById(R.id.button_point_al);
		documentBtn = (Button) findViewById(R.id.button_doc);
		lectureBtn = (Button) findViewById(R.id.button_lecture);

		//初始化Button
		question_zhBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subject is written to the singleton before startActivity, so the choice is
				// already stored when the question screen is created.
				GlobalObject.getInstance().updateCurrentSubjectWithName("综合能力");
				Intent intent = new Intent(DebugActivity.this, QuestionActivity.class);
				// questionMode lives on the singleton, so it stays set after this screen is left;
				// each question button rewrites it rather than relying on an earlier value.
				GlobalObject.getInstance().questionMode = "nochapter";
				startActivity(intent);
			}
		});

		question_fgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalObject.getInstance().updateCurrentSubjectWithName("法律");
				Intent intent = new Intent(DebugActivity.this, QuestionActivity.class);
				GlobalObject.getInstance().questionMode = "nochapter";
				startActivity(intent);
			}
		});

		question_alBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalObject.getInstance().updateCurrentSubjectWithName("案例");
				Intent intent = new Intent(DebugActivity.this, QuestionActivity.class);
				GlobalObject.getInstance().questionMode = "nochapter";
				startActivity(intent);
			}
		});

		point_zhBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalObject.getInstance().updateCurrentSubjectWithName("综合能力");
				Intent intent = new Intent(DebugActivity.this, PointListActivity.class);
				// Unlike the question buttons, the mode here travels in the intent itself under
				// the "type" key, not through the singleton.
				intent.putExtra("type", "nosection");
				startActivity(intent);
			}
		});

		point_fgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalObject.getInstance().updateCurrentSubjectWithName("法律");
				Intent intent = new Intent(DebugActivity.this, PointListActivity.class);
				intent.putExtra("type", "nosection");
				startActivity(intent);
			}
		});

		point_alBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalObject.getInstance().updateCurrentSubjectWithName("案例");
				Intent intent = new Intent(DebugActivity.this, PointListActivity.class);
				intent.putExtra("type", "nosection");
				startActivity(intent);
			}
		});

		documentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DebugActivity.this, DocumentListActivity.class);
				// No subject is chosen here; the target screen gets only the boolean "debug"
				// extra.
				intent.putExtra("debug", true);
				startActivity(intent);
			}
		});

		lectureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DebugActivity.this, LectureListActivity.class);
				intent.putExtra("debug", true);
				startActivity(intent);
			}
		});

	}
}
