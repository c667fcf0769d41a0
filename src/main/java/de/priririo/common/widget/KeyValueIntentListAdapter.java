/*
 * Shows a fixed list of KeyValueIntentItem in key_value_intent_item rows. Each item's intent,
 * present or null, decides whether its row is enabled and shows its arrow.
 */
package de.priririo.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.priririo.common.R;

import java.util.List;

/**
 * Rows of a key and a value; a row with an intent shows the disclosure arrow and can be tapped,
 * a row without one cannot.
 */
public class KeyValueIntentListAdapter extends BaseAdapter {

	protected Context context;
	private final List<KeyValueIntentItem> all;

	public KeyValueIntentListAdapter(Context context, List<KeyValueIntentItem> all) {
		this.context = context;
		this.all = all;
	}

	public int getCount() {
		return all.size();
	}

	public KeyValueIntentItem getItem(int position) {
		return all.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row; a disabled row gets no
		// click and no highlight.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).intent != null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		if (res == null) {
			res = LayoutInflater.from(context).inflate(R.layout.key_value_intent_item, parent, false);
		}
		KeyValueIntentItem item = getItem(position);
		((TextView) res.findViewById(R.id.item_key)).setText(item.key);
		((TextView) res.findViewById(R.id.item_value)).setText(item.value);
		// INVISIBLE keeps the arrow's space, so the row's layout is the same with or without an
		// intent.
		res.findViewById(R.id.item_disclosure).setVisibility(item.intent != null ? View.VISIBLE : View.INVISIBLE);
		return res;
	}
}
