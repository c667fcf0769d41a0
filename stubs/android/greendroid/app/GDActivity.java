/*
 * Stand-in for GreenDroid's GDActivity (no registry serves GreenDroid): only the members this app
 * calls. A screen with an action bar (home item, title, items) above a content area.
 */
package greendroid.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sybevo.android.greendroid.R;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class GDActivity extends Activity {

	private ActionBar mActionBar;
	private FrameLayout mContentView;

	private void ensureLayout() {
		if (mActionBar != null) {
			return;
		}
		// This stub builds the action bar and the content frame in code, where GreenDroid inflates
		// its own layout resource for them.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mActionBar = new ActionBar(this);
		mActionBar.setId(R.id.gd_action_bar);
		root.addView(mActionBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mContentView = new FrameLayout(this);
		mContentView.setId(R.id.gd_action_bar_content_view);
		root.addView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		mActionBar.setTitle(getTitle());

		final Class<?> home = ((GDApplication) getApplication()).getHomeActivityClass();
		if (home != null && !home.equals(getClass())) {
			mActionBar.findViewById(R.id.gd_action_bar_home_item).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(GDActivity.this, home);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}

	public void setActionBarContentView(int resID) {
		ensureLayout();
		mContentView.removeAllViews();
		getLayoutInflater().inflate(resID, mContentView, true);
	}

	public ActionBar getGDActionBar() {
		ensureLayout();
		return mActionBar;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mActionBar != null) {
			mActionBar.setTitle(title);
		}
	}

	public ActionBarItem addActionBarItem(ActionBarItem.Type actionBarItemType, int itemId) {
		return addActionBarItem(getGDActionBar().newActionBarItem(actionBarItemType), itemId);
	}

	public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
		return getGDActionBar().addItem(item, itemId);
	}

	/**
	 * Called when an item of the action bar is tapped; returns whether it was handled.
	 */
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}
}
