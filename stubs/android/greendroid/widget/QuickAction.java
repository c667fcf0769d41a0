/*
 * Stand-in for GreenDroid's QuickAction (no registry serves GreenDroid): an icon and a title shown
 * in a quick action bar.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {

	final Drawable mDrawable;
	final CharSequence mTitle;

	public QuickAction(Context ctx, Drawable d, int titleId) {
		mDrawable = d;
		mTitle = ctx.getText(titleId);
	}
}
