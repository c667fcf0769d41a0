/*
 * Stand-in for the pull-to-refresh library's PullToRefreshListView (no registry serves it): a
 * ListView whose header (list position 0) refreshes on a tap or on a pull down from the top.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.priririo.common.R;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private final View mHeader;
	private final TextView mText;
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeader.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		addHeaderView(mHeader);
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * No check for a refresh already running, unlike the library, which ignores taps and pulls
	 * while refreshing; here each one calls the listener again.
	 */
	private void refresh() {
		mText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeader.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		mHeader.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		mText.setText(R.string.pull_to_refresh_tap_label);
		mHeader.findViewById(R.id.pull_to_refresh_image).setVisibility(View.VISIBLE);
		mHeader.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
				&& event.getY() - mDownY > mHeader.getHeight()) {
			refresh();
		}
		return super.onTouchEvent(event);
	}
}
