/*
 * Main screen that starts and binds the GPS speed service, then redraws the speed, altitude,
 * distance, time, satellite and battery readouts. onCreate builds the layout, adds the Graph and
 * Compass views, starts the service and registers a receiver. Each service broadcast then runs
 * gpsUpdate, which pulls every value from the bound service through gpss. gpss is set and cleared
 * only by the ServiceConnection, so every use checks it for null. The options menu drives pause,
 * reset, settings and quit, and returning from settings re-applies the screen-on flag and the
 * custom mode.
 */
package jp.welvitor.android.gpsspeedgraph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.welvitor.android.gpsspeedgraph.ico.Str3Ico;
import jp.welvitor.android.gpsspeedgraph.setting.Setting;
import jp.welvitor.android.gpsspeedgraph.util.UnitUtil;

public class GpsSpeedGraph extends Activity {
	/**
	 * Menu item ids that onMenuItemSelected switches on; onPrepareOptionsMenu also assumes the
	 * pause item is at index 0 because it is added first.
	 */
	private final int 		PAUSE_ID = 1;
	private final int 		RESET_ID = 2;
	private final int 		SETTING_ID = 3;
	private final int 		END_ID = 4;
	
	private LinearLayout 	mMasterLayout = null;

	private LinearLayout 	mMainLayout = null;
	private LinearLayout 	mLinearLayout01 = null;
	private LinearLayout 	mLinearLayout02 = null;
	private LinearLayout 	mLinearLayout03 = null;
	
	/**
	 * Default shared preferences, read again on every update so changed settings show at the next
	 * broadcast without a restart.
	 */
	private SharedPreferences mSP;

	private Graph			mGraph = null;
	private Location		mLoc;

	private LinearLayout	mCompassLL = null;
	private Compass			mCompass = null;
	
	private LinearLayout	mInfoIconLL = null;
	private ImageView		mMeasureInfo = null;
	private Str3Ico			mGpxIco = null;
	private Str3Ico			mKmlIco = null;
	private Str3Ico			mCsvIco = null;
	
	private ImageView		mMirrorView = null;

	/**
	 * Kept in a final field so the same instance registered in onCreate is the one unregistered in
	 * onDestroy.
	 */
	private final GpsSpeedReceiver	gpssReceiver = new GpsSpeedReceiver(); 
	private class GpsSpeedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No extras are read from the intent; the broadcast only signals that the service has
			// new values to pull.
			gpsUpdate();
		}
	}
	
	private TextView		mSatelliteLevel = null;
	private TextView		mBatteryLevel = null;

	private TextView		mNowSpeed = null;
	private TextView		mUSpd = null;
	private TextView		mMaxSpeed = null;
	private TextView		mUMaxSpd = null;
	private TextView		mMAvgSpeed = null;
	private TextView		mUMAvgSpd = null;
	private TextView		mAvgSpeed = null;
	private TextView		mUAvgSpd = null;

	private TextView		mAltitude = null;
	private TextView		mUAltitude = null;

	private TextView		mTotalDist = null;
	private TextView		mUTotalDist = null;

	private TextView		mTotalTime = null;
	private TextView		mMoveTime = null;
	private TextView		mStopTime = null;
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so gpsUpdate, the menu and
	 * _reset all check it first.
	 */
	private GpsSpeedService gpss;
	public GpsSpeedService getGpss() { return gpss; }
	
	/**
	 * Copy of the "EnableCharCustom" preference, refreshed by setCharCustom; while true every
	 * displayed speed is tripled.
	 */
	boolean isCharCustom;
	AlertDialog mConfirmResetDialog;

	// ソフト終了処理
	private void end() {
		// Passing true lets the service treat this reset as the end of the session before it is
		// stopped both by stopSelf and stopService.
		_reset(true);

		if(gpss != null) gpss.stopSelf();
		stopService(new Intent(this, GpsSpeedService.class));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Custom mode is switched off on quit so the next launch starts in normal mode; the commit
		// runs only when the flag is actually set.
		if(mSP.getBoolean("EnableCharCustom", false)) {
			mSP.edit().putBoolean("EnableCharCustom", false).commit();
		}
		finish();
	}
	
	// GPS更新
	private void gpsUpdate() {
		// A broadcast can arrive before binding completes; the views then stay as they are until
		// gpss is available.
		if (gpss != null) {
			// In custom mode a service speed of 20 in the preferred unit is shown as 60.0.
			float spd_mpl = isCharCustom ? 3 : 1;
			float uSpeed = spd_mpl * UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getSpeed());
			float uMaxSpeed = spd_mpl * UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getMaxSpd());
			float uMoveAvgSpeed = spd_mpl * UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getMAvgSpd());
			float uAvgSpeed = spd_mpl * UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getAvgSpd());
			// The cap applies to max and both averages but not to the current speed, and it is
			// applied after the multiplier. With a max of 75 and the default limit "60", 60.0 is
			// shown.
			if(mSP.getBoolean("EnableDispMaxSpdLimit", false)) {
				uMaxSpeed = Math.min(uMaxSpeed, Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60")));
				uMoveAvgSpeed = Math.min(uMoveAvgSpeed, Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60")));
				uAvgSpeed = Math.min(uAvgSpeed, Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60")));
			}

			// "%6.1f" gives one decimal in a six-character field, so 12.34 becomes "  12.3".
			mNowSpeed.setText(String.format("%6.1f", uSpeed));
			mMaxSpeed.setText(String.format("%6.1f", uMaxSpeed));
			mMAvgSpeed.setText(String.format("%6.1f", uMoveAvgSpeed));
			mAvgSpeed.setText(String.format("%6.1f", uAvgSpeed));

			//スピードメータの色
			int speedColor = Color.WHITE;
			// Alerts compare the unmultiplied speed, so custom mode does not change when they
			// fire. A missing or unparsable threshold leaves Float.MAX_VALUE, which no speed
			// exceeds.
			if(mSP.getBoolean("EnableMaxAlert", false) ) {
				float alertMaxSpeed = Float.MAX_VALUE;
				try{alertMaxSpeed = Float.parseFloat(
						mSP.getString("AlertMaxSpeed", null));
				}catch(Exception e){ /* 設定なのでここをスルー */ }

				if( alertMaxSpeed < UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getSpeed())) {
					speedColor = Color.argb(255, 255, 187, 187);
				}
			}
			// Checked after the max alert, so its color wins if both hold. On a parse failure the
			// threshold stays at Float.MIN_VALUE, the smallest positive float, and only a speed of
			// zero or less falls below it.
			if(mSP.getBoolean("EnableMinAlert", false) ) {
				float alertMinSpeed = Float.MIN_VALUE;
				try{alertMinSpeed = Float.parseFloat(
						mSP.getString("AlertMinSpeed", null));
				}catch(Exception e){ /* 設定なのでここをスルー */ }

				if( UnitUtil.toPrefSpeedUnit(this, mSP, gpss.getSpeed()) < alertMinSpeed) {
					speedColor = Color.argb(255, 187, 221, 255);
				}
			}
			
			Log.d("SPEED_COLOR", Integer.toHexString(speedColor));

			String unitStr = UnitUtil.getPrefSpeedUnitStr(this, mSP);
			mUSpd.setText(unitStr);
			mUMaxSpd.setText(unitStr);
			mUMAvgSpd.setText(unitStr);
			mUAvgSpd.setText(unitStr);
			
			mUAltitude.setText(UnitUtil.getPrefAltUnitStr(this, mSP));

			// There are three display states. Without a location, placeholders are shown in gray.
			// With a location but no accuracy, the readouts are gray but the altitude is still
			// shown. With an accuracy, it appears in meters and speedColor is applied.
			if (gpss.getLocation() != null) {
				Float accuracy = gpss.getAccuracy();
				if (accuracy != null) {
					mSatelliteLevel.setText(
							String.format("%s:%3.0f%s",
									getString(R.string.LSateliteLevel),
									accuracy,
									getString(R.string.UMeter))
							);
					mAltitude.setTextColor(Color.WHITE);
					mNowSpeed.setTextColor(speedColor);
					
				} else {
					mSatelliteLevel.setText(
							getString(R.string.LSateliteLevel) +
							":---" +
							getString(R.string.UMeter)
							);
					
					mAltitude.setTextColor(Color.GRAY);
					mNowSpeed.setTextColor(Color.GRAY);					
				}
				
				mAltitude.setText(String.format("%4.0f",
						UnitUtil.toPrefAltUnit(this, mSP, gpss.getAltitude())));

			} else {
				mSatelliteLevel.setText(
						getString(R.string.LSateliteLevel) +
						":---" +
						getString(R.string.UMeter)
						);
				
				mAltitude.setText("----");				
				mAltitude.setTextColor(Color.GRAY);				
				mNowSpeed.setTextColor(Color.GRAY);				
			}

			// All three times go through UnitUtil.formatTimeHHMMSS; the leading space is part of
			// the displayed text.
			mTotalTime.setText(" " + UnitUtil.formatTimeHHMMSS(gpss.getTotalTime()));
			mMoveTime.setText(" " + UnitUtil.formatTimeHHMMSS(gpss.getMoveTime()));
			mStopTime.setText(" " + UnitUtil.formatTimeHHMMSS(gpss.getStopTime()));

			mUTotalDist.setText(UnitUtil.getPrefDistUnitStr(this, mSP));
			mTotalDist.setText(String.format("%6.1f",
					UnitUtil.toPrefDistUnit(this, mSP, gpss.getDist())));

			// Both custom views repaint on every broadcast, after the text readouts are set.
			mGraph.draw();		
			mCompass.draw();
			
			// The icon shows the service state: play while measuring, pause while paused.
			if(gpss.isMeasure()) {
				mMeasureInfo.setImageDrawable(
						getResources().getDrawable(android.R.drawable.ic_media_play));

			}else {
				mMeasureInfo.setImageDrawable(
						getResources().getDrawable(android.R.drawable.ic_media_pause));
			}
			
			// KML/GPX/CSV
			mGpxIco.setVisible(mSP.getBoolean("LogGpxEnable", false));
			mKmlIco.setVisible(mSP.getBoolean("LogKmlEnable", false));
			mCsvIco.setVisible(mSP.getBoolean("LogCsvEnable", false));
		}
	}

	// サービスとの接続管理
	private ServiceConnection sc = new ServiceConnection() {
		// The cast assumes the binder comes from GpsSpeedService in this process.
		public void onServiceConnected(ComponentName className, IBinder service) {
			gpss = ((GpsSpeedService.GpsSpeedBinder)service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			gpss = null;
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		mSP = PreferenceManager.getDefaultSharedPreferences(this);
        mMasterLayout = (LinearLayout) findViewById(R.id.MasterLayout);
        mMainLayout = (LinearLayout) findViewById(R.id.MainLayout);
		// Turning the cache off first discards any existing cache before it is enabled again.
		mMainLayout.setDrawingCacheEnabled(false);
		mMainLayout.setDrawingCacheEnabled(true);

        mLinearLayout01 = (LinearLayout) findViewById(R.id.LinearLayout01);
        mLinearLayout02 = (LinearLayout) findViewById(R.id.LinearLayout02);
        mLinearLayout03 = (LinearLayout) findViewById(R.id.LinearLayout03);

        // Graph
		mGraph = new Graph(this, mLoc);
		Configuration conf = this.getResources().getConfiguration();
		int gW, gH;
		
		// In landscape the graph fills its parent. In portrait it takes a third of the display
		// height, so 800 px gives 266 px by integer division.
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横長画面の場合の表示設定
			gW = ViewGroup.LayoutParams.FILL_PARENT;
			gH = ViewGroup.LayoutParams.FILL_PARENT;
		}else {
			// 縦画面の場合の表示設定
			gW = ViewGroup.LayoutParams.FILL_PARENT;
			gH = getWindowManager().getDefaultDisplay().getHeight() / 3;
		}
        mGraph.setLayoutParams(new ViewGroup.LayoutParams(gW, gH));
		mLinearLayout03.addView(mGraph);

		mCompassLL = (LinearLayout) findViewById(R.id.CompassLL);

		// Compass
		mCompass = new Compass(this);
		// The compass is square, with its side taken from the size_Compass dimension.
		int cW = getResources().getDimensionPixelSize(R.dimen.size_Compass);
		int cH = cW;
		mCompass.setLayoutParams(new ViewGroup.LayoutParams(cW, cH));
		mCompassLL.addView(mCompass);
		
		mInfoIconLL = (LinearLayout) findViewById(R.id.InfoIconLL);
		
		mMeasureInfo = (ImageView) findViewById(R.id.MeasureInfo);
		mGpxIco = new Str3Ico(this, "GPX");
		mKmlIco = new Str3Ico(this, "KML");
		mCsvIco = new Str3Ico(this, "CSV");
		mInfoIconLL.addView(mGpxIco);
		mInfoIconLL.addView(mKmlIco);
		mInfoIconLL.addView(mCsvIco);	
		
		// Mirror button
		mMirrorView = (ImageView) findViewById(R.id.MirrorView);

		// スクリーン点灯
		if(mSP.getBoolean("DisplayOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// サービス開始
		Intent intent = new Intent(GpsSpeedGraph.this, GpsSpeedService.class);
		// The service receives the longer display side, so a 480x800 screen passes 800 in either
		// orientation.
		intent.putExtra("DisplayLongestSide",
			Math.max(getWindowManager().getDefaultDisplay().getHeight(),
					 getWindowManager().getDefaultDisplay().getWidth()));
		this.startService(intent);

		// サービス接続
		IntentFilter filter = new IntentFilter(GpsSpeedService.class.getName()); 
		this.registerReceiver(gpssReceiver, filter);		
		// The same intent is used to start and to bind. Because the service is started, it keeps
		// running after unbindService in onDestroy unless end() stops it.
		this.bindService(intent, sc, Context.BIND_AUTO_CREATE);
		
		// The receiver and bind callbacks run on the main thread after onCreate returns, so these
		// lookups finish before gpsUpdate can touch them.
		mSatelliteLevel = (TextView) findViewById(R.id.SatelliteLevel);
		mBatteryLevel = (TextView) findViewById(R.id.BattLevel);

		mNowSpeed = (TextView) findViewById(R.id.NowSpeed);
		mUSpd = (TextView) findViewById(R.id.USpd); 
		mMaxSpeed = (TextView) findViewById(R.id.MaxSpeed);
		mUMaxSpd = (TextView) findViewById(R.id.UMaxSpd);
		mMAvgSpeed = (TextView) findViewById(R.id.MAvgSpeed);
		mUMAvgSpd = (TextView) findViewById(R.id.UMAvgSpd);
		mAvgSpeed = (TextView) findViewById(R.id.AvgSpeed);
		mUAvgSpd = (TextView) findViewById(R.id.UAvgSpd);

		mAltitude = (TextView) findViewById(R.id.Altitude);
		mUAltitude = (TextView) findViewById(R.id.UAltitude);

		mTotalDist = (TextView) findViewById(R.id.TotalDist);
		mUTotalDist = (TextView) findViewById(R.id.UTotalDist);

		mTotalTime = (TextView) findViewById(R.id.TotalTime);
		mMoveTime = (TextView) findViewById(R.id.MoveTime);
		mStopTime = (TextView) findViewById(R.id.StopTime);
		
		// バッテリーレシーバー登録
		// バッテリー残量
        IntentFilter batteryFilter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is sticky, so the current level is delivered as soon as the
        // receiver is registered.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.registerReceiver(mBatteryReceiver, batteryFilter);
        
        // This must run after mMasterLayout is found, because it sets that layout's background.
        setCharCustom();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the service disabled, back ends everything. Otherwise a toast is shown and the
		// default back handling runs while the service keeps running; super.onKeyDown is called in
		// both cases.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// サービスが動いていれば、通常のBACKキーとしてのみ動作
			if(!mSP.getBoolean("EnableService", true)) {
				end();
			} else {
				Toast.makeText(this,
						getString(R.string.app_name) + getString(R.string.LConfirmBackButtonMsg),
						Toast.LENGTH_LONG).show();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item build
		menu.add(0, PAUSE_ID, 0, getString(R.string.LMenuPause)).setIcon(android.R.drawable.ic_media_pause);
		menu.add(1, RESET_ID, 1, getString(R.string.LMenuReset)).setIcon(android.R.drawable.ic_menu_revert);
		menu.add(1, SETTING_ID, 2, getString(R.string.LMenuSetting)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(1, END_ID, 3, getString(R.string.LMenuQuit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		menu.setGroupEnabled(0, true);
		menu.setGroupEnabled(1, true);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While measuring, the first item reads pause; when paused or unbound, it reads continue
		// with a play icon.
		MenuItem m = menu.getItem(0);
		if((gpss != null) && gpss.isMeasure() ) {
			m.setTitle(getString(R.string.LMenuPause));
			m.setIcon(android.R.drawable.ic_media_pause);

		} else {
			m.setTitle(getString(R.string.LMenuContinue));
			m.setIcon(android.R.drawable.ic_media_play);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Both receivers are unregistered and the service is unbound; whether the service still
		// runs depends on end() having been called.
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(gpssReceiver);
	    unbindService(sc);

		super.onDestroy();
	}

	// バッテリーレベル
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Missing extras default to 0. A level of 45 on a scale of 50 gives 45*100/50 =
				// 90, shown as " 90%".
				int battStatus = intent.getIntExtra("status", 0);
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);

				String sts = "";

		   		// The bracketed label is charging, full, or a generic battery label for any other
		   		// status.
		   		switch (battStatus) {
	        	case BatteryManager.BATTERY_STATUS_CHARGING:
	           		sts = "[" + getString(R.string.LCharging) + "]";
	        		break;

		   		case BatteryManager.BATTERY_STATUS_FULL:
	           		sts = "[" + getString(R.string.LCharged) + "]";
	           		break;

	           	default:
		   			sts = "[" + getString(R.string.LBatt) + "]";
		   			break;
		   		}

		   		Log.d("DEBUG", "battStatus:" + battStatus);
	           	mBatteryLevel.setText(sts + String.format("%3d%%", level * 100 / scale));
	        }
		}
	};

	private void reset() {
		// ConfirmReset defaults to false, which resets at once. The dialog is built once and
		// reused on later resets, and "No" only closes it.
		if(mSP.getBoolean("ConfirmReset", false)) {
			if(mConfirmResetDialog == null ) {
		        AlertDialog.Builder adb = new AlertDialog.Builder(this);
		        adb.setTitle(R.string.LMenuReset);
		        adb.setMessage(R.string.LConfirmResetMsg);
		        adb.setPositiveButton(getString(R.string.LYes),
		    			new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog,
		            				int whichButton) {
		            			_reset();
		            		}
		            	});
		        adb.setNegativeButton(getString(R.string.LNo),
		    			new DialogInterface.OnClickListener() {
		            		@Override
		            		public void onClick(DialogInterface dialog,
		            				int whichButton) {
		            		}
		            	});
				mConfirmResetDialog = adb.create();
			}

			mConfirmResetDialog.show();
		}else {
			_reset();
		}
	}
	
	private void _reset() {
		_reset(false);
	}
	
	/**
	 * isEnd is false for a menu reset and true from end(); while unbound the reset is silently
	 * ignored.
	 */
	private void _reset(boolean isEnd) {
		if(gpss != null) gpss.gpsReset(isEnd);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case END_ID:
			end();
			break;
			
		case SETTING_ID:
			Intent i = new Intent(this, Setting.class);
			// onActivityResult checks neither the request code nor the result, so settings are
			// re-applied on every return.
			startActivityForResult(i, 0);
			break;
			
		case RESET_ID:
			reset();
			break;
			
		case PAUSE_ID:
			if(gpss != null) {
				// Only the service state changes here; the icon updates at the next broadcast and
				// the menu title the next time the menu opens.
				gpss.setMeasure(!gpss.isMeasure());
				Log.d("DEBUG", "changedMeasure:" + gpss.isMeasure());
			}
			break;

		default:
			ret = super.onMenuItemSelected(featureId, item);
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// スクリーン点灯
		if(mSP.getBoolean("DisplayOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setCharCustom();
	}
	
	private void setCharCustom() {
		// A red background marks custom mode and black is normal. This is called from onCreate and
		// from onActivityResult, so isCharCustom follows the preference after each settings visit.
		if(mSP.getBoolean("EnableCharCustom", false)) {
			mMasterLayout.setBackgroundColor(Color.RED);
			isCharCustom = true;
			
		} else {
			mMasterLayout.setBackgroundColor(Color.BLACK);
			isCharCustom = false;
		}
	}
}
