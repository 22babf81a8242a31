/*
 * Lets a check-box preference title wrap onto several lines: after the platform binds the row, the
 * title view found by its standard id is switched out of single-line mode.
 */
package com.pelronex.customPrefs;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title shows all its lines instead of one.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setSingleLine(false);
	}
}
