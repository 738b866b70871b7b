/*
 * Checks that CommonUtils.dateToSQLStr and strtotime.strtotime agree: a round trip, the shorter
 * date forms, the word now, and a throw for each malformed input.
 */
package com.telvezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The date strings that CommonUtils.dateToSQLStr writes and strtotime reads (sync and DB models).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormsTest {

    @Test
    public void sqlStringRoundTripsThroughStrtotime() {
        // Month 2 is March, since Calendar months count from 0. This constructor leaves
        // milliseconds at 0, so the parsed Date can equal d exactly.
        Date d = new GregorianCalendar(2021, 2, 5, 14, 7, 9).getTime();
        assertEquals("2021-03-05 14:07:09", CommonUtils.dateToSQLStr(d));
        assertEquals(d, strtotime.strtotime(CommonUtils.dateToSQLStr(d)));
        assertNull(CommonUtils.dateToSQLStr(null));
    }

    @Test
    public void readsTheThreeServerForms() {
        // Each shorter form fills the missing seconds, or the whole time, with zeros.
        assertEquals("2021-03-05 14:07:09", CommonUtils.dateToSQLStr(strtotime.strtotime("2021-03-05 14:07:09")));
        assertEquals("2021-03-05 14:07:00", CommonUtils.dateToSQLStr(strtotime.strtotime("2021-03-05 14:07")));
        assertEquals("2021-03-05 00:00:00", CommonUtils.dateToSQLStr(strtotime.strtotime("2021-03-05")));
    }

    @Test
    public void nowIsTheCurrentTime() {
        long before = new Date().getTime();
        long now = strtotime.strtotime("now").getTime();
        // The parsed time must be at or after the time taken just before it, and less than five
        // seconds later.
        assertTrue(now >= before && now - before < 5000);
    }

    @Test
    public void unreadableInputThrows() {
        String[] bad = {null, "", "yesterday", "05.03.2021", "2021-02-30", "2021-03-05 25:00", "2021-03-05T14:07", "2021-03-05 14:07:09x"};
        for (String s : bad) {
            try {
                strtotime.strtotime(s);
                // fail throws an AssertionError, which is not a RuntimeException, so an accepted
                // input escapes the catch and fails the test.
                fail("accepted " + s);
            } catch (RuntimeException expected) {
            }
        }
    }
}
