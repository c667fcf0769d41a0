/*
 * Stand-in for GreenDroid's Item (no registry serves GreenDroid): a list item with a tag that
 * makes its own ItemView.
 */
package greendroid.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

	private Object mTag;

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public abstract ItemView newView(Context context, ViewGroup parent);
}
