/*
 * A day cell that draws its number in a fixed ARGB color literal instead of a color resource. It
 * always adds the red round icon in the top-right corner.
 */
package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;

public class RedCell extends Cell {
	
	public RedCell(Context context, int dayOfMon, Rect rect, float textSize) {
		super(context, dayOfMon, rect, textSize);
		mPaint.setColor(0xDDDD0000);
	}

	@Override
	protected void draw(Canvas canvas) {
		super.draw(canvas);
		
		int margin =  (int) CommonUtils.convertDpToPx(mContext, 2);
		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_small_round_red);
	
		
	   	// Drawn after super.draw, so it covers any flag icon placed at the same 2dp-inset
	   	// position.
	   	canvas.drawBitmap(b, getBound().right - margin - b.getWidth(), getBound().top + margin , null);
	}
	
}
