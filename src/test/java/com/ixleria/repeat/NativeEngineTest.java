/*
 * Calls the native findBlank on a sample file with known timing, and checks that it finds the
 * pause inside one window and reports none in pure tone.
 */
package com.ixleria.repeat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's runner, so the library binds to the same class loader as RepeatActivity's.
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
	static {
		// Loaded once, when the class is initialized, before any test calls a native method.
		System.loadLibrary("mp3_tools");
	}

	@Test
	public void findBlankFindsThePauseAndNoneInATone() {
		// sentences.mp3: tone 0-1.2 s, pause to 1.6 s, tone to 2.6 s, pause to 3 s, tone to 4 s.
		String path = getClass().getResource("sentences.mp3").getPath();
		int[] ret = new int[2];
		new NativeEngine().findBlank(path, 1000, 2000, 1000, ret);
		// The 1000 to 2000 ms window holds the pause from 1200 to 1600 ms, which is found within
		// 20 ms; in the all-tone window both results come back as 1000.
		assertEquals(1200, ret[0], 20);
		assertEquals(1600, ret[1], 20);
		new NativeEngine().findBlank(path, 0, 1000, 1000, ret);
		assertEquals(1000, ret[0]);
		assertEquals(1000, ret[1]);
	}
}
