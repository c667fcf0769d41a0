/*
 * A GreenDroid list item holding a contact name and an optional header letter.
 * HeadedContactItemAdapter writes headerText and binds the item to the contact_item view that
 * newView inflates, whose root must be an ItemView.
 */
package de.priririo.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.priririo.common.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * One contact name in a list; headerText is the initial letter on the first contact of each
 * letter, null on the others.
 */
public class HeadedContactItem extends Item {

	public String text;
	public String headerText;

	public HeadedContactItem(String text) {
		this.text = text;
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return (ItemView) LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false);
	}
}
