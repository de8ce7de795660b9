/*
 * Tests the speed alerts end to end. Each test writes its settings into the default shared
 * preferences and launches the app through Start's host steps. It then feeds one GPS fix and one
 * service tick per reading and checks two things: the colour of the current-speed text, and the
 * MediaPlayers that Robolectric created. The hooks set in host() record every player in creation
 * order, which is how maxSound and minSound find the alert sounds. After each test, the activity
 * it launched is quit.
 */
package jp.welvitor.android.gpsspeedgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Speed alerts driven by the service's tick. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * The current-speed colour expected while the max alert applies. BLUE below is the colour
	 * expected while the min alert applies, and it is also the one expected when both apply.
	 */
	private static final int RED = Color.argb(255, 255, 187, 187);
	private static final int BLUE = Color.argb(255, 187, 221, 255);
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<GpsSpeedGraph> controller;

	/**
	 * Every data source gets a 500 ms duration and no preparation delay, so the service's players
	 * can prepare and play under the shadow.
	 */
	@Before
	public void host() {
		// the host's part: Robolectric's MediaPlayer plays a source once told its duration
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Collects each created player in order; maxSound and minSound rely on this order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void quit() {
		Start.quit(controller);
	}

	/**
	 * Takes key/value pairs. A value of "true" is stored as a boolean and anything else as a
	 * string, so thresholds such as "50" and unparsable ones such as "slow" both go in as strings.
	 * The pairs are committed before launch so the app reads them at start.
	 */
	private void launch(String... settings) throws Exception {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1].equals("true")) editor.putBoolean(settings[i], true);
			else editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
		controller = Start.launch();
	}

	/**
	 * One reading at a fixed place. The tick lets the service's timer apply the alert before the
	 * colour is read; for example, 20 m/s gives 72 km/h.
	 */
	private int speedAt(float mps) throws Exception {
		Start.fix(35.0, 139.0, 100, mps, 0f, 5f);
		Start.tick();
		return ((TextView) controller.get().findViewById(R.id.NowSpeed)).getCurrentTextColor();
	}

	/** The service loads the max alert's sound first, then the min alert's. */
	private MediaPlayer maxSound() {
		// Each load of the sounds adds a max player and then a min player, so the newest pair sits
		// at the end of the list even after a reload.
		return players.get(players.size() - 2);
	}

	private MediaPlayer minSound() {
		return players.get(players.size() - 1);
	}

	@Test
	public void maxAlertLoopsTheBundledSoundAboveTheThreshold() throws Exception {
		// 20 m/s is 72 km/h, above 50, so the colour is red and the sound loops; 10 m/s is 36
		// km/h, below 50, so the colour is white and the sound stops.
		launch("EnableMaxAlert", "true", "AlertMaxSpeed", "50");
		assertEquals(RED, speedAt(20f));
		assertTrue(maxSound().isPlaying());
		assertTrue(maxSound().isLooping());
		assertEquals(Color.WHITE, speedAt(10f));
		assertFalse(maxSound().isPlaying());
	}

	@Test
	public void minAlertLoopsBelowTheThresholdAndIsQuietAtAStop() throws Exception {
		// 5 m/s is 18 km/h, below 30. A speed of 0 stays quiet while MinAlertStoppingNoAlert is
		// unset; writing it false makes a stop sound the alert too.
		launch("EnableMinAlert", "true", "AlertMinSpeed", "30");
		assertEquals(BLUE, speedAt(5f));
		assertTrue(minSound().isPlaying());
		speedAt(0f);
		assertFalse(minSound().isPlaying());
		prefs.edit().putBoolean("MinAlertStoppingNoAlert", false).commit();
		speedAt(0f);
		assertTrue(minSound().isPlaying());
	}

	@Test
	public void aChosenSoundIsLoadedWhenTheSettingChanges() throws Exception {
		launch("EnableMaxAlert", "true", "AlertMaxSpeed", "50");
		// Changing MaxAlertSound makes the next tick create two new players. The second reading
		// comes before the playing check and the data-source check on the newest max player.
		int loaded = players.size();
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		prefs.edit().putString("MaxAlertSound", chosen.toString()).commit();
		speedAt(20f);
		assertEquals(loaded + 2, players.size());
		speedAt(20f);
		assertTrue(maxSound().isPlaying());
		assertEquals(DataSource.toDataSource(app, chosen), shadowOf(maxSound()).getDataSource());
	}

	@Test
	public void thresholdsAreInTheChosenUnitAndAnUnparsableOneNeverFires() throws Exception {
		// The min threshold "slow" cannot be parsed, and the check at speed 0 at the end shows it
		// never sounds.
		launch("EnableMaxAlert", "true", "AlertMaxSpeed", "40", "UnitSpd", "mph",
				"EnableMinAlert", "true", "AlertMinSpeed", "slow");
		// 54 km/h is 33.6 mph
		assertEquals(Color.WHITE, speedAt(15f));
		assertFalse(maxSound().isPlaying());
		// 20 m/s is 72 km/h, which is 44.7 mph and above 40; the threshold is then made
		// unparsable, which silences the max alert.
		assertEquals(RED, speedAt(20f));
		assertTrue(maxSound().isPlaying());
		prefs.edit().putString("AlertMaxSpeed", "fast").commit();
		assertEquals(Color.WHITE, speedAt(20f));
		assertFalse(maxSound().isPlaying());
		speedAt(0f);
		assertFalse(minSound().isPlaying());
	}

	@Test
	public void blueWinsWhenBothAlertsApply() throws Exception {
		// 10 m/s is 36 km/h, which is above the max of 10 and below the min of 100, so both alerts
		// apply.
		launch("EnableMaxAlert", "true", "AlertMaxSpeed", "10", "EnableMinAlert", "true", "AlertMinSpeed", "100");
		assertEquals(BLUE, speedAt(10f));
	}
}
