/*
 * Draws a compass needle on a translucent SurfaceView that is put above the window where the
 * platform allows it. The heading comes from the orientation sensor when the "EnableCompassSensor"
 * preference is on, and otherwise from the bearing of the GpsSpeedService location of the hosting
 * GpsSpeedGraph. Sensor callbacks and draw() only set the mIsDrawing flag, and a timer task polls
 * that flag and renders through drawSv(). surfaceCreated() loads preferences and registers the
 * sensor, surfaceDestroyed() unregisters it, and detaching from the window stops the timer.
 */
package jp.welvitor.android.gpsspeedgraph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * コンパスを描画する。 SurfaceViewを継承することとする。
 * 設定により、地磁気センサーの値かGPSの方位のどちらかを使う。
 */
public class Compass extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private SensorManager mSensorManager;
	private SharedPreferences mSP;
	/**
	 * Written by the sensor callback and read by the timer thread in drawSv().
	 */
	private float mBearing;
	private final SensorListener mSensorListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values) {
			// For the orientation sensor, DATA_X holds the azimuth in degrees.
			mBearing = values[SensorManager.DATA_X];
			mIsDrawing = true;
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};
	private Context mCtx;
	private Timer mDrawTimer;
	private TimerTask mDrawTimerTask;
	/**
	 * Set to request a redraw. The timer task clears it after drawing, so several requests within
	 * one tick produce one frame.
	 */
	private boolean mIsDrawing;

	public Compass(Context ctx) {
		super(ctx);
		mCtx = ctx;
		initSurfaceView();
	}

	public Compass(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mCtx = ctx;
		initSurfaceView();
	}

	/**
	 * The timer starts here, before any surface exists. drawSv() copes with that because
	 * lockCanvas() then gives null.
	 */
	private void initSurfaceView() {
		mDrawTimer = new Timer();
		mDrawTimerTask = new TimerTask() {
			public void run() {
				if (mIsDrawing) {
					drawSv();
					mIsDrawing = false;
				}
			}
		};
		// Every 33 ms the timer redraws only if a redraw was flagged, so many sensor or draw()
		// requests become at most one frame per tick. It is cancelled when the view leaves its window.
		mDrawTimer.schedule(mDrawTimerTask, 0, 33);
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		mHolder.addCallback(this);
		mHolder.setFixedSize(getWidth(), getHeight());
		// Looks setZOrderOnTop up by reflection and calls it with true to put the surface above
		// the window. Lookup or call failures are printed and ignored.
		Method method = null;
		try {
			method = getClass()
					.getMethod("setZOrderOnTop", boolean.class);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		try {
			method.invoke(this, true);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from surfaceCreated(). Until then mSP is null, so draw() requests nothing.
	 */
	private void init() {
		mSP = PreferenceManager.getDefaultSharedPreferences(mCtx);
		mSensorManager = (SensorManager) mCtx
				.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener,
				SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_UI);
		Log.d("DEBUG", "Compass Compass loaded");
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Flags a redraw only in GPS mode, because in sensor mode each sensor callback flags one
	 * itself.
	 */
	public void draw() {
		if (mSP != null) {
			if (!mSP.getBoolean("EnableCompassSensor", false)) {
				mIsDrawing = true;
			}
		}
	}

	public void drawSv() {
		Canvas canvas = mHolder.lockCanvas();
		if (canvas != null) {
			// CLEAR mode wipes the previous frame to full transparency so the views below show
			// through.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			float bearing = 0;
			if (mSP.getBoolean("EnableCompassSensor", false)) {
				// センサー使う設定なら、センサー値を。
				bearing = mBearing;
			} else {
				// 使わない設定なら、GPS値を。
				GpsSpeedService gpss = ((GpsSpeedGraph) mCtx).getGpss();
				if (gpss.getLocation() != null) {
					bearing = gpss.getLocation().getBearing();
				}
			}

			// Height sizes both axes of a square face. With a height of 200, handWidth is 60
			// and each hand half is 30 px wide.
			int size = getHeight();
			int handWidth = (int) (size * 0.30f);
			Paint lpt = new Paint();
			lpt.setColor(Color.WHITE);
			lpt.setAntiAlias(true);
			Paint rpt1 = new Paint();
			rpt1.setColor(Color.argb(240, 255, 0, 0));
			rpt1.setAntiAlias(true);
			Paint rpt2 = new Paint();
			rpt2.setColor(Color.argb(240, 240, 0, 0));
			rpt2.setAntiAlias(true);
			Paint wpt1 = new Paint();
			wpt1.setColor(Color.argb(240, 240, 240, 240));
			wpt1.setAntiAlias(true);
			Paint wpt2 = new Paint();
			wpt2.setColor(Color.argb(240, 255, 255, 255));
			wpt2.setAntiAlias(true);
			// Draws 10 px tick marks from the top edge, rotating the canvas about the centre
			// between them.
			for (int i = 0; i < 360; i += 45) {
				canvas.rotate(i, size / 2, size / 2);
				canvas.drawLine(size / 2, 0, size / 2, 10, lpt);
			}

			// Each needle half is a triangle from a tip at the top or bottom edge to a side point
			// and the centre. Red points up and white points down before rotation.
			Path rp1 = new Path();
			rp1.moveTo(size / 2, 0);
			rp1.lineTo(size / 2 - handWidth / 2, size / 2);
			rp1.lineTo(size / 2, size / 2);
			Path rp2 = new Path();
			rp2.moveTo(size / 2, 0);
			rp2.lineTo(size / 2 + handWidth / 2, size / 2);
			rp2.lineTo(size / 2, size / 2);
			rp2.close();
			Path wp1 = new Path();
			wp1.moveTo(size / 2, size);
			wp1.lineTo(size / 2 - handWidth / 2, size / 2);
			wp1.lineTo(size / 2, size / 2);
			wp1.close();
			Path wp2 = new Path();
			wp2.moveTo(size / 2, size);
			wp2.lineTo(size / 2 + handWidth / 2, size / 2);
			wp2.lineTo(size / 2, size / 2);
			wp2.close();
			// 北の方向が赤。北東なら0で北西のときに日本列島西向き、と言う座標系があるようだが、Bearingは
			// 0=北＝赤方向、90=東、180=南、270=西と言う座標系らしい。
			// 逆なので180度回転。
			canvas.rotate(180 - bearing, size / 2, size / 2);
			canvas.drawPath(rp1, rpt1);
			canvas.drawPath(rp2, rpt2);
			canvas.drawPath(wp1, wpt1);
			canvas.drawPath(wp2, wpt2);

			// Posts the frame. Each successful lockCanvas() must be paired with this call.
			mHolder.unlockCanvasAndPost(canvas);
		}
		Log.d("DEBUG", "DrawCompass");
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the redraw polling. Cancel is final, so the timer is not restarted if the view is
		// attached again.
		mDrawTimer.cancel();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		init();
		Log.d("DEBUG", "CreateSurfaceCompass");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("DEBUG", "ChangeSurfaceCompass");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops sensor updates while no surface exists. init() registers the listener again on the
		// next surfaceCreated().
		mSensorManager.unregisterListener(mSensorListener);
		Log.d("DEBUG", "DestroyedSurfaceCompass");
	}
}
