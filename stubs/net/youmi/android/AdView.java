package net.youmi.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for the Youmi ad banner: a plain grey strip where the ad would show. */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setMinimumHeight(48);
	}

	/** A strip: the width it is given, its own minimum height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
}
