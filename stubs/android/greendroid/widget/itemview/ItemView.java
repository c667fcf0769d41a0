/*
 * Stand-in for GreenDroid's ItemView (no registry serves GreenDroid): the view of an Item.
 */
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

public interface ItemView {

	void prepareItemView();

	void setObject(Item item);
}
