/*
 * Opens the settings screen the way the main screen's menu does and checks what it shows, how it
 * validates typed speeds, its alert sound lists, the version info dialog and the speech command
 * hidden in that dialog. The before hook launches the main activity, picks the settings item,
 * captures the intent started for a result and builds Setting from that same intent. Tests rebuild
 * Setting from the captured intent after changing stored values, and hand a result back to the
 * main activity with it. Text entry goes through setText, and a rejection shows up as an alert
 * dialog while the stored value is put back.
 */
package jp.welvitor.android.gpsspeedgraph.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.welvitor.android.gpsspeedgraph.GpsSpeedGraph;
import jp.welvitor.android.gpsspeedgraph.R;
import jp.welvitor.android.gpsspeedgraph.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the main screen's menu opens it, with its version info dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The main activity; its own result handling is checked after Setting finishes.
	 */
	private ActivityController<GpsSpeedGraph> main;
	/**
	 * Kept so Setting can be rebuilt from the same intent and the main activity can receive a
	 * result for it.
	 */
	private Intent opened;
	private Setting setting;

	@Before
	public void openFromTheMenu() throws Exception {
		main = Start.launch();
		Start.pick(main.get(), R.string.LMenuSetting);
		// The menu must start Setting for a result; a plain start would leave nothing here and
		// fail the setup.
		opened = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		setting = Robolectric.buildActivity(Setting.class, opened).setup().get();
	}

	@After
	public void quit() {
		Start.quit(main);
	}

	private String string(int id) {
		return app.getString(id);
	}

	@Test
	public void everyPreferenceShowsWithItsTitleAndSummary() {
		// Pairs of preference key and string resource name; the summary resource is that name plus
		// "Detail".
		String[][] shown = {{"MaxSpd", "LSettingGraphMaxSpd"}, {"AutoMaxSpd", "LSettingGraphAutoMaxSpd"},
				{"EnableDispMaxSpdLimit", "LSettingGraphEnableDispMaxSpeedLimit"}, {"LimitDispMaxSpd", "LSettingGraphLimitDispMaxSpd"},
				{"UnitSpd", "LSettingViewUnitSpd"}, {"UnitDist", "LSettingViewUnitDist"}, {"UnitAltitude", "LSettingViewUnitAltitude"},
				{"EnableCompassSensor", "LSettingLocationEnableCompassSensor"}, {"EnableMaxAlert", "LSettingSpeedAlertMaxAlertEnable"},
				{"AlertMaxSpeed", "LSettingSpeedAlertMaxAlertSpeed"}, {"MaxAlertSound", "LSettingSpeedAlertMaxAlertSound"},
				{"EnableMinAlert", "LSettingSpeedAlertMinAlertEnable"}, {"AlertMinSpeed", "LSettingSpeedAlertMinAlertSpeed"},
				{"MinAlertSound", "LSettingSpeedAlertMinAlertSound"}, {"MinAlertStoppingNoAlert", "LSettingSpeedAlertMinAlertStoppingNoAlert"},
				{"DisplayOn", "LSettingAppDisplayOn"}, {"ShowNotification", "LSettingAppShowNotification"},
				{"ConfirmReset", "LSettingAppConfirmReset"}, {"GeoidEnable", "LSettingAppGeoidEnable"}};
		for (String[] pref : shown) {
			Preference p = setting.findPreference(pref[0]);
			// Looked up by name at run time, so a renamed resource gives id 0 and the lookup
			// fails.
			int title = app.getResources().getIdentifier(pref[1], "string", app.getPackageName());
			int summary = app.getResources().getIdentifier(pref[1] + "Detail", "string", app.getPackageName());
			// The key is the assertion message, so a failure names the preference at fault.
			assertEquals(pref[0], string(title), p.getTitle());
			assertEquals(pref[0], string(summary), p.getSummary());
		}
		// the edition without Plus shows the note where the log switches would stand
		assertNull(setting.findPreference("LogGpxEnable"));
		// The note has no key, so it is found by its title.
		assertNotNull(find(string(R.string.LSettingLogPayMesseage)));
		assertTrue(find(string(R.string.LVersionInfoPref)) instanceof VersionInfoPreference);
		// The speed unit values stored are exactly these three, in this order.
		assertEquals("[km/h, mph, knots]", List.of(((ListPreference) setting.findPreference("UnitSpd")).getEntryValues()).toString());
	}

	private Preference find(String title) {
		PreferenceScreen screen = setting.getPreferenceScreen();
		// Walks the screen's root adapter and returns the first item whose title equals the text,
		// or null if none does.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			Preference p = (Preference) screen.getRootAdapter().getItem(i);
			if (title.contentEquals(p.getTitle())) return p;
		}
		return null;
	}

	/** Enters text as the preference's dialog does, and says whether the error dialog came. */
	private boolean enter(String key, String text) {
		// Cleared first so a dialog from an earlier entry does not count as this one's.
		ShadowAlertDialog.reset();
		((EditTextPreference) setting.findPreference(key)).setText(text);
		// Runs work queued on the main looper so a dialog shown from it exists before the check.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog() != null;
	}

	@Test
	public void graphSpeedsAreCheckedFrom20To9999AndARejectedOneGoesBack() {
		// 19 is below the lower bound of 20, so the error shows and the default 70 stays.
		assertTrue(enter("MaxSpd", "19"));
		assertEquals(string(R.string.LErrorMaxSpeedRange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("70", prefs.getString("MaxSpd", null));
		assertFalse(enter("MaxSpd", "9999"));
		// 10000 is past the upper bound 9999, so the last accepted 9999 is kept.
		assertTrue(enter("MaxSpd", "10000"));
		assertEquals("9999", prefs.getString("MaxSpd", null));
		assertFalse(enter("LimitDispMaxSpd", "20"));
		// Text that is not a number is rejected like an out-of-range one.
		assertTrue(enter("LimitDispMaxSpd", "abc"));
		assertEquals("20", prefs.getString("LimitDispMaxSpd", null));
		// A rejected LimitDispMaxSpd leaves MaxSpd as it was.
		assertEquals("9999", prefs.getString("MaxSpd", null));
	}

	@Test
	public void alertSpeedsAreCheckedAgainstEachOther() {
		// the defaults are 100 for the max alert and 70 for the min
		assertTrue(enter("AlertMaxSpeed", "70"));
		// 70 equals the min alert speed, so the max must be strictly above the min.
		assertEquals(string(R.string.LErrorMaxAlertSpeedRange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("100", prefs.getString("AlertMaxSpeed", null));
		assertFalse(enter("AlertMaxSpeed", "71"));
		// 71 was accepted above the min of 70, but 10000 is still too high.
		assertTrue(enter("AlertMaxSpeed", "10000"));
		// With the max now 71, a min of 71 is rejected, so the min must be strictly below the max.
		assertTrue(enter("AlertMinSpeed", "71"));
		assertEquals("70", prefs.getString("AlertMinSpeed", null));
		// A min of 0 is accepted, but -1 is not.
		assertFalse(enter("AlertMinSpeed", "0"));
		assertTrue(enter("AlertMinSpeed", "-1"));
		assertFalse(enter("AlertMaxSpeed", "1"));
		// 0.5 is rejected even though it is above the min of 0, and the earlier 1 stays.
		assertTrue(enter("AlertMaxSpeed", "0.5"));
		assertEquals("1", prefs.getString("AlertMaxSpeed", null));
	}

	@Test
	public void aSavedTextThatDoesNotParseFallsBackToTheCodesValue() throws Exception {
		prefs.edit().putString("MaxSpd", "fast").putString("AlertMaxSpeed", "fast").putString("AlertMinSpeed", "slow").commit();
		setting = Robolectric.buildActivity(Setting.class, opened).setup().get();
		// A rejected entry writes the default 70 back, not the unparsable "fast" it found.
		assertTrue(enter("MaxSpd", "1"));
		assertEquals("70", prefs.getString("MaxSpd", null));
		// with no parsable min alert speed, 70 stands for it
		assertTrue(enter("AlertMaxSpeed", "70"));
		assertEquals("100", prefs.getString("AlertMaxSpeed", null));
		prefs.edit().putString("AlertMaxSpeed", "fast").commit();
		setting = Robolectric.buildActivity(Setting.class, opened).setup().get();
		// with no parsable max alert speed, 100 stands for it
		assertTrue(enter("AlertMinSpeed", "100"));
		// The rejected min is set to 70, not back to the stored "slow".
		assertEquals("70", prefs.getString("AlertMinSpeed", null));
	}

	@Test
	public void alertSoundListsHoldTheBundledDefaultThenTheNotificationRingtones() {
		// the host's media provider lists two notification sounds
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			// Answers only queries whose path has "internal" with two sounds; every other query
			// gets an empty cursor, so only internal sounds appear.
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
				MatrixCursor sounds = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
				if (uri.getPath().contains("internal")) {
					sounds.addRow(new Object[] {1, "Chime", uri.toString(), "chime"});
					sounds.addRow(new Object[] {2, "Ding", uri.toString(), "ding"});
				}
				return sounds;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		// Rebuilt so the lists are filled after the provider is registered.
		setting = Robolectric.buildActivity(Setting.class, opened).setup().get();
		String internal = "content://media/internal/audio/media";
		for (String key : new String[] {"MaxAlertSound", "MinAlertSound"}) {
			ListPreference sounds = (ListPreference) setting.findPreference(key);
			assertEquals("[Default, Chime, Ding]", List.of(sounds.getEntries()).toString());
			// Entry values are the internal audio URI plus each row's id, after the bundled raw
			// sound, which is also the value chosen by default.
			assertEquals(List.of("android.resource://jp.welvitor.android.gpsspeedgraph/raw/kingkong1",
					internal + "/1", internal + "/2"), List.of(sounds.getEntryValues()));
			assertEquals("android.resource://jp.welvitor.android.gpsspeedgraph/raw/kingkong1", sounds.getValue());
		}
	}

	@Test
	public void displayOnSwitchesAtOnceAndTheMainScreenAppliesSettingsOnReturn() {
		((CheckBoxPreference) setting.findPreference("DisplayOn")).setChecked(false);
		// The keep-screen-on flag on Setting's own window follows the box at once, both ways.
		assertFalse(shadowOf(setting.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		((CheckBoxPreference) setting.findPreference("DisplayOn")).setChecked(true);
		assertTrue(shadowOf(setting.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		((CheckBoxPreference) setting.findPreference("DisplayOn")).setChecked(false);
		prefs.edit().putBoolean("EnableCharCustom", true).commit();
		setting.finish();
		// The result is RESULT_CANCELED, yet the main screen rereads settings on return: its flag
		// follows the box left off, and its background becomes red with EnableCharCustom set.
		shadowOf(main.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertFalse(shadowOf(main.get().getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertEquals(Color.RED, ((ColorDrawable) main.get().findViewById(R.id.MasterLayout).getBackground()).getColor());
	}

	private AlertDialog openVersionInfo() {
		PreferenceScreen screen = setting.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// Clicks each version info item by its adapter position, which opens the dialog
			// returned below.
			if (screen.getRootAdapter().getItem(i) instanceof VersionInfoPreference) screen.onItemClick(null, null, i, i);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void versionInfoShowsIconTitleVersionCopyrightAddressAndShares() {
		AlertDialog dialog = openVersionInfo();
		assertEquals(string(R.string.LVersionInfo), shadowOf(dialog).getTitle());
		assertEquals(R.drawable.icon_new, shadowOf(((ImageView) dialog.findViewById(R.id.VersionInfo_AppIcon))
				.getDrawable()).getCreatedFromResId());
		int[][] texts = {{R.id.VersionInfo_Title, R.string.app_name}, {R.id.VersionInfo_Ver, R.string.LVersion},
				{R.id.VersionInfo_Copyright, R.string.LCopyright}, {R.id.VersionInfo_HpUrl, R.string.LHpUrl}};
		for (int[] text : texts) assertEquals(string(text[1]), ((TextView) dialog.findViewById(text[0])).getText().toString());
		// The negative button shares the store link as plain text.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent share = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=jp.welvitor.android.gpsspeedgraph",
				share.getStringExtra(Intent.EXTRA_TEXT));
		press(openVersionInfo(), DialogInterface.BUTTON_POSITIVE);
		// The positive button closes the dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Click handlers may queue work, so the looper is idled before checking what they did.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pairs(View icon, int n) {
		for (int i = 0; i < n; i++) {
			// One long click then one click makes a pair.
			icon.performLongClick();
			icon.performClick();
		}
	}

	@Test
	public void tenLongClickClickPairsThenOkStartSpeechRecognition() {
		AlertDialog dialog = openVersionInfo();
		View icon = dialog.findViewById(R.id.VersionInfo_AppIcon);
		// a wrong step starts the count again, so five pairs before it do not add up
		pairs(icon, 5);
		// A lone click breaks the pattern after five pairs.
		icon.performClick();
		pairs(icon, 10);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK after ten unbroken pairs starts speech recognition for a result with Setting's own
		// request code.
		ShadowActivity.IntentForResult speech = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		assertEquals((int) Setting.REQCODE_URA_CMD, speech.requestCode);

		// a result that matches no command changes nothing
		ShadowAlertDialog.reset();
		ArrayList<String> heard = new ArrayList<String>(List.of("hello", "speed"));
		String before = prefs.getAll().toString();
		shadowOf(setting).receiveResult(speech.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		// Compared as text of every stored value, so any change, addition or removal would show.
		assertEquals(before, prefs.getAll().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutARecognizerTheHiddenCommandSaysSo() {
		// Robolectric now fails a start whose intent no activity handles, as it would with no
		// recognizer installed; the app shows this toast instead.
		shadowOf(app).checkActivities(true);
		AlertDialog dialog = openVersionInfo();
		pairs(dialog.findViewById(R.id.VersionInfo_AppIcon), 10);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Zannnenndesita", ShadowToast.getTextOfLatestToast());
	}
}
