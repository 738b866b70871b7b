/*
 * A day cell that draws its number in the calendar_max_fertil color resource. It always adds the
 * magenta round icon 2dp inside the top-right corner.
 */
package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.telvezo.utils.CommonUtils;

import ro.ixmetec.android.R;

public class MagentaCell extends Cell {
	
	@SuppressWarnings("unused")
	private static final String TAG = "MagentaCell";
	
	public MagentaCell(Context context, int dayOfMon, Rect rect, float textSize) {
		super(context, dayOfMon, rect, textSize);
		mPaint.setColor(mContext.getResources().getColor(R.color.calendar_max_fertil));
	}

	@Override
	protected void draw(Canvas canvas) {
		// The icon is drawn after the base drawing at the same spot drawFlags uses, so it covers
		// any top flag icon there.
		super.draw(canvas);
		int margin =  (int) CommonUtils.convertDpToPx(mContext, 2);
		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_small_round_magenta);
	   	canvas.drawBitmap(b, getBound().right - margin - b.getWidth(), getBound().top + margin , null);
	}
	
}
