/*
 * Drives the main screen and its service from the app's start. Preferences written before launch()
 * are read when the app starts. Each test then feeds fixes and ticks, and reads back the shown
 * texts and colours, the window's keep-screen-on flag, toasts, the graph's recorded drawing, the
 * options menu, dialogs and the foreground notification. The helpers take their view from the
 * screen field, so they are used only after launch() has set it.
 */
package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its service, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<GpsSpeedGraph> controller;
	private GpsSpeedGraph screen;

	private GpsSpeedService launch() throws Exception {
		controller = Start.launch();
		screen = controller.get();
		return screen.getGpss();
	}

	@After
	public void quit() {
		if (controller != null) Start.quit(controller);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int color(int id) {
		return ((TextView) screen.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Read from the window's shadow, since the flag is set on the activity's window.
	 */
	private boolean screenKeptOn() {
		return shadowOf(screen.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void launchShowsGraphCompassAndIconsKeepsTheScreenOnAndWaitsForAFix() throws Exception {
		launch();
		assertTrue(screenKeptOn());
		assertTrue(((ViewGroup) screen.findViewById(R.id.LinearLayout03)).getChildAt(0) instanceof Graph);
		assertTrue(((ViewGroup) screen.findViewById(R.id.CompassLL)).getChildAt(0) instanceof Compass);
		// One tick fills the screen before any fix: the last three icons in InfoIconLL get zero
		// width, and each figure shows its placeholder.
		Start.tick();
		ViewGroup icons = screen.findViewById(R.id.InfoIconLL);
		for (int i = icons.getChildCount() - 3; i < icons.getChildCount(); i++) {
			assertEquals(0, icons.getChildAt(i).getLayoutParams().width);
		}
		assertEquals("Accuracy:---m", text(R.id.SatelliteLevel));
		assertEquals("----", text(R.id.Altitude));
		assertEquals(Color.GRAY, color(R.id.NowSpeed));
		assertEquals(" 00:00:00", text(R.id.TotalTime));
	}

	@Test
	public void launchWithDisplayOnOffAndGpsOffLeavesTheScreenAndSaysGpsIsOff() throws Exception {
		prefs.edit().putBoolean("DisplayOn", false).commit();
		// The GPS provider is disabled before launch, so the start-up check finds it off and shows
		// the toast.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		assertFalse(screenKeptOn());
		assertEquals(app.getString(R.string.LGpsDisabledMsg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fixesShowInTheChosenUnits() throws Exception {
		prefs.edit().putString("UnitSpd", "mph").putString("UnitDist", "mile")
				.putString("UnitAltitude", "feet").putBoolean("GeoidEnable", false).commit();
		launch();
		// 10 m/s is 22.4 mph and 20 m/s is 44.7 mph, so the average is 33.6 mph. The two fixes are
		// 0.01 degrees apart, about 1.11 km or 0.69 mile, shown as 0.7. With the geoid off, 100 m
		// is 328 ft, and an accuracy of 12.4 m is shown as 12.
		Start.fix(35.0, 139.0, 100, 10f, 0f, 12.4f);
		Start.fix(35.01, 139.0, 100, 20f, 0f, 12.4f);
		Start.tick();
		assertEquals("  44.7", text(R.id.NowSpeed));
		assertEquals("  44.7", text(R.id.MaxSpeed));
		assertEquals("  33.6", text(R.id.MAvgSpeed));
		assertEquals("  33.6", text(R.id.AvgSpeed));
		assertEquals("mph", text(R.id.UAvgSpd));
		assertEquals("   0.7", text(R.id.TotalDist));
		assertEquals("mile", text(R.id.UTotalDist));
		assertEquals(" 328", text(R.id.Altitude));
		assertEquals("ft", text(R.id.UAltitude));
		assertEquals("Accuracy: 12m", text(R.id.SatelliteLevel));
		assertEquals(Color.WHITE, color(R.id.NowSpeed));
	}

	@Test
	public void displayLimitCapsMaxAndAveragesButNotTheCurrentSpeed() throws Exception {
		// The limit of 20 km/h caps max and averages while the current speed still shows 36.0.
		prefs.edit().putBoolean("EnableDispMaxSpdLimit", true).putString("LimitDispMaxSpd", "20").commit();
		launch();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		assertEquals("  36.0", text(R.id.NowSpeed));
		assertEquals("  20.0", text(R.id.MaxSpeed));
		assertEquals("  20.0", text(R.id.MAvgSpeed));
		assertEquals("  20.0", text(R.id.AvgSpeed));
	}

	@Test
	public void theFixGoesStaleAndGreyTwoTicksAfterTheLast() throws Exception {
		prefs.edit().putBoolean("GeoidEnable", false).commit();
		launch();
		Start.tick();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		// On the tick right after the fix, the figures are fresh and white. On the next tick, the
		// accuracy falls back to its placeholder, and the altitude keeps its last value but turns
		// grey.
		Start.tick();
		assertEquals("Accuracy:  5m", text(R.id.SatelliteLevel));
		assertEquals(Color.WHITE, color(R.id.Altitude));
		Start.tick();
		assertEquals("Accuracy:---m", text(R.id.SatelliteLevel));
		assertEquals(" 100", text(R.id.Altitude));
		assertEquals(Color.GRAY, color(R.id.Altitude));
		assertEquals(Color.GRAY, color(R.id.NowSpeed));
	}

	@Test
	public void altitudeIsAboveTheGeoidWithGeoidEnable() throws Exception {
		launch();
		// At this place, the geoid adjustment lifts 10 m to 43 m. Turning GeoidEnable off takes
		// effect on the next tick without a new fix.
		Start.fix(40.75, -74.0, 10, 0f, 0f, 5f);
		Start.tick();
		assertEquals("  43", text(R.id.Altitude));
		prefs.edit().putBoolean("GeoidEnable", false).commit();
		Start.tick();
		assertEquals("  10", text(R.id.Altitude));
	}

	/**
	 * Draws the graph into a bitmap-backed canvas the size of the view. The returned shadow
	 * records the texts, lines and paths drawn there.
	 */
	private ShadowCanvas drawGraph() {
		Graph graph = (Graph) ((ViewGroup) screen.findViewById(R.id.LinearLayout03)).getChildAt(0);
		graph.draw();
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		return shadowOf(canvas);
	}

	private static List<String> labels(ShadowCanvas canvas) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) labels.add(canvas.getDrawnTextEvent(i).text.trim());
		return labels;
	}

	/**
	 * Picks the drawn lines by their paint colour, which is how the series, the grid and the
	 * minute lines are told apart.
	 */
	private static List<ShadowCanvas.LinePaintHistoryEvent> lines(ShadowCanvas canvas, int color) {
		List<ShadowCanvas.LinePaintHistoryEvent> lines = new ArrayList<ShadowCanvas.LinePaintHistoryEvent>();
		for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
			if (canvas.getDrawnLine(i).paint.getColor() == color) lines.add(canvas.getDrawnLine(i));
		}
		return lines;
	}

	@Test
	public void graphDrawsTheFourHistoriesOverGridScaleAndMinuteLines() throws Exception {
		GpsSpeedService service = launch();
		// 20 m/s is 72 km/h, and the scale's top is 82 km/h. Labels go up in steps of 20, so 80 is
		// the last one below that top.
		Start.fix(35.0, 139.0, 100, 20f, 0f, 5f);
		for (int i = 0; i < 3; i++) Start.tick();
		ShadowCanvas canvas = drawGraph();
		// the scale reaches 10 above the 72 km/h max speed
		assertEquals(List.of("0", "20", "40", "60", "80"), labels(canvas));
		int segments = service.getHistSpds()[0].size() - 1;
		// Each of the four series, yellow, red, blue and green, is drawn as one segment fewer than
		// it has samples; the path count equals that number too.
		for (int color : new int[] {Color.YELLOW, Color.RED, Color.BLUE, Color.GREEN}) {
			assertEquals(segments, lines(canvas, color).size());
		}
		assertEquals(segments, canvas.getPathPaintHistoryCount());
		// the newest max speed, 72 of 82 km/h, right at the edge of the 320x156 graph
		assertEquals(320f, lines(canvas, Color.RED).get(0).startX, 0f);
		// 156 × (1 − 72/82) is about 19.02 px from the top.
		assertEquals(156f * (1 - 72f / 82f), lines(canvas, Color.RED).get(0).startY, 0.01f);
		int white = lines(canvas, Color.WHITE).size();
		// with 62 samples counted, a minute line falls on the sample two from the right
		service.setHistCount(62);
		assertEquals(white + 1, lines(drawGraph(), Color.WHITE).size());
	}

	@Test
	public void batteryLineShowsStateAndPercent() throws Exception {
		launch();
		// The percent is level/scale with the fraction dropped: 3/7 gives 42, 1/2 gives 50, and
		// 100/100 gives 100. Each status maps to its own bracketed word.
		String[] shown = {"[Charging] 42%", "[Charged]100%", "[Battery] 50%"};
		int[][] states = {{BatteryManager.BATTERY_STATUS_CHARGING, 3, 7},
				{BatteryManager.BATTERY_STATUS_FULL, 100, 100}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 1, 2}};
		for (int i = 0; i < states.length; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", states[i][0])
					.putExtra("level", states[i][1]).putExtra("scale", states[i][2]));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown[i], text(R.id.BattLevel));
		}
	}

	/**
	 * The menu is prepared before item 0 is read, because its title switches between Pause and
	 * Continue.
	 */
	private String firstMenuTitle() {
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu.getItem(0).getTitle().toString();
	}

	@Test
	public void pauseStopsMeasuringAndTheMenuOffersContinue() throws Exception {
		GpsSpeedService service = launch();
		assertEquals("Pause", firstMenuTitle());
		Start.pick(screen, R.string.LMenuPause);
		assertFalse(service.isMeasure());
		assertEquals("Continue", firstMenuTitle());
		// While paused, a fix does not raise the max and a tick adds no history sample.
		int samples = service.getHistSpds()[0].size();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		assertEquals(0f, service.getMaxSpd(), 0f);
		assertEquals(samples, service.getHistSpds()[0].size());
		Start.pick(screen, R.string.LMenuContinue);
		assertTrue(service.isMeasure());
		assertEquals("Pause", firstMenuTitle());
	}

	@Test
	public void resetClearsFiguresAndGraphAfterYesWhenConfirmResetAsks() throws Exception {
		GpsSpeedService service = launch();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		// Without ConfirmReset, Reset clears the figures at once. With it, No keeps the 36 km/h
		// max and Yes clears counts and histories.
		Start.pick(screen, R.string.LMenuReset);
		assertEquals(0f, service.getMaxSpd(), 0f);
		assertEquals(0, service.getHistSpds()[1].size());

		prefs.edit().putBoolean("ConfirmReset", true).commit();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		Start.pick(screen, R.string.LMenuReset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(36f, service.getMaxSpd(), 0.01f);
		Start.pick(screen, R.string.LMenuReset);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, service.getMaxSpd(), 0f);
		assertEquals(0, service.getCount());
		assertEquals(0, service.getHistSpds()[0].size());
	}

	@Test
	public void quitStopsTheServiceClearsScreenOnAndCharCustomAndFinishes() throws Exception {
		// Quit writes EnableCharCustom back to false, stops the service from its own side, and
		// clears the keep-screen-on flag.
		prefs.edit().putBoolean("EnableCharCustom", true).commit();
		GpsSpeedService service = launch();
		Start.pick(screen, R.string.LMenuQuit);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(screenKeptOn());
		assertFalse(prefs.getBoolean("EnableCharCustom", true));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backSaysTheAppKeepsMeasuringOrQuitsWithoutTheService() throws Exception {
		launch();
		// While the service is enabled, Back only shows a toast; with EnableService false, it
		// finishes the activity.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.app_name) + app.getString(R.string.LConfirmBackButtonMsg),
				ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		prefs.edit().putBoolean("EnableService", false).commit();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void notificationShowsSpeedUnitAndTotalTimeWhileShowNotification() throws Exception {
		GpsSpeedService service = launch();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		// The time part only allows 0 to 9 seconds, which fits the first tick after launch.
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("36\\.0km/h 00:00:0\\d"));
		prefs.edit().putBoolean("ShowNotification", false).commit();
		// Once ShowNotification is false, the next tick takes the service out of the foreground.
		Start.tick();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void charCustomPaintsRedAndTriplesTheSpeedsOnScreenAndGraph() throws Exception {
		// The speeds are tripled: 36 km/h is shown as 108.0. The graph's top becomes 118, so its
		// labels run to 100.
		prefs.edit().putBoolean("EnableCharCustom", true).commit();
		launch();
		Start.fix(35.0, 139.0, 100, 10f, 0f, 5f);
		Start.tick();
		assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.MasterLayout).getBackground()).getColor());
		assertEquals(" 108.0", text(R.id.NowSpeed));
		assertEquals(" 108.0", text(R.id.MaxSpeed));
		assertEquals(List.of("0", "20", "40", "60", "80", "100"), labels(drawGraph()));
	}
}
