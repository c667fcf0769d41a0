/*
 * Stand-in for the segmented control library's SegmentedRadioGroup (no registry serves it): a
 * horizontal RadioGroup used for the tabs.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	/**
	 * Child buttons keep their own backgrounds; the library restyles them as joined segments once
	 * inflated.
	 */
	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
