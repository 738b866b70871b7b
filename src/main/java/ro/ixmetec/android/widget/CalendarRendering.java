package ro.ixmetec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.TextureView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Builds the 7x7 cell grid of one month (a week-day header row plus six weeks, Sunday first) and
 * paints it on a TextureView from its own thread, each time a redraw is requested.
 */
public class CalendarRendering extends Thread {
	
	private static final String TAG = "CalendarRendering";
	
	// Values returned by phaseOf; 1..3 are also the indexes of the matching dots in
	// Cell.mTopDrawables (red, lila, magenta).
	private static final int PHASE_NONE = 0;
	private static final int PHASE_MENSTRUATION = 1;
	private static final int PHASE_FERTILE = 2;
	private static final int PHASE_MAX_FERTILE = 3;
	
	private static final long JOIN_TIMEOUT_MS = 1000;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	
	// Sunday first, the order of MonthDisplayHelper's columns.
	private static final String[] WEEK_DAYS = new String[] {"Du", "Lu", "Ma", "Mi", "Jo", "Vi", "Sâ"};
	
	/**
	 * Row 0 holds the week-day names, rows 1..6 the weeks; no slot is ever null.
	 */
	public Cell[][] mCells;
	
	private final TextureView mTextureView;
	private final MonthDisplayHelper mHelper;
	
	// Guards the cells while they are painted, and the redraw flag.
	private final Object mLock = new Object();
	private boolean mRedraw = true;
	private volatile boolean mRunning = false;

	/**
	 * Builds all the cells right away, so the caller can add bottom icons before start(). width and
	 * height are the TextureView's size; month0 is 0-based as in Calendar.MONTH. isForced only says
	 * that the cycle values come from the month's journal entry; the cells look the same.
	 */
	public CalendarRendering(Context ctx, TextureView tv, int width, int height, int year, int month0,
			Date menstrualLastDate, int menstrualDuration, int menstrualPeriod, boolean isForced) {
		super(TAG);
		mTextureView = tv;
		mHelper = new MonthDisplayHelper(year, month0);
		mCells = new Cell[7][7];
		
		float textSize = (height / 7) * 0.35f;
		
		for (int col = 0; col < 7; col++) {
			mCells[0][col] = new WDCell(ctx, WEEK_DAYS[col], cellRect(0, col, width, height), textSize);
		}
		
		Calendar today = Calendar.getInstance();
		boolean isCurrentMonth = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month0;
		
		Calendar cal = Calendar.getInstance();
		for (int row = 1; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				int day = mHelper.getDayAt(row - 1, col);
				Rect rect = cellRect(row, col, width, height);
				
				if (!mHelper.isWithinCurrentMonth(row - 1, col)) {
					mCells[row][col] = new GrayCell(ctx, day, rect, textSize);
					continue;
				}
				
				cal.clear();
				cal.set(year, month0, day);
				long cycleDay = cycleDay(menstrualLastDate, cal.getTime(), menstrualPeriod);
				
				Cell cell;
				switch (phaseOf(cycleDay, menstrualPeriod, menstrualDuration)) {
					case PHASE_MENSTRUATION:
						cell = new RedCell(ctx, day, rect, textSize);
						break;
					case PHASE_FERTILE:
						cell = new PinkCell(ctx, day, rect, textSize);
						break;
					case PHASE_MAX_FERTILE:
						cell = new MagentaCell(ctx, day, rect, textSize);
						break;
					default:
						cell = new Cell(ctx, day, rect, textSize);
						break;
				}
				
				if (isCurrentMonth && day == today.get(Calendar.DAY_OF_MONTH)) {
					cell.markToday(true);
				}
				mCells[row][col] = cell;
			}
		}
	}
	
	/**
	 * Cell (row, col) of the 7x7 grid, in TextureView coordinates.
	 */
	private static Rect cellRect(int row, int col, int width, int height) {
		return new Rect(col * width / 7, row * height / 7, (col + 1) * width / 7, (row + 1) * height / 7);
	}
	
	/**
	 * Day of the menstrual cycle, 1..period, that falls on day, counting lastDate (the first day of a
	 * period) as day 1 and repeating every period days, also backwards. Only the calendar dates
	 * count, not the time of day, so a DST change in between does not shift the result. Returns 0
	 * when lastDate or day is null or period is not positive.
	 */
	public static long cycleDay(Date lastDate, Date day, int period) {
		if (lastDate == null || day == null || period <= 0) return 0;
		
		long days = epochDay(day) - epochDay(lastDate);
		// Floor modulo, so days before lastDate also land in 0..period-1.
		return ((days % period) + period) % period + 1;
	}
	
	/**
	 * Number of the local calendar date of d, counted in days from 1970-01-01.
	 */
	private static long epochDay(Date d) {
		Calendar local = new GregorianCalendar();
		local.setTime(d);
		// The same date at midnight UTC is a whole number of days from the epoch, since UTC has no
		// DST.
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis() / DAY_MS;
	}
	
	/**
	 * Cycle phase of cycleDay (1..period): 0 none, 1 menstruation (days 1..duration), 2 fertile
	 * (ovulation-5..ovulation+2), 3 maximum fertility (ovulation-1..ovulation+1), with the ovulation
	 * on day period-14. Menstruation wins where the windows overlap in short cycles. Returns 0 when
	 * cycleDay or period is not positive.
	 */
	public static int phaseOf(long cycleDay, int period, int duration) {
		if (cycleDay <= 0 || period <= 0) return PHASE_NONE;
		if (cycleDay <= duration) return PHASE_MENSTRUATION;
		
		long ovulation = period - 14;
		if (cycleDay >= ovulation - 1 && cycleDay <= ovulation + 1) return PHASE_MAX_FERTILE;
		if (cycleDay >= ovulation - 5 && cycleDay <= ovulation + 2) return PHASE_FERTILE;
		return PHASE_NONE;
	}
	
	@Override
	public synchronized void start() {
		mRunning = true;
		super.start();
	}
	
	@Override
	public void run() {
		try {
			while (mRunning) {
				synchronized (mLock) {
					while (mRunning && !mRedraw) {
						mLock.wait();
					}
					if (!mRunning) break;
					mRedraw = false;
					paint();
				}
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "Renderer interrupted");
		} finally {
			mRunning = false;
		}
	}
	
	/**
	 * Paints every cell on the TextureView; does nothing while its surface is not available.
	 * Called with mLock held.
	 */
	private void paint() {
		Canvas canvas = mTextureView.lockCanvas();
		if (canvas == null) return;
		
		try {
			// The TextureView is not opaque, so the previous frame is cleared to transparent.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			for (Cell[] week : mCells) {
				for (Cell day : week) {
					day.draw(canvas);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// The fragment adds bottom icons without taking the lock. It calls draw() once it has
			// added them, so the next frame shows them all.
			Log.d(TAG, "Cells changed while painting");
		} finally {
			mTextureView.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Asks the thread to paint the cells again.
	 */
	public void draw() {
		synchronized (mLock) {
			mRedraw = true;
			mLock.notifyAll();
		}
	}
	
	/**
	 * Removes the bottom icons of every cell; draw() shows the change.
	 */
	public void removeAllBottoms() {
		synchronized (mLock) {
			for (Cell[] week : mCells) {
				for (Cell day : week) {
					day.removeAllDrwBottom();
				}
			}
		}
	}
	
	/**
	 * Stops the thread and waits for it to end, at most JOIN_TIMEOUT_MS. Nothing is painted after
	 * this returns, so the surface can be released.
	 */
	public void stopRendering() {
		synchronized (mLock) {
			mRunning = false;
			mLock.notifyAll();
		}
		try {
			join(JOIN_TIMEOUT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	public MonthDisplayHelper getHelper() {
		return mHelper;
	}
	
}
