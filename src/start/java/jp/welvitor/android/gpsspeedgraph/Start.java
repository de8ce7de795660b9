package jp.welvitor.android.gpsspeedgraph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app under Robolectric, the Android host here, on a route file. Robolectric
 * plays the device: it launches GpsSpeedGraph as Android does, and its LocationManager's GPS
 * provider takes each fix of the route (latitude,longitude,altitude m,speed m/s,bearing deg,
 * accuracy m). After each fix the service's own one-second timer ticks and the main screen's text
 * is printed. At the end Quit is picked from the options menu. The tests use the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		PrintStream out = System.out;
		// Robolectric reports every broadcast on standard error; the screen goes to standard output.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));

		ActivityController<GpsSpeedGraph> controller = launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("route", "src/start/route.csv")))) {
			String[] f = line.split(",");
			if (f.length < 6) continue;
			fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
					Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]));
			tick();
			out.println("--- fix " + line);
			print(controller.get().findViewById(R.id.MasterLayout), out);
		}
		quit(controller);
		out.println("--- quit: finishing=" + controller.get().isFinishing());
	}

	/** Grants what the manifest asks for and launches GpsSpeedGraph, whose own code starts and binds the service. */
	public static ActivityController<GpsSpeedGraph> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
				app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ActivityController<GpsSpeedGraph> controller = Robolectric.buildActivity(GpsSpeedGraph.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Gives one fix to the LocationManager's GPS provider. */
	public static void fix(double lat, double lon, double alt, float speed, float bearing, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(alt);
		fix.setSpeed(speed);
		fix.setBearing(bearing);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the service's own one-second timer to post its tick, then runs the main thread. */
	public static void tick() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 300 && main.isIdle(); i++) Thread.sleep(10);
		// lets the timer finish its run before the main thread takes its broadcasts
		Thread.sleep(50);
		main.idle();
	}

	/** Picks the options-menu item that bears this title. */
	public static void pick(Activity activity, int titleId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks Quit unless the app already finishes, then ends the activity as Android does. */
	public static void quit(ActivityController<GpsSpeedGraph> controller) {
		if (!controller.get().isFinishing()) pick(controller.get(), R.string.LMenuQuit);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the text views of each layout on one line, in screen order. */
	private static void print(View view, PrintStream out) {
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				row.append(((TextView) group.getChildAt(i)).getText()).append(' ');
			}
		}
		if (row.toString().trim().length() > 0) out.println(row.toString().trim());
		for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
	}
}
