/*
 * Groups a key, a value and an intent into one mutable record with public fields.
 */
package de.priririo.common.widget;

import android.content.Intent;

public class KeyValueIntentItem {
	public String key;
	public String value;
	public Intent intent;

	public KeyValueIntentItem(String key, String value, Intent intent) {
		super();
		this.key = key;
		this.value = value;
		this.intent = intent;
	}
}
