/*
 * Stand-in for com.makeramen.segmented.SegmentedRadioGroup, a small outside widget that no
 * registry serves: a RadioGroup whose buttons look like one segmented control. Once inflated it
 * gives its first child the left segment, the last the right one and those between the middle
 * one; a lone child gets a whole button.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.miretra.api.R;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		if (count == 1) {
			getChildAt(0).setBackgroundResource(R.drawable.segment_button);
		} else if (count > 1) {
			getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
			for (int i = 1; i < count - 1; i++) {
				getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
			}
			getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
		}
	}
}
