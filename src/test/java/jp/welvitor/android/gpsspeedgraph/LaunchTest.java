package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchedAppShowsTheSpeedOfAFixAfterATick() throws Exception {
		ActivityController<GpsSpeedGraph> app = Start.launch();
		try {
			assertNotNull(app.get().getGpss());
			Start.fix(35.0, 139.0, 50, 10f, 0f, 5f);
			Start.tick();
			assertEquals("  36.0", ((TextView) app.get().findViewById(R.id.NowSpeed)).getText().toString());
			assertEquals("km/h", ((TextView) app.get().findViewById(R.id.USpd)).getText().toString());
		} finally {
			Start.quit(app);
		}
	}

	@Test
	public void everyResourceHasTheNumberThatRJavaGivesIt() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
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
