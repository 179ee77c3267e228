/*
 * Tests e with a count of 3 and a listener that writes each a(int) argument, and "done" from a(),
 * into heard. It moves Robolectric's paused main-looper clock forward and checks the trace and the
 * boolean results.
 */
package com.facebook.ads.internal.w.b;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class eTest {
	private final StringBuilder heard = new StringBuilder();
	private final e timer = new e(3, new e.a_2() {
		public void a(int remaining) { heard.append(remaining); }
		public void a() { heard.append("done"); }
	});

	@Test
	public void countsDownToFinish() {
		assertTrue(timer.a());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds are expected to produce 3, 2, 1, 0 and then the finishing call.
		assertEquals("3210done", heard.toString());
		assertTrue(timer.d());
	}

	@Test
	public void stopHaltsTicks() {
		timer.a();
		timer.b();
		timer.a();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(timer.b());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After a, b and a again, one second and then three more are expected to leave only "332",
		// with e() at 2.
		assertEquals("332", heard.toString());
		assertEquals(2, timer.e());
		assertFalse(timer.c());
	}
}
