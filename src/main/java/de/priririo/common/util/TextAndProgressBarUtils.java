/*
 * Drives a list's status row from the screen's code. initializeTextAndProgressBar stores the row
 * in a keyed tag of the ListView, and the other methods read it back from there, so
 * initializeTextAndProgressBar must run first.
 */
package de.priririo.common.util;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.priririo.common.R;

/**
 * The status row of a list (layout text_and_progressbar): a text, a spinner, and a tap that
 * reaches the screen's onTextAndProgressBarClick while the row is clickable. The row is kept as a
 * tag of its list.
 */
public class TextAndProgressBarUtils {

	public static void initializeTextAndProgressBar(ListView listview, View textAndProgressBar) {
		listview.setTag(R.id.text_and_progressbar, textAndProgressBar);
	}

	/**
	 * @param text the text to show, or null for none
	 * @param clickable whether a tap reaches onTextAndProgressBarClick
	 * @param showProgress whether the spinner turns
	 */
	public static void configureTextAndProgressBar(ListView listview, String text, boolean clickable,
			boolean showProgress) {
		View row = getRow(listview);
		TextView textView = (TextView) row.findViewById(R.id.text_and_progressbar_text);
		textView.setText(text);
		// A null text hides the TextView altogether rather than leaving an empty line.
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		row.findViewById(R.id.text_and_progressbar_progressbar).setVisibility(showProgress ? View.VISIBLE : View.GONE);
		// The row registers a tap only while it is clickable; a plain loading state passes false.
		row.setClickable(clickable);
	}

	public static void showTextAndProgressBar(ListView listview) {
		getRow(listview).setVisibility(View.VISIBLE);
	}

	public static void hideTextAndProgressBar(ListView listview) {
		getRow(listview).setVisibility(View.GONE);
	}

	private static View getRow(ListView listview) {
		return (View) listview.getTag(R.id.text_and_progressbar);
	}
}
