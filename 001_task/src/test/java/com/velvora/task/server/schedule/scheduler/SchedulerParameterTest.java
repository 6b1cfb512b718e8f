package com.velvora.task.server.schedule.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.AREException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The schedulerParameter rules of the FIXRATE, FIXDELAY and CRON schedulers. */
class SchedulerParameterTest {

	@Test
	void fixedSchedulersReadUnitDelayAndPeriod() throws Exception {
		FixRateScheduler s = new FixRateScheduler("MINUTES, 5, 30");
		assertEquals(Arrays.asList(TimeUnit.MINUTES, 5L, 30L), Arrays.asList(s.getTimeUnit(), s.getInitialDelay(), s.getPeriod()));
		String[][] names = { { "days", "天" }, { "Hours", "小时" }, { "minutes", "分钟" }, { "SECONDS", "秒" },
				{ "milliseconds", "毫秒" }, { "MicroSeconds", "微秒" }, { "nanoseconds", "纳秒" } };
		TimeUnit[] units = { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS,
				TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS };
		for (int i = 0; i < units.length; i++) {
			for (String n : names[i]) {
				assertEquals(units[i], new FixDelayScheduler(n + ",0,1").getTimeUnit(), n);
			}
		}
		for (String bad : new String[] { "SECONDS,1", "SECONDS,0,1,2", "WEEKS,0,1", "SECONDS,0,x", "SECONDS,0,1.5" }) {
			assertThrows(AREException.class, () -> new FixRateScheduler(bad), bad);
		}
	}

	/** Each check takes a new scheduler, so the once-a-minute guard plays no part. */
	private static boolean fires(String parameter) throws AREException {
		CronScheduler c = new CronScheduler();
		c.setParameter(parameter);
		return c.readyExecute();
	}

	/** The current time, not in the last two seconds of a minute (so a check stays in it). */
	private static Calendar now() throws InterruptedException {
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.SECOND) < 58) return c;
		Thread.sleep(2500);
		return Calendar.getInstance();
	}

	@Test
	void cronFieldsTakeListsRangesAndReversedRanges() throws Exception {
		Calendar c = now();
		int m = c.get(Calendar.MINUTE), h = c.get(Calendar.HOUR_OF_DAY), d = c.get(Calendar.DATE);
		int mo = c.get(Calendar.MONTH) + 1, w = c.get(Calendar.DAY_OF_WEEK) - 1;
		// a comma list needs ";" between the fields; a range may be written high to low
		assertTrue(fires(m + "," + (m + 30) % 60 + ";23-" + h + ";*;*;*"));
		assertTrue(fires("* " + h + " " + d + " " + mo + " " + (w + 1) % 7 + "-" + w));
		assertFalse(fires((m + 1) % 60 + "," + (m + 2) % 60 + ";*;*;*;*"));
		assertFalse(fires("* " + (h == 0 ? "23-1" : h - 1 + "-0") + " * * *"));
		assertFalse(fires("* * * " + (mo % 12 + 1) + " *"));
		assertFalse(fires("* * * * " + (w + 1) % 7));
		for (String bad : new String[] { "0 8 * *", "0 8 * * 1 2", "0,30 8 * * 1-5" }) {
			assertThrows(AREException.class, () -> fires(bad), bad);
		}
	}

	@Test
	void cronFiresAtMostOncePerMinute() throws Exception {
		now();
		CronScheduler c = new CronScheduler();
		c.setParameter("* * * * *");
		assertTrue(c.readyExecute());
		assertFalse(c.readyExecute());
		// it is polled more often than once a minute, so no minute is passed over
		assertTrue(c.getTimeUnit().toSeconds(c.getPeriod()) < 60);
	}
}
