/*
 * Checks that the timer pager keeps one page per service timer, in service order, followed by a
 * single empty page. One test edits the adapter directly with removeItem. The other changes the
 * service and idles, so the activity's own observer updates the pages. labels() turns the pages
 * into a short string for compact asserts.
 */
package com.quavonex.androidtimer;

import static com.quavonex.androidtimer.Host.running;
import static org.junit.Assert.*;

import com.quavonex.androidtimer.adapters.TimerPagerAdapter;
import com.quavonex.androidtimer.services.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {

	private TimerService service;
	private MainActivity a;

	/**
	 * The three timers are in the service before the activity launches, so its first layout
	 * already shows "ABC-".
	 */
	private TimerPagerAdapter launchWithThree() throws Exception {
		service = Host.startTimerService();
		for (String label : new String[] {"A", "B", "C"}) {
			service.addTimer(running(label, 600, 0));
		}
		a = Host.launchMain(null);
		return Host.pages(a);
	}

	/** Each page's label, "-" for a page with no timer. */
	private static String labels(TimerPagerAdapter pages) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pages.getCount(); i++) {
			// A page without a timer gives no label here, so it is written as "-".
			sb.append(pages.getItem(i).isConfigured() ? pages.getItem(i).getTimer().getLabel() : "-");
		}
		return sb.toString();
	}

	@Test
	public void removeItemShiftsTheLaterTimersForwardAndDropsTheLastPage() throws Exception {
		TimerPagerAdapter pages = launchWithThree();
		assertEquals("ABC-", labels(pages));
		// The trailing empty page's label is kept to check below that removal keeps that same page
		// rather than making a new one.
		String lastLabel = pages.getItem(3).getLabel();
		pages.removeItem(1, a.getSupportFragmentManager());
		assertEquals("AC-", labels(pages));
		// C keeps its ID 2 after moving from page 2 to page 1, so later timers move forward and
		// are not relabelled.
		assertEquals(2, pages.getItem(1).getTimer().getID());
		assertEquals(lastLabel, pages.getItem(2).getLabel());
		pages.removeItem(0, a.getSupportFragmentManager());
		assertEquals("C-", labels(pages));
	}

	@Test
	public void observerRemovesUpdatesAndAddsPagesInTheServiceOrder() throws Exception {
		TimerPagerAdapter pages = launchWithThree();
		service.removeTimer(service.getTimers().get(1));
		Host.idle();
		assertEquals("AC-", labels(pages));
		service.addTimer(running("D", 60, 0));
		Host.idle();
		assertEquals("ACD-", labels(pages));
		// D gets ID 3, not the freed ID 1, so IDs are not reused after a removal.
		assertEquals(3, pages.getItem(2).getTimer().getID());
		service.updateTimer(MainScreenJobsTest.withId(running("E", 60, 0), 2));
		// The update (ID 2 becomes "E") and this removal of A are applied together before one
		// idle, and the pages still end as "ED-".
		service.removeTimer(service.getTimers().get(0));
		Host.idle();
		assertEquals("ED-", labels(pages));
		// Index 1 is removed first so that index 0 still names the remaining timer.
		service.removeTimer(service.getTimers().get(1));
		service.removeTimer(service.getTimers().get(0));
		Host.idle();
		assertEquals("-", labels(pages));
	}
}
