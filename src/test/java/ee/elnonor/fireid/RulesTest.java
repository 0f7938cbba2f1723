package ee.elnonor.fireid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules the jobs rest on: due checks, retries, recovery codes, typed input and file age. */
public class RulesTest {
    @Test public void dueOnceADayOrWhenTheClockGoesBack() {
        long day = Policy.DAY;
        assertTrue(Policy.due(0, -1, -1, 5, 5, 1));
        assertFalse(Policy.due(day, 10, 1, day + 1, 11, 1));
        assertTrue(Policy.due(day, 10, 1, day - 1, 11, 1));
        assertTrue(Policy.due(day, 10, 1, day + 1, 10 + day, 1));
        assertFalse(Policy.due(day, 10, 1, day + 1, 10 + day, 2));
        assertEquals(8, Policy.retry(0)); assertEquals(5, Policy.retry(1)); assertEquals(20, Policy.retry(9));
        assertFalse(Policy.receive(true, true));
    }

    @Test public void recoveryCodesAndLabels() {
        assertEquals(24, Recovery.digits(Recovery.generate()).length());
        assertEquals("123412341234123412341234", Recovery.digits("1234 1234 1234 1234 1234 1234"));
        for (String bad : new String[]{"1234-1234", "1234-1234-1234-1234-1234-123a", "1234-1234 1234-1234-1234-12345"})
            try { Recovery.digits(bad); fail(bad); } catch (IllegalArgumentException expected) {}
        assertFalse(Recovery.valid("abc")); assertFalse(Recovery.valid("home1"));
    }

    @Test public void typedInputAndPairingFileAge() {
        assertTrue(Input.valid("match", "0042")); assertFalse(Input.valid("digits", ""));
        assertFalse(Input.valid("text", "  ")); assertFalse(Input.valid("other", "x"));
        assertTrue(Safe.valid(1000, 120_999, false));
        assertFalse(Safe.valid(1000, 121_000, false)); assertFalse(Safe.valid(1000, 500, false)); assertFalse(Safe.valid(1000, 1000, true));
    }
}
