/*
 * Keeps the full list unchanged in all and shows either it or a filtered list in shown; show
 * recomputes the header letters whenever shown changes. Filtering runs over all on the Filter's
 * worker thread, and publishResults swaps the lists on the UI thread. Section lookups compare
 * initials with one-letter strings using String.compareTo, so the items and the section text must
 * both be in ascending order.
 */
package de.priririo.common.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import greendroid.widget.itemview.ItemView;

import java.util.List;
import java.util.Vector;

/**
 * Lists contact items under letter headers: the first item of each initial letter carries the
 * letter. The filter narrows the list to the names holding the typed text, and the headers follow.
 * The sections serve fast scrolling.
 */
public class HeadedContactItemAdapter extends BaseAdapter implements Filterable, SectionIndexer {

	private final Context context;
	private final List<HeadedContactItem> all;
	private List<HeadedContactItem> shown;
	private final String[] sections;

	public HeadedContactItemAdapter(Context context, List<HeadedContactItem> items, String sections) {
		this.context = context;
		this.all = items;
		this.sections = new String[sections.length()];
		for (int i = 0; i < sections.length(); i++) {
			// "ABC" becomes {"A", "B", "C"}.
			this.sections[i] = sections.substring(i, i + 1);
		}
		show(items);
	}

	private void show(List<HeadedContactItem> items) {
		shown = items;
		String previous = null;
		for (HeadedContactItem item : items) {
			String letter = initial(item);
			// Headers are right only when items with the same initial sit next to each other:
			// "anna", "Axel", "Bert" give "A", null, "B". The items are the same objects as in
			// all, so filtering rewrites their headerText as well.
			item.headerText = letter.equals(previous) ? null : letter;
			previous = letter;
		}
	}

	private static String initial(HeadedContactItem item) {
		// A null or empty name gets the initial "". Only the first char is uppercased.
		return item.text == null || item.text.length() == 0 ? "" : item.text.substring(0, 1).toUpperCase();
	}

	public int getCount() {
		return shown.size();
	}

	public HeadedContactItem getItem(int position) {
		return shown.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView view = (ItemView) convertView;
		if (view == null) {
			view = getItem(position).newView(context, parent);
			// prepareItemView runs only for a newly inflated view; a recycled view is just rebound
			// by setObject.
			view.prepareItemView();
		}
		view.setObject(getItem(position));
		return (View) view;
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null or empty constraint matches every item that has a name, since every
				// string contains "". Case and the blanks around the typed text are ignored.
				String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase();
				List<HeadedContactItem> matches = new Vector<HeadedContactItem>();
				for (HeadedContactItem item : all) {
					if (item.text != null && item.text.toLowerCase().contains(typed)) {
						matches.add(item);
					}
				}
				FilterResults results = new FilterResults();
				results.values = matches;
				results.count = matches.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				show((List<HeadedContactItem>) results.values);
				notifyDataSetChanged();
			}
		};
	}

	public Object[] getSections() {
		return sections;
	}

	/**
	 * @return the first item whose initial comes at or after the section's letter
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < shown.size(); i++) {
			// With sections "ABC" and initials A, A, C, section B returns 2, the first item not
			// before B. With no such item the last position is used, or 0 for an empty list.
			if (initial(shown.get(i)).compareTo(sections[section]) >= 0) {
				return i;
			}
		}
		return Math.max(shown.size() - 1, 0);
	}

	public int getSectionForPosition(int position) {
		String letter = initial(getItem(position));
		// The loop finds the highest section at or below the initial and stops above index 0,
		// which is the fallback. Initial "D" with "ABC" gives 2, and "" gives 0.
		for (int i = sections.length - 1; i > 0; i--) {
			if (letter.compareTo(sections[i]) >= 0) {
				return i;
			}
		}
		return 0;
	}
}
