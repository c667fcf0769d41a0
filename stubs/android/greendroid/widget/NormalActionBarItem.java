/*
 * Stand-in for GreenDroid's NormalActionBarItem (no registry serves GreenDroid): an item that shows
 * its drawable.
 */
package greendroid.widget;

import android.view.View;
import android.widget.ImageView;

public class NormalActionBarItem extends ActionBarItem {

	@Override
	protected View createItemView() {
		ImageView view = new ImageView(mContext);
		view.setScaleType(ImageView.ScaleType.CENTER);
		return view;
	}

	@Override
	protected void onDrawableChanged() {
		((ImageView) getItemView()).setImageDrawable(getDrawable());
	}
}
