/*
 * Stand-in for GreenDroid's ActionBar (no registry serves GreenDroid): a bar with the home item,
 * the title and the screen's items; a tap on an item reaches the screen's
 * onHandleActionBarItemClick.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybevo.android.greendroid.R;

import greendroid.app.GDActivity;
import greendroid.graphics.drawable.ActionBarDrawable;

import java.util.ArrayList;
import java.util.List;

public class ActionBar extends LinearLayout {

	private final TextView mTitleView;
	private final List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();

	public ActionBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0xff1f3a5f);
		int size = (int) (48 * getResources().getDisplayMetrics().density);

		ImageView home = new ImageView(context);
		home.setId(R.id.gd_action_bar_home_item);
		home.setScaleType(ImageView.ScaleType.CENTER);
		home.setImageDrawable(new ActionBarDrawable(context, R.drawable.gd_action_bar_home));
		addView(home, size, size);

		mTitleView = new TextView(context);
		mTitleView.setId(R.id.gd_action_bar_title);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setTextSize(18);
		mTitleView.setSingleLine(true);
		mTitleView.setPadding(size / 4, 0, 0, 0);
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass) {
		try {
			ActionBarItem item = klass.newInstance();
			item.mContext = getContext();
			return item;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + klass, e);
		}
	}

	public ActionBarItem newActionBarItem(ActionBarItem.Type type) {
		ActionBarItem item = newActionBarItem(type == ActionBarItem.Type.Refresh ? LoaderActionBarItem.class
				: NormalActionBarItem.class);
		return item.setDrawable(new ActionBarDrawable(getContext(), type.drawableId));
	}

	/**
	 * Adds the item's view to the bar. The view carries the item id, and a tap on it is handed to
	 * the screen.
	 */
	public ActionBarItem addItem(final ActionBarItem item, int itemId) {
		// No cap on items here; the library's bar drops items past its maximum count and answers
		// null.
		item.mItemId = itemId;
		final int position = mItems.size();
		mItems.add(item);
		View view = item.getItemView();
		view.setId(itemId);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				item.onItemClicked();
				((GDActivity) getContext()).onHandleActionBarItemClick(item, position);
			}
		});
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		addView(view, size, size);
		return item;
	}
}
