/*
 * Stand-in for GreenDroid's QuickActionBar (no registry serves GreenDroid): the quick actions in a
 * row, each with its icon above its title.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(Context context, List<QuickAction> actions) {
		// A plain row that never scrolls; the library's bar scrolls sideways and points an arrow
		// at the anchor.
		LinearLayout row = new LinearLayout(context);
		row.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < actions.size(); i++) {
			final int position = i;
			QuickAction action = actions.get(i);
			TextView item = new TextView(context);
			item.setText(action.mTitle);
			item.setTextColor(Color.BLACK);
			item.setGravity(Gravity.CENTER);
			item.setPadding(16, 8, 16, 8);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuickActionClicked(position);
				}
			});
			row.addView(item);
		}
		return row;
	}
}
