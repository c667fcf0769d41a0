/*
 * Stand-in for GreenDroid's ActionBarDrawable (no registry serves GreenDroid): an action bar icon
 * tinted with its normal colour, and with the alternative colour while pressed.
 */
package greendroid.graphics.drawable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;

public class ActionBarDrawable extends BitmapDrawable {

	private final LightingColorFilter mNormalFilter;
	private final LightingColorFilter mAltFilter;

	public ActionBarDrawable(Context context, int resId) {
		// Fixed white and black here; the library takes these two colours from the theme.
		this(context, resId, Color.WHITE, Color.BLACK);
	}

	public ActionBarDrawable(Context context, int resId, int normalColor, int altColor) {
		super(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
		mNormalFilter = new LightingColorFilter(normalColor, 0);
		mAltFilter = new LightingColorFilter(altColor, 0);
		setColorFilter(mNormalFilter);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean pressed = false;
		for (int state : stateSet) {
			pressed |= state == android.R.attr.state_pressed;
		}
		setColorFilter(pressed ? mAltFilter : mNormalFilter);
		return true;
	}
}
