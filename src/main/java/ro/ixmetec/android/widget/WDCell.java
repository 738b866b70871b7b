/*
 * A header cell that shows a weekday name instead of a day number. It reuses the base paints and
 * divider lines but skips the today background and all icons.
 */
package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The Class represent a Week Day Cell
 */
public class WDCell extends Cell  {
	
	private String mName;
	
	public WDCell(Context context, String name, Rect rect, float textSize) {
		// The base constructor measures the digit "0", so dx is measured again from the name
		// below.
		super(context, 0, rect, textSize);
		mName = name;
		dx = (int)mPaint.measureText(String.valueOf(mName)) / 2; 
		dy = (int) (-mPaint.ascent() + mPaint.descent()) / 2; 
	}

	@Override
	protected void draw(Canvas canvas) {
		canvas.drawLine(getBound().left,   getBound().top,    getBound().left, getBound().bottom,   mLinePaint);	
		canvas.drawLine(getBound().left,   getBound().bottom, getBound().right, getBound().bottom , mLinePaint);	
		canvas.drawText(String.valueOf(mName), mBound.centerX() - dx , mBound.centerY() + dy, mPaint); 
	}
	
	
}
