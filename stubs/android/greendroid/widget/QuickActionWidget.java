/*
 * Stand-in for GreenDroid's QuickActionWidget (no registry serves GreenDroid): a popup of quick
 * actions; a tap on one tells the listener its position and closes the popup.
 */
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	private final Context mContext;
	private final List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addQuickAction(QuickAction action) {
		mQuickActions.add(action);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		setContentView(createContentView(mContext, mQuickActions));
		showAsDropDown(anchor);
	}

	protected void onQuickActionClicked(int position) {
		if (mListener != null) {
			mListener.onQuickActionClicked(this, position);
		}
		// Always closes here; the library closes on a tap only while dismiss-on-click is on, its
		// default.
		dismiss();
	}

	protected abstract View createContentView(Context context, List<QuickAction> actions);
}
