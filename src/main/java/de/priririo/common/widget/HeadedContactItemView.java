/*
 * Renders one list row for a contact item: prepareItemView looks up the header, text and image
 * views and shows the placeholder image, then setObject fills the header and text from a
 * HeadedContactItem. prepareItemView must run before setObject, because the view fields stay null
 * until it does.
 */
package de.priririo.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priririo.common.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * Item view showing an optional header above a contact's text and image.
 * The header is hidden when the item has no header text.
 * 
 */
public class HeadedContactItemView extends LinearLayout implements ItemView {

    public TextView headerView;
    public TextView textView;
    public ImageView imageView;

    public HeadedContactItemView(Context context) {
        this(context, null);
    }

    public HeadedContactItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepareItemView() {
        headerView = (TextView) findViewById(R.id.gd_separator_text);
        textView = (TextView) findViewById(R.id.gd_text);
        imageView = (ImageView)findViewById(R.id.contact_image);
        imageView.setImageResource(R.drawable.empty_contact_image);
    }

    @Override
    public void setObject(Item object) {
        // Any other Item subclass fails this cast with a ClassCastException.
        HeadedContactItem item = (HeadedContactItem) object;
        String headerText = item.headerText;
        // TextUtils.isEmpty is true for both null and an empty string, so either one hides the
        // header with GONE, which also frees its space in the row.
        if (!TextUtils.isEmpty(headerText)) {
            headerView.setText(headerText);
            headerView.setVisibility(VISIBLE);
        } else {
            headerView.setVisibility(GONE);
        }
        textView.setText(item.text);
    }
}
