/*
 * Shows five drop-down questions, each filled from its own string-array resource and preselected
 * from the default SharedPreferences. The send button writes every answer back, marks the survey
 * as answered, asks the application to register the Melbero user and closes the screen with
 * RESULT_OK.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;

/**
 * アンケート画面
 * Each answer is stored as its option's position plus one under "survey_answer1".."5".
 */
public class SurveyActivity extends Activity {

	/** 回答の選択欄 */
	private static final int[] ANSWER_VIEWS = {R.id.surveyAnswer1, R.id.surveyAnswer2, R.id.surveyAnswer3, R.id.surveyAnswer4, R.id.surveyAnswer5};
	/** 回答の選択肢 */
	private static final int[] ANSWER_OPTIONS = {R.array.survey_answer1, R.array.survey_answer2, R.array.survey_answer3, R.array.survey_answer4, R.array.survey_answer5};
	/** 回答の初期値（未回答時に読まれる値） */
	private static final String[] DEFAULT_ANSWERS = {"1", "1", "3", "8", "4"};

	/**
	 * Default SharedPreferences, read in onCreate and written in sendSurvey.
	 */
	private SharedPreferences mSharedPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.survey);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// ANSWER_VIEWS, ANSWER_OPTIONS and DEFAULT_ANSWERS are matched by index, so all three
		// arrays need the same length and order.
		for (int i = 0; i < ANSWER_VIEWS.length; i++) {
			Spinner spinner = (Spinner) findViewById(ANSWER_VIEWS[i]);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, ANSWER_OPTIONS[i], android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			String answer = mSharedPref.getString("survey_answer" + (i + 1), DEFAULT_ANSWERS[i]);
			// Stored answers count from one and spinner positions from zero. For example, a stored
			// "3" selects position 2, the third option.
			spinner.setSelection(Integer.parseInt(answer) - 1);
		}

		// The listener only starts the save, so the answers are read from the spinners at tap
		// time.
		findViewById(R.id.surveySend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSurvey();
			}
		});
	}

	/**
	 * 回答を保存し、Melberoにプロファイルを登録して戻る
	 */
	private void sendSurvey() {
		SharedPreferences.Editor editor = mSharedPref.edit();
		for (int i = 0; i < ANSWER_VIEWS.length; i++) {
			Spinner spinner = (Spinner) findViewById(ANSWER_VIEWS[i]);
			// This reverses the shift used on load: position 0 is saved as "1".
			editor.putString("survey_answer" + (i + 1), String.valueOf(spinner.getSelectedItemPosition() + 1));
		}
		editor.putString("survey_answered", "1");
		// commit writes synchronously, so the answers are on disk before the registration call
		// below runs.
		editor.commit();

		((AppBean) getApplication()).registrationMelberoUser();

		setResult(RESULT_OK);
		finish();
	}
}
