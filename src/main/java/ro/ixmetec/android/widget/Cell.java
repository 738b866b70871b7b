/*
 * A calendar day cell that paints itself onto a Canvas inside a fixed rectangle. The constructor
 * sets up the text and line paints and works out the offsets that center the day number. Callers
 * then set state through setFlags, markToday and addDrwBottom before calling draw. draw paints in
 * this order: a white background when the cell is today, the left and bottom divider lines, the
 * number, a top-right flag icon, and a centered row of bottom icons. hitTest maps a touch point to
 * the cell.
 */
package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telvezo.utils.CommonUtils;

import java.util.ArrayList;

import ro.ixmetec.android.R;

public class Cell {
	
	@SuppressWarnings("unused")
	private static final String TAG = "Cell";
	
	protected Context mContext;
	protected Rect mBound = null;
	protected int mDayOfMonth = 1;
	protected Paint mPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	protected Paint mLinePaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	protected int mTopFlag = 0;
	protected int mBottomFlags = 0;
	private boolean mIsToday = false;
	int mFlag = 0;
	int dx, dy;
	private boolean  isInvalid = true;
	
	/**
	 * drawFlags indexes this table by mFlag and only runs when mFlag > 0, so valid flags are 1 to
	 * 6. Index 0 is the blank icon.
	 */
	protected final int[] mTopDrawables = new int[] {
	R.drawable.ic_blank,
	R.drawable.ic_small_round_red,
	R.drawable.ic_small_round_lila,
	R.drawable.ic_small_round_magenta,
	R.drawable.ic_small_round_red_off,
	R.drawable.ic_small_round_lila_off,
	R.drawable.ic_small_round_magenta_off
	};

	
	public void setTopFlag(int flag){
		mTopFlag = flag;
	}
	
	
	public void setBottomFlags(int flag){
		// The value is added to the current one, not replacing it. For example, calls with 2 then
		// 4 leave 6 until resetBottomFlags sets it back to 0.
		mBottomFlags += flag;
	}
	
	
	public void resetBottomFlags(){
		mBottomFlags = 0;
	}
	
	/**
	 * Delegates with bold set to false.
	 */
	public Cell(Context context, int dayOfMon, Rect rect, float textSize){
		this(context,dayOfMon, rect, textSize, false);
	}
	
	
	private ArrayList<Integer> mBottomDrawables;
	
	public Cell(Context context, int dayOfMon, Rect rect, float textSize, boolean bold) {
		mDayOfMonth = dayOfMon;
		mContext = context;
		mBound = rect;
		
		mPaint.setTextSize(textSize);
		
		mLinePaint.setColor(mContext.getResources().getColor(R.color.half_trasp_white));
		mLinePaint.setStrokeWidth(CommonUtils.convertDpToPx(mContext, 1));
		Typeface font = null;
		try {
			// If the font fails to load, the exception is caught and the paint keeps its default
			// typeface.
			font = Typeface.createFromAsset(mContext.getAssets(), "ChampagneLimousinesBold.ttf");
		} catch (Exception e) {e.printStackTrace();}
		if(font!=null){
			mPaint.setTypeface(font);
		}
		mPaint.setColor(mContext.getResources().getColor(R.color.main_active_color));
		
		if(bold)
			mPaint.setFakeBoldText(true);
		
		// These offsets must be measured after the text size and typeface are set, because both
		// change the metrics. dx is half the text width. dy is half the text height, where ascent
		// is negative. For example, ascent -30 and descent 8 give dy = (30 + 8) / 2 = 19.
		dx = (int)mPaint.measureText(String.valueOf(mDayOfMonth)) / 2; 
		dy = (int) (-mPaint.ascent() + mPaint.descent()) / 2; 
		
		
		mBottomDrawables = new ArrayList<Integer>();
	}
	
	public void addDrwBottom(int drawable){
		mBottomDrawables.add(drawable);
	}
	
	public void removeAllDrwBottom(){
		mBottomDrawables.clear();
	}
	
	protected void draw(Canvas canvas) {
		
		// The background is painted first so the lines, text and icons land on top of it.
		if(mIsToday)drawToday(canvas);
		
		
		canvas.drawLine(getBound().left, getBound().top, getBound().left, getBound().bottom, mLinePaint);	
		canvas.drawLine(getBound().left, getBound().bottom, getBound().right, getBound().bottom, mLinePaint);	
		
		// The text baseline sits at centerY + dy and starts at centerX - dx, which centers the
		// number in the rectangle.
		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX() - dx , mBound.centerY() + dy, mPaint); 
		if(mFlag > 0)drawFlags(canvas);

		if(mBottomDrawables != null && mBottomDrawables.size()>0)drawBottomDrws(canvas);

		
		isInvalid = false;
	}
	
	
	public void invalidate(){
		isInvalid = true;
	}

	// Draws the bottom icons side by side, centered horizontally at the bottom of the cell
	private void drawBottomDrws(Canvas canvas) {
		
		// The gap between neighbouring icons is 2dp converted to pixels.
		int margin =  (int) CommonUtils.convertDpToPx(mContext, 2);
		int totalw = 0, totalh = 0; 
		Bitmap[] b = new Bitmap[mBottomDrawables.size()];
		
		for(int i=0;i<mBottomDrawables.size();i++){
			b[i] = BitmapFactory.decodeResource(mContext.getResources(), mBottomDrawables.get(i));
			totalw += b[i].getWidth();
			totalh = Math.max(b[i].getHeight(), totalh);
		}

		// n icons have n - 1 gaps. For example, three 10px icons with a 4px margin give totalw =
		// 30 + 8 = 38, so left = centerX - 19.
		totalw += (mBottomDrawables.size() -1) * margin;
		
		int left = getBound().centerX() - totalw / 2;
		// All icons share one top edge, set so the tallest icon ends 2px above the cell's bottom.
		int top  = getBound().bottom - totalh - 2; 
		
		int last_w = 0;
		
		for(int i=0;i<b.length;i++){
			canvas.drawBitmap(b[i], left + last_w, top , null);
			// last_w accumulates each icon's width plus the margin, giving the next icon's x
			// offset.
			last_w += b[i].getWidth() +  margin;
		}
	}

	private void drawFlags(Canvas canvas) {
		int margin =  (int) CommonUtils.convertDpToPx(mContext, 2);
		// The chosen icon is placed 2dp inside the cell's top-right corner.
		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), mTopDrawables[mFlag]);
	   	canvas.drawBitmap(b, getBound().right - margin - b.getWidth(), getBound().top + margin , null);
	}
	
	
	public int getDayOfMonth() {
		return mDayOfMonth;
	}
	
	/**
	 * Rect.contains includes the left and top edges but excludes the right and bottom, so a point
	 * on a shared border belongs to only one cell.
	 */
	public boolean hitTest(int x, int y) {
		return mBound.contains(x, y);
	}
	
	public Rect getBound() {
		return mBound;
	}
	
	@Override
	public String toString() {
		return String.valueOf(mDayOfMonth) + "(" + mBound.toString() + ")";
	}
	
	protected void drawToday(Canvas canvas){
		// A new white paint is created on each call.
		Paint p = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		canvas.drawRect(this.getBound(), p);
	}
	
	public void markToday(boolean isToday) {
		mIsToday = isToday;
	}


	/**
	 * draw reads this value to pick the top-right icon. It is a separate field from mTopFlag,
	 * which setTopFlag sets.
	 */
	public void setFlags(int flags) {
		this.mFlag = flags;
		
	}
	
	
}
