package jp.welvitor.android.gpsspeedgraph.adjust;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoidAltAdjustTest {
	private final GeoidAltAdjust geoid = new GeoidAltAdjust(RuntimeEnvironment.getApplication());

	@Test
	public void readsAgainWhereThePointLeavesTheBufferAndTakesWestLongitudes() {
		assertEquals(17.16f, geoid.getGeoid(0f, 0f), 0.001f);
		// New York: the buffered rows are far away and 74W is 286E in the grid
		assertEquals(-32.68f, geoid.getGeoid(40.75f, -74f), 0.001f);
		assertEquals(17.16f, geoid.getGeoid(0f, 360f), 0.001f);
		assertEquals(40f + 32.68f, geoid.calcAltitude(40.75f, -74f, 40f), 0.001f);
	}

	@Test
	public void readsRowsThatRunOnIntoTheSecondFile() {
		// 1.1S lies in rows whose buffer starts in WW15MGH_1.DAC and ends in WW15MGH_2.DAC
		assertEquals(-11.87f, geoid.getGeoid(-1.1f, 100f), 0.001f);
		assertEquals(-19.49f, new GeoidAltAdjust(RuntimeEnvironment.getApplication()).getGeoid(-1.1f, -110f), 0.001f);
	}
}
