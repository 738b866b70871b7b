package ro.ixmetec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
// A plain Application: only the cells' resources are needed, not the app's startup.
@Config(application = android.app.Application.class)
public class CalendarRenderingTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private CalendarRendering render(int year, int month0, java.util.Date lastDate) {
		return new CalendarRendering(ctx, new TextureView(ctx), 700, 700, year, month0, lastDate, 5, 28, true);
	}

	private static Cell dayCell(CalendarRendering r, int day) {
		int first = r.getHelper().getFirstDayOfMonth();
		// The position MonthViewFragment.getItemPositionByDate gives, below the header row.
		return r.mCells[1 + (day + first - 2) / 7][(day + first - 2) % 7];
	}

	@Test
	public void monthGridAndCyclePhases() {
		TimeZone saved = TimeZone.getDefault();
		// Europe switches to summer time on 28 March 2021, between the last period and 31 March.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Bucharest"));
		try {
			// March 2021 starts on a Monday; the last period started on 3 March.
			CalendarRendering r = render(2021, Calendar.MARCH, new GregorianCalendar(2021, Calendar.MARCH, 3).getTime());

			assertEquals(Calendar.MONDAY, r.getHelper().getFirstDayOfMonth());
			Cell first = r.mCells[1][r.getHelper().getFirstDayOfMonth() - 1];
			assertEquals(1, first.getDayOfMonth());
			assertFalse(first instanceof GrayCell);

			int inMonth = 0;
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 7; col++) {
					Cell cell = r.mCells[row][col];
					assertNotNull(cell);
					assertEquals(new android.graphics.Rect(col * 100, row * 100, col * 100 + 100, row * 100 + 100), cell.getBound());
					if (row == 0) {
						assertTrue(cell instanceof WDCell);
					} else if (cell instanceof GrayCell) {
						assertFalse(r.getHelper().isWithinCurrentMonth(row - 1, col));
					} else {
						inMonth++;
						assertSame(cell, dayCell(r, cell.getDayOfMonth()));
					}
				}
			}
			assertEquals(31, inMonth);
			assertTrue(r.mCells[1][0] instanceof GrayCell);   // 28 February
			assertTrue(r.mCells[5][4] instanceof GrayCell);   // 1 April

			// Cycle day 1 = 3 March, duration 5, period 28, ovulation on cycle day 14 (16 March).
			String expected =
					"CC" +      // 1, 2: cycle days 27, 28
					"RRRRR" +   // 3..7: menstruation
					"CCC" +     // 8..10
					"PPPP" +    // 11..14: fertile, cycle days 9..12
					"MMM" +     // 15..17: max fertility, cycle days 13..15
					"P" +       // 18: fertile, cycle day 16
					"CCCCCCCCCCCC" + // 19..30
					"R";        // 31: the next cycle's day 1, after the DST change
			for (int day = 1; day <= 31; day++) {
				Class<?> c = dayCell(r, day).getClass();
				char got = c == RedCell.class ? 'R' : c == PinkCell.class ? 'P' : c == MagentaCell.class ? 'M' : c == Cell.class ? 'C' : '?';
				assertEquals("March " + day, String.valueOf(expected.charAt(day - 1)), String.valueOf(got));
			}

			// Without a last period date every day of the month is a plain cell.
			CalendarRendering plain = render(2021, Calendar.MARCH, null);
			for (int day = 1; day <= 31; day++) {
				assertSame(Cell.class, dayCell(plain, day).getClass());
			}
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void threadStopsWhenAsked() throws Exception {
		CalendarRendering r = render(2021, Calendar.MARCH, null);
		r.start();
		assertTrue(r.isRunning());
		r.removeAllBottoms();
		r.draw();
		r.stopRendering();
		assertFalse(r.isAlive());
		assertFalse(r.isRunning());
	}
}
