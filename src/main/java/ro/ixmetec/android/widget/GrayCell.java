package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Rect;

import ro.ixmetec.android.R;

/**
 * Day cell of the previous or next month, with gray text and no icon.
 */
public class GrayCell extends Cell {
	
	@SuppressWarnings("unused")
	private static final String TAG = "GrayCell";

	public GrayCell(Context context, int dayOfMon, Rect rect, float textSize) {
		super(context, dayOfMon, rect, textSize);
		// Only the color changes, so dx and dy measured in the superclass stay valid.
		mPaint.setColor(mContext.getResources().getColor(R.color.gray75));
	}
	
}
