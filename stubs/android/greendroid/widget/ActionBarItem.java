/*
 * Stand-in for GreenDroid's ActionBarItem (no registry serves GreenDroid): one item of the action
 * bar with its id, drawable and view.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sybevo.android.greendroid.R;

public abstract class ActionBarItem {

	/**
	 * Six types here; the library's enum has many more, such as Share, Add and Settings.
	 */
	public enum Type {
		Refresh(R.drawable.gd_action_bar_refresh),
		Compose(R.drawable.gd_action_bar_compose),
		Search(R.drawable.gd_action_bar_search),
		Star(R.drawable.gd_action_bar_star),
		Trashcan(R.drawable.gd_action_bar_trashcan),
		Mail(R.drawable.gd_action_bar_mail);

		final int drawableId;

		Type(int drawableId) {
			this.drawableId = drawableId;
		}
	}

	Context mContext;
	int mItemId;
	private Drawable mDrawable;
	private View mItemView;

	public int getItemId() {
		return mItemId;
	}

	public View getItemView() {
		if (mItemView == null) {
			mItemView = createItemView();
			onDrawableChanged();
		}
		return mItemView;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public ActionBarItem setDrawable(Drawable drawable) {
		mDrawable = drawable;
		if (mItemView != null) {
			onDrawableChanged();
		}
		return this;
	}

	protected abstract View createItemView();

	protected abstract void onDrawableChanged();

	/**
	 * Called on a tap, before the screen hears of it.
	 */
	protected void onItemClicked() {
	}
}
