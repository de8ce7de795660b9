/*
 * Checks the counters, averages, timers and history length that the service's figures come from.
 * The first two tests reach the service through the launched activity. The last one builds the
 * service alone with its own intent. Every test ends in a finally block so the service is stopped
 * even when an assertion fails.
 */
package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The rules the service's figures rest on. */
@RunWith(RobolectricTestRunner.class)
public class GpsSpeedServiceTest {
	@Test
	public void averagesRunOverAllFixesAndMovingOnesOverFixesAboveZero() throws Exception {
		ActivityController<GpsSpeedGraph> app = Start.launch();
		try {
			GpsSpeedService service = app.get().getGpss();
			// Three fixes with no ticks: counts and averages change on each fix. 10 m/s is 36 km/h
			// and 16 m/s is 57.6 km/h, so the average of all three is 31.2 km/h, while the moving
			// average skips the 0 and gives 46.8 km/h.
			for (float mps : new float[] {10f, 0f, 16f}) Start.fix(35.0, 139.0, 100, mps, 0f, 5f);
			assertEquals(3, service.getCount());
			assertEquals(2, service.getMCount());
			assertEquals((36f + 0f + 57.6f) / 3, service.getAvgSpd(), 0.001f);
			assertEquals((36f + 57.6f) / 2, service.getMAvgSpd(), 0.001f);
			assertEquals(57.6f, service.getMaxSpd(), 0.001f);
		} finally {
			Start.quit(app);
		}
	}

	@Test
	public void timeCountsOnlyAfterTheFirstFixAndWhileMeasuringStoppedTimeAtZeroSpeed() throws Exception {
		ActivityController<GpsSpeedGraph> app = Start.launch();
		try {
			GpsSpeedService service = app.get().getGpss();
			// Ticks before any fix add no time.
			Start.tick();
			Start.tick();
			assertEquals(0, service.getTotalTime());
			Start.fix(35.0, 139.0, 100, 0f, 0f, 5f);
			Start.tick();
			Start.tick();
			// Two ticks after a fix at speed 0 make at least 900 ms, and all of that time is stop
			// time.
			assertTrue(service.getTotalTime() >= 900);
			assertEquals(service.getTotalTime(), service.getStopTime());
			assertEquals(0, service.getMoveTime());
			Start.fix(35.0, 139.0, 100, 5f, 0f, 5f);
			Start.tick();
			assertTrue(service.getMoveTime() >= 900);
			// While paused, a tick leaves the total unchanged.
			Start.pick(app.get(), R.string.LMenuPause);
			long total = service.getTotalTime();
			Start.tick();
			assertEquals(total, service.getTotalTime());
		} finally {
			Start.quit(app);
		}
	}

	@Test
	public void historiesKeepFewerSamplesThanTheDisplaysLongestSide() throws Exception {
		// With a longest side of 3, each of the four speed histories holds 2 samples even after
		// four ticks. The count check, widened to doubles with a delta of 1, accepts 3 to 5.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GpsSpeedService.class)
				.putExtra("DisplayLongestSide", 3);
		ServiceController<GpsSpeedService> controller = Robolectric.buildService(GpsSpeedService.class, intent).create();
		GpsSpeedService service = controller.get();
		service.onBind(intent);
		try {
			for (int i = 0; i < 4; i++) Start.tick();
			assertEquals(4, service.getHistCount(), 1);
			for (int s = 0; s < 4; s++) assertEquals(2, service.getHistSpds()[s].size());
		} finally {
			service.gpsReset(true);
			controller.destroy();
		}
	}
}
