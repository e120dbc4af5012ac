/*
 * Builds a horizontal row of two equally wide text segments labelled from a string-array resource,
 * marks the chosen one with swapped colours, and reports clicks to an optional listener. A click
 * restyles first and then notifies, so the listener runs with the new look already applied. The
 * first segment starts selected, and no callback is made for that.
 */
package com.miritro.member.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritro.member.R;

/**
 * A two-segment switch, consumption | recharge; the chosen segment looks selected and its position
 * (0 or 1) goes to the listener.
 */
public class SegmentView extends LinearLayout {

	private TextView[] segments = new TextView[2];
	private onSegmentViewClickListener listener;

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The array needs at least two entries, or the loop throws ArrayIndexOutOfBoundsException.
		String[] texts = context.getResources().getStringArray(R.array.segment_view_texts);
		for (int i = 0; i < segments.length; i++) {
			// Copied into a final local so each click handler keeps its own index.
			final int position = i;
			segments[i] = new TextView(context);
			segments[i].setText(texts[i]);
			segments[i].setGravity(Gravity.CENTER);
			segments[i].setPadding(0, 10, 0, 10);
			segments[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
					if (listener != null) {
						listener.onSegmentViewClick(v, position);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly between the segments.
			addView(segments[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Called before any listener can be set, so the initial selection reports nothing.
		select(0);
	}

	private void select(int position) {
		for (int i = 0; i < segments.length; i++) {
			// The selected segment gets a white background with action-bar-coloured text, and the
			// other segment gets the reverse.
			segments[i].setBackgroundColor(i == position ? Color.WHITE : getResources().getColor(R.color.color_actionbar_background));
			segments[i].setTextColor(i == position ? getResources().getColor(R.color.color_actionbar_background) : Color.WHITE);
		}
	}

	public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
		this.listener = listener;
	}

	public interface onSegmentViewClickListener {
		void onSegmentViewClick(View v, int position);
	}
}
