/*
 * Checks the UnitUtil conversions from metric values to the units stored in preferences, and the
 * unit labels shown with them. Each test writes a unit key and then converts a fixed metric
 * amount: 100 km/h for speed, 10 or 1 km for distance and 100 m for altitude. An unknown speed
 * unit falls back to km/h with no conversion, and times are formatted from milliseconds.
 */
package jp.welvitor.android.gpsspeedgraph.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitUtilTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

	private void speedUnit(String unit, float kph100, String shown) {
		sp.edit().putString("UnitSpd", unit).commit();
		// 100 km/h is converted and checked against the expected value within 0.01.
		assertEquals(kph100, UnitUtil.toPrefSpeedUnit(ctx, sp, 100f), 0.01f);
		assertEquals(shown, UnitUtil.getPrefSpeedUnitStr(ctx, sp));
	}

	@Test
	public void speedIsShownInTheChosenUnitAndKphOtherwise() {
		// 10 m/s times 3.6 gives 36 km/h.
		assertEquals(36f, UnitUtil.mps2Kph(10f), 0.001f);
		assertEquals("km/h", UnitUtil.getPrefSpeedUnitStr(ctx, sp));
		speedUnit("mph", 62.14f, "mph");
		// 100 km/h divided by 1.852 is about 54 knots.
		speedUnit("knots", 54.0f, "knots");
		speedUnit("hyde/h", 17.81f, "hyde/h");
		// An unknown unit is neither converted nor labelled, so km/h stands.
		speedUnit("furlongs", 100f, "km/h");
	}

	@Test
	public void distanceAndAltitudeAreShownInTheChosenUnits() {
		assertEquals(10f, UnitUtil.toPrefDistUnit(ctx, sp, 10f), 0.001f);
		assertEquals("km", UnitUtil.getPrefDistUnitStr(ctx, sp));
		assertEquals(100.0, UnitUtil.toPrefAltUnit(ctx, sp, 100.0), 0.001);
		assertEquals("m", UnitUtil.getPrefAltUnitStr(ctx, sp));
		sp.edit().putString("UnitDist", "mile").putString("UnitAltitude", "feet").commit();
		// 10 km is 6.214 miles, and 100 m is 328.08 ft.
		assertEquals(6.214f, UnitUtil.toPrefDistUnit(ctx, sp, 10f), 0.001f);
		assertEquals("mile", UnitUtil.getPrefDistUnitStr(ctx, sp));
		assertEquals(328.08, UnitUtil.toPrefAltUnit(ctx, sp, 100.0), 0.01);
		assertEquals("ft", UnitUtil.getPrefAltUnitStr(ctx, sp));
		sp.edit().putString("UnitDist", "hyde").putString("UnitAltitude", "hyde").commit();
		assertEquals(641.03f, UnitUtil.toPrefDistUnit(ctx, sp, 1f), 0.01f);
		assertEquals(64.10, UnitUtil.toPrefAltUnit(ctx, sp, 100.0), 0.01);
		assertEquals("hyde", UnitUtil.getPrefDistUnitStr(ctx, sp));
	}

	@Test
	public void timeIsHoursMinutesSecondsWithoutWrapping() {
		// 59999 ms drops the part second and gives 59 s, with no rounding up.
		assertEquals("00:00:59", UnitUtil.formatTimeHHMMSS(59999));
		// 90061000 ms is 90061 s, which is 25 h, 1 min and 1 s; hours past 24 are kept, not
		// wrapped.
		assertEquals("25:01:01", UnitUtil.formatTimeHHMMSS(90061000));
	}
}
