/*
 * Drives the running app through the Start helpers and checks the GPX, KML and CSV track logs it
 * writes under GpsSpeedGraph on external storage. Each test turns a log on through its preference,
 * launches, feeds fixes with a tick after each, then ends the log by reset, quit or switching the
 * preference off, and parses the file it finds there. Logs are found by listing the format's
 * folder, and the first by sorted name is the one checked. A test that quits the activity itself
 * clears the controller so the after hook does not quit it twice.
 */
package jp.welvitor.android.gpsspeedgraph.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.welvitor.android.gpsspeedgraph.GpsSpeedGraph;
import jp.welvitor.android.gpsspeedgraph.R;
import jp.welvitor.android.gpsspeedgraph.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Track logging of the running app. The tests begin behind the purchase gate by setting the log switches. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	/**
	 * Timestamp to the second with a numeric UTC offset such as +09:00, the form the GPX time and
	 * KML when elements must take.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d";
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<GpsSpeedGraph> controller;

	@After
	public void quit() {
		// Null when a test has already quit the activity itself.
		if (controller != null) Start.quit(controller);
	}

	private static File[] logs(String format) {
		// listFiles gives null when the folder is missing or is a plain file; returning an empty
		// array lets callers take the length without a null check.
		File[] files = new File(Environment.getExternalStorageDirectory(), "GpsSpeedGraph/" + format).listFiles();
		return files == null ? new File[0] : files;
	}

	/** Launches with one log on and gives two fixes, a tick each; the log's icon shows. */
	private void record(String format) throws Exception {
		// Builds the switch key from the format name, so "GPX" gives LogGpxEnable; commit writes
		// it before the launch reads it.
		prefs.edit().putBoolean("Log" + format.charAt(0) + format.substring(1).toLowerCase() + "Enable", true).commit();
		controller = Start.launch();
		Start.fix(35.0, 139.0, 100, 10f, 45f, 5f);
		Start.tick();
		// 0.001 degree north of the first fix, about 111 m, with the speed 12, bearing 50 and
		// accuracy 4 that the format tests read back.
		Start.fix(35.001, 139.0, 101, 12f, 50f, 4f);
		Start.tick();
		ViewGroup icons = controller.get().findViewById(R.id.InfoIconLL);
		int shown = 0;
		// Only the last three children of the icon row are counted; a hidden icon has width zero,
		// so a width above zero counts as shown.
		for (int i = icons.getChildCount() - 3; i < icons.getChildCount(); i++) {
			if (icons.getChildAt(i).getLayoutParams().width > 0) shown++;
		}
		assertEquals(1, shown);
	}

	/** The first log of the format, which a restart leaves first by its name. */
	private static File first(String format) {
		File[] files = logs(format);
		Arrays.sort(files);
		// The name must be four digits, five two-digit groups and three digits joined by
		// underscores, then the lowercase format as the extension.
		assertTrue(files[0].getName().matches("\\d{4}(_\\d\\d){5}_\\d{3}\\." + format.toLowerCase()));
		return files[0];
	}

	private static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	@Test
	public void gpxTrackPointsAreClosedWellFormedOnReset() throws Exception {
		record("GPX");
		// Reset closes the running log and opens another, so two GPX files exist and the first
		// must already parse as complete XML.
		Start.pick(controller.get(), R.string.LMenuReset);
		assertEquals(2, logs("GPX").length);
		Document gpx = parse(first("GPX"));
		assertEquals(2, gpx.getElementsByTagName("trkpt").getLength());
		Element point = (Element) gpx.getElementsByTagName("trkpt").item(1);
		assertEquals("35.001", point.getAttribute("lat"));
		assertEquals("139.0", point.getAttribute("lon"));
		// The expected elevation is the fix's 101 less 39.76, so the log holds an adjusted
		// altitude, not the raw one.
		assertEquals(101 - 39.76, Double.parseDouble(point.getElementsByTagName("ele").item(0).getTextContent()), 0.01);
		assertEquals("50.0", point.getElementsByTagName("course").item(0).getTextContent());
		assertEquals("12.0", point.getElementsByTagName("speed").item(0).getTextContent());
		assertTrue(point.getElementsByTagName("time").item(0).getTextContent().matches(TIME));
	}

	@Test
	public void kmlPlacemarksHoldTimeAndLonLatAlt() throws Exception {
		record("KML");
		Start.quit(controller);
		// Cleared so the after hook does not quit a second time.
		controller = null;
		Document kml = parse(first("KML"));
		assertEquals(2, kml.getElementsByTagName("Placemark").getLength());
		assertTrue(kml.getElementsByTagName("when").item(0).getTextContent().matches(TIME));
		// KML writes a coordinate as longitude, latitude, altitude, the reverse of the order the
		// fix is given in.
		String[] lonLatAlt = kml.getElementsByTagName("coordinates").item(0).getTextContent().split(",");
		assertEquals("139.0", lonLatAlt[0]);
		assertEquals("35.0", lonLatAlt[1]);
		assertEquals(100 - 39.37, Double.parseDouble(lonLatAlt[2]), 0.01);
	}

	@Test
	public void csvHasTheHeaderAndTheColumnsInItsOrder() throws Exception {
		record("CSV");
		Start.quit(controller);
		controller = null;
		List<String> rows = Files.readAllLines(first("CSV").toPath());
		// A header row plus one row per fix.
		assertEquals(3, rows.size());
		assertEquals("DateTime,Latitude,Longitude,Altitude(meter),Bearing(deg),Error(meter),Speed(km/h),"
				+ "MaxSpeed(km/h),MoveAverageSpeed(km/h),AverageSpeed(km/h),TotalTime(sec),MoveTime(sec),"
				+ "StopTime(sec),TotalDistance(km)", rows.get(0));
		String[] row = rows.get(2).split(",");
		assertEquals(14, row.length);
		assertTrue(row[0].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("35.001", row[1]);
		assertEquals("139.0", row[2]);
		assertEquals("50.0", row[4]);
		assertEquals("4.0", row[5]);
		// 12 m/s times 3.6 is 43.2 km/h, which is also the maximum so far; 39.6 is the mean of 36
		// and 43.2 km/h; 0.111 km is the 0.001 degree step in latitude.
		assertEquals(43.2, Double.parseDouble(row[6]), 0.001);
		assertEquals(43.2, Double.parseDouble(row[7]), 0.001);
		assertEquals(39.6, Double.parseDouble(row[8]), 0.001);
		assertEquals(0.111, Double.parseDouble(row[13]), 0.001);
	}

	@Test
	public void aPausedAppWritesNoPointsAndKeepsNoEmptyLog() throws Exception {
		prefs.edit().putBoolean("LogGpxEnable", true).putBoolean("LogKmlEnable", true).putBoolean("LogCsvEnable", true).commit();
		controller = Start.launch();
		// Paused before any fix, so the fix and tick that follow write no point.
		Start.pick(controller.get(), R.string.LMenuPause);
		Start.fix(35.0, 139.0, 100, 10f, 45f, 5f);
		Start.tick();
		// A GPX file is still open while the app runs; quitting then removes every log of all
		// three formats because none received a point.
		assertEquals(1, logs("GPX").length);
		Start.quit(controller);
		controller = null;
		assertEquals(0, logs("GPX").length + logs("KML").length + logs("CSV").length);
	}

	@Test
	public void aLogSwitchedOffMidwayIsClosed() throws Exception {
		record("GPX");
		// Switched off after two points, so the third fix must not be written.
		prefs.edit().putBoolean("LogGpxEnable", false).commit();
		Start.fix(35.002, 139.0, 102, 12f, 50f, 4f);
		Start.tick();
		assertEquals(1, logs("GPX").length);
		// Still parsing with two points shows the log was closed when its switch went off.
		assertEquals(2, parse(first("GPX")).getElementsByTagName("trkpt").getLength());
	}

	@Test
	public void aFailingWriterIsSwitchedOffWithAToast() throws Exception {
		File app = new File(Environment.getExternalStorageDirectory(), "GpsSpeedGraph");
		app.mkdirs();
		// a file where the KML folder should be
		new File(app, "KML").createNewFile();
		prefs.edit().putBoolean("LogKmlEnable", true).commit();
		controller = Start.launch();
		// The failure turns the switch off, and the toast is the format name followed by the
		// aborted message.
		assertFalse(prefs.getBoolean("LogKmlEnable", true));
		assertEquals("KML" + RuntimeEnvironment.getApplication().getString(R.string.LGpsLoggerAborted),
				ShadowToast.getTextOfLatestToast());
	}
}
