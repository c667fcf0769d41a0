/*
 * Stand-in for GreenDroid's LoaderActionBarItem (no registry serves GreenDroid): an item whose icon
 * turns into a spinner while loading; a tap starts the spinner.
 */
package greendroid.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sybevo.android.greendroid.R;

public class LoaderActionBarItem extends ActionBarItem {

	private ImageView mButton;
	private ProgressBar mProgressBar;

	@Override
	protected View createItemView() {
		// This stub builds the icon and the spinner in code, where GreenDroid inflates its loader
		// item layout.
		FrameLayout view = new FrameLayout(mContext);
		mButton = new ImageView(mContext);
		mButton.setId(R.id.gd_action_bar_item);
		mButton.setScaleType(ImageView.ScaleType.CENTER);
		view.addView(mButton);
		mProgressBar = new ProgressBar(mContext);
		mProgressBar.setId(R.id.gd_action_bar_item_progress_bar);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.GONE);
		view.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return view;
	}

	@Override
	protected void onDrawableChanged() {
		mButton.setImageDrawable(getDrawable());
	}

	public void setLoading(boolean loading) {
		getItemView();
		mButton.setVisibility(loading ? View.GONE : View.VISIBLE);
		mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onItemClicked() {
		setLoading(true);
	}
}
