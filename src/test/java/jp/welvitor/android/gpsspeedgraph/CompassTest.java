package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The compass of the main screen, drawn for real into the surface that the host gives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassTest {
	private ActivityController<GpsSpeedGraph> controller;
	private Bitmap surface;
	private volatile int frames;

	@After
	public void quit() {
		if (controller != null) Start.quit(controller);
	}

	/** Robolectric's SurfaceView has no surface, so the host hands the compass one over a bitmap. */
	private Compass compassOnSurface() throws Exception {
		Compass compass = (Compass) ((ViewGroup) controller.get().findViewById(R.id.CompassLL)).getChildAt(0);
		surface = Bitmap.createBitmap(compass.getHeight(), compass.getHeight(), Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = new SurfaceHolder() {
			public Canvas lockCanvas() { frames++; return new Canvas(surface); }
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas canvas) {}
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			public Rect getSurfaceFrame() { return null; }
			public Surface getSurface() { return null; }
		};
		Field field = Compass.class.getDeclaredField("mHolder");
		field.setAccessible(true);
		field.set(compass, holder);
		compass.surfaceCreated(holder);
		return compass;
	}

	/** The hand a quarter of the way in from the given side shows: 0 top, 1 right, 2 bottom, 3 left. */
	private String side(int side) {
		int w = surface.getWidth(), in = w / 4, mid = w / 2;
		int[][] at = {{mid, in}, {w - in, mid}, {mid, w - in}, {in, mid}};
		int pixel = surface.getPixel(at[side][0], at[side][1]);
		if (Color.alpha(pixel) < 200) return "none";
		return Color.green(pixel) < 50 && Color.red(pixel) > 200 ? "red" : Color.green(pixel) > 200 ? "white" : "?";
	}

	@Test
	public void redEndPointsNorthFromTheGpsBearing() throws Exception {
		controller = Start.launch();
		Compass compass = compassOnSurface();
		// heading east: north lies to the left
		Start.fix(35.0, 139.0, 100, 10f, 90f, 5f);
		Start.tick();
		compass.drawSv();
		assertEquals("red", side(3));
		assertEquals("white", side(1));
		assertEquals("none", side(0));
		// once the screen is gone, its compass draws no more
		Start.quit(controller);
		controller = null;
		int drawn = frames;
		compass.draw();
		Thread.sleep(300);
		assertEquals(drawn, frames);
	}

	@Test
	public void withCompassSensorTheOrientationSensorTurnsIt() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("EnableCompassSensor", true).commit();
		controller = Start.launch();
		Compass compass = compassOnSurface();
		// heading south by the sensor, east by GPS: north lies below
		for (int i = 1; i <= 30; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] {180f, 0f, 0f}).setTimestamp(i * 100000000L).build());
		}
		Start.fix(35.0, 139.0, 100, 10f, 90f, 5f);
		Start.tick();
		assertEquals(180f, controller.get().getGpss().getBearing(), 0.5f);
		compass.drawSv();
		assertEquals("red", side(2));
		assertEquals("white", side(0));
		// the host takes the surface away and Quit stops the service: nothing listens to the sensor
		compass.surfaceDestroyed(null);
		Start.quit(controller);
		controller = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
