/*
 * Runs in the background, takes GPS fixes and orientation-sensor readings, and builds trip
 * statistics from them: current, maximum, average and moving-average speed, distance, and total
 * and stopped time. It also keeps rolling speed histories for the graph and plays looping sounds
 * when the speed passes alert thresholds. A one-second timer counts time, refreshes the foreground
 * notification, and sends an internal broadcast that the inner receiver turns into an alert check.
 * It then posts the history update to mHandler and sends an update broadcast named after the
 * class. Clients bind, get the instance through GpsSpeedBinder, and then call the getters or
 * gpsReset.
 */
package jp.welvitor.android.gpsspeedgraph;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.welvitor.android.gpsspeedgraph.adjust.GeoidAltAdjust;
import jp.welvitor.android.gpsspeedgraph.logger.GpsLogger;
import jp.welvitor.android.gpsspeedgraph.util.UnitUtil;

public class GpsSpeedService extends Service {

	/**
	 * Action of the internal broadcast that the timer sends every tick and mGpssInnerReceiver
	 * answers. The sound check therefore runs in the receiver's onReceive instead of on the Timer
	 * thread.
	 */
	private static final String BROADCAST_ACTION_ALERT_KING_KONG = GpsSpeedService.class.getName() + ".BROADCAST_ACTION_ALERT_KINGKONG";

	private GpsLogger mGpsLogger;
	private Notification mNotification;
	private NotificationManager mNM;
	private PendingIntent mContentIntent;
	private LocationManager mgr;
	private LocationListener locationListener;
	private SensorListener mCompassSensorListener;
	private SensorManager mCompassSensorManager;
	private Intent mIntent;
	/**
	 * These lists are static, so every instance and every mHistSpds array share the same four
	 * lists. Each list holds the newest value at index 0.
	 */
	private static ArrayList<Float> mHistSpd = new ArrayList<Float>();
	private static ArrayList<Float> mHistMSpd = new ArrayList<Float>();
	private static ArrayList<Float> mHistMASpd = new ArrayList<Float>();
	private static ArrayList<Float> mHistAvgSpd = new ArrayList<Float>();
	/**
	 * Counts live instances. Only the instance that raises it from 0 schedules the tick task.
	 */
	private static int mInstanceCount = 0;
	private MediaPlayer mMaxKingKong;
	private MediaPlayer mMinKingKong;
	private SharedPreferences mSP;
	private String mMaxKingKongUriStr;
	private String mMinKingKongUriStr;

	@Override
	public IBinder onBind(Intent intent) {
		// Keeps the bind intent so updateHistSpd can read its DisplayLongestSide extra. Until a
		// client binds, the cap stays at 65536.
		mIntent = intent;
		return new GpsSpeedBinder();
	}

	private BroadcastReceiver mGpssInnerReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals(BROADCAST_ACTION_ALERT_KING_KONG)){
            	alertKingKong();
            }
        }
    };

    private GeoidAltAdjust mGeoid = new GeoidAltAdjust(this);

	 private Method mStartForeground;
	 private Method mStopForeground;
	 private Object[] mStartForegroundArgs = new Object[2];
	 private Object[] mStopForegroundArgs = new Object[1];
	 private static final Class[] mStartForegroundSignature = new Class[] {
	     int.class, Notification.class};
	 private static final Class[] mStopForegroundSignature = new Class[] { boolean.class};

	private boolean mMeasure = true;
	/**
	 * The index order (0 current, 1 max, 2 moving average, 3 average) must match the switch in
	 * updateHistSpd.
	 */
	private ArrayList<Float>[] mHistSpds = new ArrayList[] {mHistSpd, mHistMSpd, mHistMASpd, mHistAvgSpd};
	private long mHistCount = 0;

	public ArrayList<Float>[] getHistSpds() {
		return mHistSpds;
	}

	/**
	 * Inserts each speed at index 0 and trims from the tail while size >= cap, so a list holds at
	 * most cap - 1 values. For example, DisplayLongestSide 480 keeps 479 samples. mHistCount
	 * counts calls since the last reset.
	 */
	private void updateHistSpd() {
		int displayLongestSide = 65536;
		if(mIntent!=null) displayLongestSide = mIntent.getIntExtra("DisplayLongestSide", 65536);
		for(int sidx=0; sidx<mHistSpds.length; sidx++) {
			switch(sidx){
	    	case 0:
		    	mHistSpds[sidx].add(0, getSpeed());
		    	break;
	    	case 1:
		    	mHistSpds[sidx].add(0, getMaxSpd());
		    	break;
	    	case 2:
		    	mHistSpds[sidx].add(0, getMAvgSpd());
		    	break;
	    	case 3:
		    	mHistSpds[sidx].add(0, getAvgSpd());
		    	break;
	    	}
	    	while (mHistSpds[sidx].size() >= displayLongestSide) {
		    	mHistSpds[sidx].remove(mHistSpds[sidx].size() - 1);
	    	}
		}
		mHistCount++;
	}

	public void setHistCount(long count) {
		mHistCount = count;
	}

	public long getHistCount() {
		return mHistCount;
	}

	public boolean isMeasure() {
		return mMeasure;
	}

	public void setMeasure(boolean measure) {
		mMeasure = measure;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every new instance starts measuring, whatever was set before.
		mMeasure = true;
		mSP = PreferenceManager.getDefaultSharedPreferences(this);

		// The PendingIntent to launch our activity if the user selects this notification
		mContentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GpsSpeedGraph.class), 0);

		int appiconId;
		if(getResources().getBoolean(R.bool.IsPlus)) appiconId = R.drawable.icon_new_plus;
		else appiconId = R.drawable.icon_new;
		mNotification = new Notification(appiconId, getText(R.string.app_name), System.currentTimeMillis());
		setNotificationText("");

		mNM = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		// Look up startForeground/stopForeground by reflection so older platforms still work
		try {
		    mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
		    mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
		    mStartForeground = mStopForeground = null;
		}

		locationListener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				gpsUpdate(loc);
			}
			public void onProviderDisabled(String provider) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		mgr = (LocationManager)getSystemService(LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every GPS fix. Each fix goes straight to
		// gpsUpdate.
		mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		mCompassSensorListener = new SensorListener() {
			public void onSensorChanged(int sensor, float[] values) {
				// Only values[0] is kept. gpsUpdate copies it into mBearing when
				// EnableCompassSensor is set.
				mSensorBearing = values[0];
			}

			@Override
			public void onAccuracyChanged(int sensor, int accuracy) {
			}
		};
		mCompassSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mCompassSensorManager.registerListener(mCompassSensorListener, 
				SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_UI);
		Log.d("DEBUG", "GPSS Compass loaded");
		// The players must exist before the timer's first alert check, or that check skips both
		// sounds.
		initKingKong();
		mGpsLogger = new GpsLogger(this);
		mGpsLogger.start();
		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(BROADCAST_ACTION_ALERT_KING_KONG);
        registerReceiver(mGpssInnerReceiver, receiverFilter);

        // The post-increment tests the old count. The first instance starts the tick task at once
        // and then every 1000 ms.
        if(mInstanceCount++ == 0) mTimer.schedule(mTickTask, 0, 1000);
        if(!isGpsServiceEnabled()) Toast.makeText(this, R.string.LGpsDisabledMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStart(Intent intent, int startId) {
    	// Applies the ShowNotification preference (default true) on each start command.
    	// updateNotification applies it again every tick.
    	if(mSP.getBoolean("ShowNotification", true)) {
    		showNotification();
    	} else {
    		hideNotification();
    	}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideNotification();
		mTimer.cancel();
		mgr.removeUpdates(locationListener);
		mCompassSensorManager.unregisterListener(mCompassSensorListener);
		unregisterReceiver(mGpssInnerReceiver);
		// Lowered here so that a later first instance schedules the tick task again.
		mInstanceCount--;
		if(mMaxKingKong!=null){
    		mMaxKingKong.release();
    		mMaxKingKong = null;
    	}
		if(mMinKingKong!=null){
    		mMinKingKong.release();
    		mMinKingKong = null;
    	}
	}

	/**
	 * A missing or empty sound preference falls back to the bundled raw sound. MediaPlayer.create
	 * returns null when it cannot load the source, and alertKingKong then skips that player.
	 */
	public void initKingKong() {
    	// Release the old players first so the sound can be reloaded after the options change.
    	if(mMaxKingKong!=null) { mMaxKingKong.release(); mMaxKingKong = null; } // for refresh from option view
    	mMaxKingKongUriStr = mSP.getString("MaxAlertSound", null);
    	try {
    		if(mMaxKingKongUriStr==null || mMaxKingKongUriStr.equals("")){
        		mMaxKingKong = MediaPlayer.create(this, R.raw.kingkong1);
    		} else {
        		mMaxKingKong = MediaPlayer.create(this, Uri.parse(mMaxKingKongUriStr));
    		}
    	} catch (IllegalStateException ise) {
    		Toast.makeText(this, "Error! Max speed sound does not found.", Toast.LENGTH_LONG).show();
    	}

    	if(mMinKingKong!=null) { mMinKingKong.release(); mMinKingKong = null; } // for refresh from option view
    	mMinKingKongUriStr = mSP.getString("MinAlertSound", null);
    	try {

			if (mMinKingKongUriStr == null || mMinKingKongUriStr.equals("")) {
				mMinKingKong = MediaPlayer.create(this, R.raw.kingkong1);
			} else {
				mMinKingKong = MediaPlayer.create(this, Uri.parse(mMinKingKongUriStr));
			}
    	} catch (IllegalStateException ise) {
    		Toast.makeText(this, "Error! Min speed sound does not found.", Toast.LENGTH_LONG).show();
    	}
    	Log.d("GPSS", "initKingKong");

	}
	
	// Starts or stops the max/min speed alert sounds for the current speed
	private void alertKingKong() {
		float prefSpeedUnitSpeed = UnitUtil.toPrefSpeedUnit(this, mSP, getSpeed());
    	// getString returns null when the threshold is unset, so parseFloat throws. The default
    	// Float.MAX_VALUE is then kept, and the max alert never fires.
    	float alertMaxSpeed = Float.MAX_VALUE;
    	try { 
    		alertMaxSpeed = Float.parseFloat(mSP.getString("AlertMaxSpeed", null));
    	} catch(Exception e){
    	}
    	// Float.MIN_VALUE is the smallest positive float. Without a parsable threshold, the
    	// condition alertMinSpeed > speed holds only at a speed of 0 or below.
    	float alertMinSpeed = Float.MIN_VALUE;
    	try { 
    		alertMinSpeed = Float.parseFloat(mSP.getString("AlertMinSpeed", null));
    	} catch(Exception e){
    	}

    	if(mMaxKingKong!=null) {
    		// Changed value
        	if(mMaxKingKongUriStr!=null && !mMaxKingKongUriStr.equals(mSP.getString("MaxAlertSound", ""))) {
        		initKingKong();
    		} else if (mMaxKingKongUriStr==null && mSP.getString("MaxAlertSound", null)!=null) {
        		initKingKong();
        	} else if(mSP.getBoolean("EnableMaxAlert", false) && alertMaxSpeed < prefSpeedUnitSpeed && !mMaxKingKong.isPlaying()) {
        		mMaxKingKong.setLooping(true);
        		mMaxKingKong.start();
        	} else if((!mSP.getBoolean("EnableMaxAlert", false) || !(alertMaxSpeed < prefSpeedUnitSpeed)) && mMaxKingKong.isPlaying()) {
        		stopKingKong();
        	}
        }

    	if(mMinKingKong!=null) {
        	if(mMinKingKongUriStr!=null && !mMinKingKongUriStr.equals(mSP.getString("MinAlertSound", ""))) {
        		initKingKong();
    		} else if (mMinKingKongUriStr==null && mSP.getString("MinAlertSound", null) !=null) {
        		initKingKong();
        	} else if(mSP.getBoolean("EnableMinAlert", false) && alertMinSpeed > prefSpeedUnitSpeed && !mMinKingKong.isPlaying() && 
        			(!mSP.getBoolean("MinAlertStoppingNoAlert", true) || !(prefSpeedUnitSpeed <= 0))) {
        		mMinKingKong.setLooping(true);
        		mMinKingKong.start();
        	} else if(((!mSP.getBoolean("EnableMinAlert", false) || !(alertMinSpeed > prefSpeedUnitSpeed)) && mMinKingKong.isPlaying()) ||
        			(mSP.getBoolean("MinAlertStoppingNoAlert", true) && prefSpeedUnitSpeed <= 0 )) {
        		stopKingKong();
        	}
        }
	}

	/**
	 * Stops both players, not just the one whose condition triggered. After stop a MediaPlayer
	 * must be prepared again before start, and seekTo(0) makes the next alert play from the
	 * beginning.
	 */
	private void stopKingKong() {
		if (mMaxKingKong != null && mMaxKingKong.isPlaying()) {
			mMaxKingKong.stop();
			try {
				mMaxKingKong.prepare();
				mMaxKingKong.seekTo(0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mMinKingKong != null && mMinKingKong.isPlaying()) {
			mMinKingKong.stop();
			try {
				mMinKingKong.prepare();
				mMinKingKong.seekTo(0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void showNotification() {
		if(mStartForeground != null) {
		    // The fallback path uses the same notification id, so hideNotification's cancel
		    // removes the same notification.
		    mStartForegroundArgs[0] = R.string.app_name;
		    mStartForegroundArgs[1] = mNotification;

		    try {
		        mStartForeground.invoke(this, mStartForegroundArgs);
		    } catch (InvocationTargetException e) {
		        // Should not happen.
		        Log.w("DEBUG", "Unable to invoke startForeground", e);
		    } catch (IllegalAccessException e) {
		        // Should not happen.
		        Log.w("DEBUG", "Unable to invoke startForeground", e);
		    }
		} else {
			setForeground(true);
			mNM.notify(R.string.app_name, mNotification);
		}
	}

	public void hideNotification() {
		if(mStopForeground != null) {
		    // TRUE also removes the notification that startForeground posted.
		    mStopForegroundArgs[0] = Boolean.TRUE;

		    try {
		        mStopForeground.invoke(this, mStopForegroundArgs);
		    } catch (InvocationTargetException e) {
		        // Should not happen.
		        Log.w("DEBUG", "Unable to invoke stopForeground", e);
		    } catch (IllegalAccessException e) {
		        // Should not happen.
		        Log.w("DEBUG", "Unable to invoke stopForeground", e);
		    }
		} else {
			mNM.cancel(R.string.app_name);
			setForeground(false);
		}
	}

	/**
	 * Before onCreate builds mNotification, this does nothing.
	 */
	private void setNotificationText(String text) {
		if(mNotification!=null) {
			mNotification.setLatestEventInfo(this, getText(R.string.app_name), text, mContentIntent);
		}
	}

	private void updateNotification(){
		// The speed uses the preferred unit with one decimal, so 12.34 shows as 12.3. The unit
		// string and the total time in HH:MM:SS follow it.
		String spdStr = String.format("%.1f", UnitUtil.toPrefSpeedUnit(this, mSP, getSpeed()));
		String spdUnit = UnitUtil.getPrefSpeedUnitStr(this, mSP);
		String totaltimeStr = UnitUtil.formatTimeHHMMSS(getTotalTime());
		setNotificationText(spdStr+spdUnit + " " + totaltimeStr);
    	if (mSP.getBoolean("ShowNotification", true)) {
    		showNotification();
    	} else {
    		hideNotification();
    	}
	}

	/**
	 * mLoc is the latest fix. mPLoc is a copy of the fix before it and is used for the distance
	 * step.
	 */
	Location mLoc;
	Location mPLoc;
	float mSpd;

	public Location getLocation() {
		return mLoc;
	}

	public Location getPrevLocation() {
		return mPLoc;
	}

	float mBearing; // Latest Gps Bearing info
	float mSensorBearing; // Latest CompassSensor Bearing info
	float mMaxSpd = 0;
	/**
	 * mCount counts every fix taken while measuring. mMCount counts only those with speed above 0.
	 */
	long mCount = 0;
	long mMCount = 0;
	float mAvgSpd = 0;
	float mMAvgSpd = 0;
	float mDist = 0;
	long mTotalTime = 0;
	long mStopTime = 0;
	/**
	 * Time of the last tick or reset. tickTime adds the time since then.
	 */
	long mTimeBuf = System.currentTimeMillis();
	boolean mIsFirst = true; // No time is counted until the first GPS update

	public void gpsReset() {
		gpsReset(false);
	}

	/**
	 * isEnd true ends the logger and drops it, so the tick task stops calling rec(). false ends
	 * the current log and starts a new one. The shared history lists are emptied in place, so
	 * callers holding getHistSpds see them empty.
	 */
	public void gpsReset(boolean isEnd) {
		mMaxSpd = 0;
		mCount = 0;
		mMCount = 0;
		mAvgSpd = 0;
		mMAvgSpd = 0;
		mDist = 0;
		mIsFirst = true;
		mTotalTime = 0;
		mStopTime = 0;
		mTimeBuf = System.currentTimeMillis();
		if(mGpsLogger!=null) {
			mGpsLogger.end();
			if(!isEnd) mGpsLogger.start(); else mGpsLogger = null;
		}
		for(int sidx=0; sidx<mHistSpds.length; sidx++) {
			while (mHistSpds[sidx].size() > 0) {
				mHistSpds[sidx].remove(mHistSpds[sidx].size() - 1);
			}
		}
		setHistCount(0);
	}

    private Handler mHandler = new Handler();

	private Timer mTimer = new Timer();
	/**
	 * Runs on the Timer's thread. tickTime, updateNotification and both broadcasts run there.
	 */
	private TimerTask mTickTask = new TimerTask() {
		@Override
		public void run() {
			tickTime();
			updateNotification();
	        sendBroadcast(new Intent(BROADCAST_ACTION_ALERT_KING_KONG));
	        if(mMeasure) {
	        	// Posted to mHandler so that the history, which the screen reads and a reset empties,
	        	// and rec() are updated on the thread that created the service. rec() is skipped while
	        	// the fix is stale.
	        	mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateHistSpd();
						if(getAccuracy() != null && mGpsLogger!=null) mGpsLogger.rec();
						
					}
				});
	        }
	        sendBroadcast(new Intent(GpsSpeedService.class.getName()));
	        // Grows by 1000 each tick, and gpsUpdate sets it back to 0. getAccuracy treats a fix
	        // as fresh while at most one tick has passed since it.
	        mUpdatedTimer += 1000;
		}
	};

	/**
	 * Time is added only after the first fix and while measuring, and time at speed 0 or below
	 * also counts as stopped. mTimeBuf is always advanced, so a paused interval is dropped rather
	 * than added later. For example, a 1000 ms tick at speed 0 adds 1000 to both totals and leaves
	 * the moving time unchanged.
	 */
	private void tickTime(){
		if(!mIsFirst && mMeasure){
			mTotalTime += System.currentTimeMillis() - mTimeBuf;
			if(mSpd <= 0) mStopTime += System.currentTimeMillis() - mTimeBuf;
		}
		mTimeBuf = System.currentTimeMillis();
	}

	private int mUpdatedTimer;
	public void gpsUpdate(Location loc){
		mIsFirst = false;
		// On the first fix the previous location is a copy of the fix itself, so the first
		// distance step is 0.
		if(mLoc!=null) mPLoc = new Location(mLoc); else mPLoc = new Location(loc);
		mLoc = loc;
		mSpd = UnitUtil.mps2Kph(loc.getSpeed());
		if (mSP.getBoolean("EnableCompassSensor", false)){
			mBearing = mSensorBearing;
		} else {
			mBearing = loc.getBearing();
		}
		if(mMeasure){
			mCount++;
			// This keeps a running mean without storing samples. A mean of 10 over 3 fixes and a
			// new speed of 30 give (10*3+30)/4 = 15.
			mAvgSpd = (mAvgSpd*(mCount-1) + mSpd) / mCount;
			if(mSpd > 0) {
				mMCount++;
				mMAvgSpd = (mMAvgSpd*(mMCount-1) + mSpd) / (mMCount);
			}
			if(mMaxSpd < mSpd) mMaxSpd = mSpd;
			// distanceTo gives meters, and dividing by 1000 stores kilometers.
			mDist += loc.distanceTo(mPLoc) / 1000F;
		}
		mUpdatedTimer = 0;
	}

	public float getSpeed(){
		return mSpd;
	}

	public float getMaxSpd(){
		return mMaxSpd;
	}

	public long getCount(){
		return mCount;
	}

	public long getMCount(){
		return mMCount;
	}

	public float getAvgSpd(){
		return mAvgSpd;
	}

	public float getMAvgSpd(){
		return mMAvgSpd;
	}

	public float getDist(){
		return mDist;
	}

	public float getBearing(){
		return mBearing;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	/**
	 * Moving time is the total time minus the time spent at speed 0 or below.
	 */
	public long getMoveTime() {
		return mTotalTime-mStopTime;
	}

	public long getStopTime(){
		return mStopTime;
	}

	public Float getAccuracy() {
		// Returns null when there is no fix or the fix is stale. The tick task then skips logging.
		if(mLoc!=null && mUpdatedTimer <= 1000) return mLoc.getAccuracy();
		return null;
	}

	public Double getAltitude() {
		if(mLoc==null){
			return null;
		} else if(mSP.getBoolean("GeoidEnable", true)){
			return Double.valueOf(mGeoid.calcAltitude(
				(float)mLoc.getLatitude(),
				(float)mLoc.getLongitude(),
				(float)mLoc.getAltitude()));
		} else {
			return mLoc.getAltitude();
		}
	}

	public GpsStatus getGpsStatus() {
		// Passing null makes LocationManager return a new GpsStatus object instead of filling an
		// existing one.
		return mgr.getGpsStatus(null);
	}

	public boolean isGpsServiceEnabled() {
		return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Returned by onBind so that callers in the same process can reach the service object
	 * directly.
	 */
	class GpsSpeedBinder extends Binder {
	    GpsSpeedService getService() {
	        return GpsSpeedService.this;
	    }
	}
}
