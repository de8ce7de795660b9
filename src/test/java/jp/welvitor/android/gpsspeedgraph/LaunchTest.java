/*
 * Smoke tests of the launched app: the speed of a fix after a tick, whether the figure texts fit
 * on one line within the window under native text measures, and whether every constant in R maps
 * to the same resource number.
 */
package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchedAppShowsTheSpeedOfAFixAfterATick() throws Exception {
		ActivityController<GpsSpeedGraph> app = Start.launch();
		try {
			assertNotNull(app.get().getGpss());
			Start.fix(35.0, 139.0, 50, 10f, 0f, 5f);
			Start.tick();
			// 10 m/s times 3.6 gives 36.0, padded to six characters.
			assertEquals("  36.0", ((TextView) app.get().findViewById(R.id.NowSpeed)).getText().toString());
			assertEquals("km/h", ((TextView) app.get().findViewById(R.id.USpd)).getText().toString());
		} finally {
			Start.quit(app);
		}
	}

	/** Laid out with real text measures on Robolectric's default screen (320x470 dp, mdpi). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyFigureShowsOnOneLineWithItsUnitAndTheDistanceRowInsideTheWindow() throws Exception {
		ActivityController<GpsSpeedGraph> app = Start.launch();
		try {
			// Two fixes give every figure a value; the second fix, 0.001 degrees further north,
			// gives a distance of about 111 m.
			Start.fix(35.0, 139.0, 50, 3f, 0f, 5f);
			Start.tick();
			Start.fix(35.001, 139.0, 50, 30f, 0f, 5f);
			Start.tick();
			for (int id : new int[] {R.id.NowSpeed, R.id.USpd, R.id.MaxSpeed, R.id.UMaxSpd, R.id.MAvgSpeed,
					R.id.UMAvgSpd, R.id.AvgSpeed, R.id.UAvgSpd, R.id.Altitude, R.id.UAltitude, R.id.TotalDist,
					R.id.UTotalDist}) {
				TextView figure = app.get().findViewById(id);
				assertTrue(figure.getText() + " shows", figure.getWidth() > 0);
				assertEquals(figure.getText() + " on one line", 1, figure.getLineCount());
			}
			// The distance row's bottom edge must not pass the bottom of the decor view.
			View distance = app.get().findViewById(R.id.LinearLayout05);
			int[] at = new int[2];
			distance.getLocationInWindow(at);
			assertTrue(at[1] + distance.getHeight() <= app.get().getWindow().getDecorView().getHeight());
		} finally {
			Start.quit(app);
		}
	}

	@Test
	public void everyResourceHasTheNumberThatRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		// Every field of every nested R class must resolve by name and type to its own value. The
		// total of 180 pins how many resources R holds, so adding or removing one means changing
		// that number.
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null),
						res.getIdentifier(f.getName(), type.getSimpleName(), "jp.welvitor.android.gpsspeedgraph"));
				count++;
			}
		}
		assertEquals(180, count);
	}
}
