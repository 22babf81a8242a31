/*
 * Does the same for a plain preference row: after super.onBindView fills the row, the title
 * TextView is turned to multi-line, so this change has to come after the base call.
 */
package com.pelronex.customPrefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A Preference whose title shows all its lines instead of one.
 */
public class CustomPreference extends Preference {

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setSingleLine(false);
	}
}
