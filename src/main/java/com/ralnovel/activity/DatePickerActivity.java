/*
 * Shows a date picker with an optional current-date checkbox. It is seeded from the inherited
 * dateSet field and writes the choice back there. onCreate reads the from_date_selector extra,
 * then setDate fills the views and setListeners wires them. setDate must run first because it
 * assigns cbCurrentDate, which setListeners uses. OK, Cancel and the back key each store the
 * checkbox or picker state into dateSet. They set result 0 when opened from the date selector,
 * otherwise 1.
 */
package com.ralnovel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;

public class DatePickerActivity extends BaseActivity {

	DatePicker datePicker;
	CheckBox cbCurrentDate;
	Context context = this;
	boolean isFromDateSelector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setTheme(R.style.BaseTheme_Regular);
		setContentView(R.layout.date_picker_layout);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE,
				com.ralnovel.activity.R.layout.date_picker_title);
		// A missing extra defaults to false, which keeps the checkbox visible and gives result 1.
		isFromDateSelector = getIntent().getBooleanExtra("from_date_selector",
				false);
		setDate();
		setListeners();
	}

	private void setDate() {

		String concatenatedDate = dateSet;
		cbCurrentDate = (CheckBox) findViewById(R.id.cbCurrentDate);
		datePicker = (DatePicker) findViewById(R.id.datePicker);

		if (isFromDateSelector) {
			cbCurrentDate.setVisibility(View.GONE);
		}

		// Any other value must be day-month-year. For example "12-X-2014" gives day 12, month text
		// X for getMonthForString, and year 2014. Fewer than three parts, or a non-numeric day or
		// year, throws.
		if (getResources().getString(R.string.current_date).equals(
				concatenatedDate)) {
			cbCurrentDate.setChecked(true);
			datePicker.setEnabled(false);
		} else {
			// Stored date format is day-month-year
			String[] strings = concatenatedDate.split("-");
			int day = Integer.valueOf(strings[0]);
			String month = strings[1];
			int year = Integer.valueOf(strings[2]);

			datePicker.init(year, getMonthForString(month), day, null);
		}
	}

	private void setListeners() {
		Button btOk = (Button) findViewById(R.id.btOk);
		Button btCancel = (Button) findViewById(R.id.btCancel);

		btOk.setOnClickListener(onClickListener);
		btCancel.setOnClickListener(onClickListener);
		cbCurrentDate.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

			case R.id.cbCurrentDate:
				if (cbCurrentDate.isChecked()) {
					datePicker.setEnabled(false);
				} else {
					datePicker.setEnabled(true);
				}
				break;

			case R.id.btOk:
				// Clearing focus commits a value still being typed into the picker's fields before
				// it is read.
				datePicker.clearFocus();
				if (cbCurrentDate.isChecked()) {
					dateSet = getResources().getString(R.string.current_date);
				} else {
					// Built in the same day-month-year form that setDate parses, so the next open
					// shows this date.
					dateSet = datePicker.getDayOfMonth() + "-"
							+ getMonthForInt(datePicker.getMonth()) + "-"
							+ datePicker.getYear();
				}
				if (isFromDateSelector) {
					setResult(0);
				} else {
					setResult(1);
				}
				finish();
				break;

			// Cancel stores the shown state and result the same way OK does.
			case R.id.btCancel:
				if (cbCurrentDate.isChecked()) {
					dateSet = getResources().getString(R.string.current_date);
				} else {
					dateSet = datePicker.getDayOfMonth() + "-"
							+ getMonthForInt(datePicker.getMonth()) + "-"
							+ datePicker.getYear();
				}
				if (isFromDateSelector) {
					setResult(0);
				} else {
					setResult(1);
				}
				finish();
				break;

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (cbCurrentDate.isChecked()) {
				dateSet = getResources().getString(R.string.current_date);
			} else {
				dateSet = datePicker.getDayOfMonth() + "-"
						+ getMonthForInt(datePicker.getMonth()) + "-"
						+ datePicker.getYear();
			}
			if (isFromDateSelector) {
				setResult(0);
			} else {
				setResult(1);
			}
			break;
		}

		// Not consuming the key lets the default back handling finish the activity after dateSet
		// and the result are set.
		return super.onKeyDown(keyCode, event);
	}

}
