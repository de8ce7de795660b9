/*
 * Plots a scrolling speed history taken from GpsSpeedService onto a custom view. draw() copies the
 * service's history arrays and sample count, finds the peak of series 0 and requests a redraw.
 * onDraw() then rereads preferences to set the vertical scale and draws, in order, the grid, the
 * gradient fill under series 0, series 1 and up, and series 0's line. The newest sample (index 0)
 * sits at the right edge, each older sample one pixel further left, and speed s maps to y = height
 * * (1 - s / mMaxSpd).
 */
package jp.welvitor.android.gpsspeedgraph;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import jp.welvitor.android.gpsspeedgraph.util.UnitUtil;

/**
 * グラフを描画する
 */
public class Graph extends View {
	/** コンテキスト */
	private Context mCtx;

	/** サービス */
	private GpsSpeedService gpss;
	
	/** ディスプレイの最も長い辺のサイズ */
	private int mDisplayLongestSide;

	/** サービスから取得した履歴 */
	private ArrayList<Float>[] mSpds;
	/** 履歴数 */
	private static long mCount = 0l;

	/** 履歴中の最大速度 */
	private float mViewMaxSpd = 0.0f;

	/** フォントサイズ */
	private float mFontsize = 10.0f;
	/** グラフの表示最大速度 */
	private float mMaxSpd = 130.0f;
	
	/** 文字の高さ */
	private int mCharHeight = (int)(mFontsize / 2);
	/** 速度目盛の表示幅 */
	private int mSpdSpace = (int)(mFontsize * 5 / 2);
	
	/** SharePreference */
	private SharedPreferences mSP;
	/**
	 * Factor that turns a stored speed into the displayed value: the preferred-unit conversion of
	 * 1.0, times 3 when EnableCharCustom is on; recomputed on each onDraw.
	 */
	private float mTSpdUnit = 1.0f;

    public Graph(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
    /**
     * The context must be the GpsSpeedGraph activity, since it is cast to both GpsSpeedGraph and
     * Activity here.
     */
    public Graph(Context context,Location loc) {
		super(context);
		mCtx = context;
		gpss = ((GpsSpeedGraph)mCtx).getGpss();

		mDisplayLongestSide = Math.max(((Activity)mCtx).getWindowManager().getDefaultDisplay().getWidth()
							, ((Activity)mCtx).getWindowManager().getDefaultDisplay().getHeight());

		mFontsize = mCtx.getResources().getDimension(R.dimen.font_size_GraphSpeed);
		// Recomputed because the field initializers ran with the default font size of 10.
		mCharHeight = (int)(mFontsize / 2);
		mSpdSpace = (int)(mFontsize * 5 / 2);
		mSP = PreferenceManager.getDefaultSharedPreferences(mCtx);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Graphの描画
     */
    public void draw(){
		// The service can be unavailable at construction, so it is fetched again here until it is
		// non-null.
		if(gpss == null){
			gpss = ((GpsSpeedGraph)mCtx).getGpss();
		}

		// サービスから履歴データを取得する
		mSpds = gpss.getHistSpds();
		mCount = gpss.getHistCount();
		
		updateSpd();
    	
		invalidate();	// 描画要求を出す
    }

    /**
     * 描画内容のリセット
     * ＃未サポート
     */
	public void reset(){
	}
    
	/*
	 * 描画処理
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("DEBUG", "DrawGraph");
		
		// Preferences are read on every redraw, so changes take effect on the next frame without
		// notification.
		boolean autoMaxSpd = mSP.getBoolean("AutoMaxSpd", true);	// 自動最大速度の設定
		
		boolean customspeed = mSP.getBoolean("EnableCharCustom", false);
		float enlarge = 1.0f;
		if (customspeed) {
			enlarge = 3.0f;
		}
		
		mTSpdUnit = UnitUtil.toPrefSpeedUnit(mCtx, mSP, 1.0f) * enlarge;
		float limitSpeed = Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60"));

		// Example: MaxSpd "70.0" gives 80; with auto scaling and mSpds[1].get(0) = 25 at unit 3.6,
		// 90 + 10 = 100 becomes the scale; with the limit of 60 enabled, min(90, 60) + 10 = 70 and
		// the scale stays 80.
		mMaxSpd = Float.parseFloat(mSP.getString("MaxSpd", "70.0")) + 10.0f;		// 最大速度の設定
		if (mSpds != null && autoMaxSpd && mSpds[1].size() > 0) {	// 最大平均
			// 表示する最大速度を超えないよう
			float uMaxSpeed = mSpds[1].get(0) * mTSpdUnit;
			if (mSP.getBoolean("EnableDispMaxSpdLimit", false)) {	// 最高速度範囲を超えない
				uMaxSpeed = Math.min(uMaxSpeed, limitSpeed);
			}
			mMaxSpd = Math.max(mMaxSpd, uMaxSpeed + 10.0f);
		}

		// グリッドの描画
		drawGrid(canvas);

		// 移動平均線のグレディエーション
		drawSpeedGradient(canvas);

		// 最高平均の線の描画
		drawMaxAvgSpeedGraph(canvas);
		
		// 移動平均線の描画
		drawSpeedGraph(canvas);

	}

	/**
	 * 表示する縦軸の最大値のアップデート
	 */
	private void updateSpd() {
		// Reset first so the value reflects only the current history, not an earlier call.
		mViewMaxSpd = 0.0f;
		// 履歴の同時更新で失敗した場合は最大5回まで試行する
		for(int idx = 0; idx < 5; idx++){
			try{
				for(Float spd : mSpds[0]){
					if(spd != null && spd > mViewMaxSpd){
						mViewMaxSpd = spd;
					}
				}
				break;
			}catch(ConcurrentModificationException e){
			}
		}
	}
	
	/**
	 * 移動平均線の描画
	 * @param canvas
	 */
	private void drawSpeedGraph(Canvas canvas) {
		// 移動平均の色などの描画設定
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.YELLOW);
		p.setStrokeWidth(2);
		
		float maxspd = mMaxSpd;
		float limitSpeed = Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60"));
		boolean isLimitSpeed = mSP.getBoolean("EnableDispMaxSpdLimit", false);
		
		// 移動平均線の描画
		if(mSpds != null){
			// Stops at the list end, at the first null entry, or where x would run into the
			// speed-label column at the left.
			for(int idx = 1; idx < mSpds[0].size() && mSpds[0].get(idx) != null && idx < getWidth() - mSpdSpace; idx++){
				Float pspd = mSpds[0].get(idx - 1) * mTSpdUnit;
				Float spd = mSpds[0].get(idx) * mTSpdUnit;
				// 表示上限速度を超えないようにする
				if (isLimitSpeed) {
					pspd = Math.min(pspd, limitSpeed);
					spd = Math.min(spd, limitSpeed);
				}
				// Each segment joins sample idx-1 at x = width-idx+1 to sample idx one pixel to
				// its left.
				canvas.drawLine(getWidth() - idx	+ 1,
								getHeight() * (1 - pspd / maxspd),
								getWidth() - idx,
								getHeight() * (1 - spd / maxspd),
								p);
			}
		}
	}

	/**
	 * 移動平均線の色
	 * @param canvas
	 */
	private void drawSpeedGradient(Canvas canvas) {
		// 移動平均の色のグレディエーション
		Shader sd = new LinearGradient(1f, getHeight() * (1 - mViewMaxSpd / mMaxSpd), 1f, getHeight(),
				Color.argb(170, 255, 255, 0),
				Color.argb(60, 255, 255, 0),
				Shader.TileMode.CLAMP);
		Paint gp = new Paint();
		gp.setShader(sd);
		gp.setStyle(Paint.Style.FILL);
		
		
		float maxspd = mMaxSpd;
		float limitSpeed = Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60"));
		boolean isLimitSpeed = mSP.getBoolean("EnableDispMaxSpdLimit", false);
		
		// 移動平均線の描画
		if(mSpds != null){
			for(int idx = 1; idx < mSpds[0].size() && mSpds[0].get(idx) != null && idx < getWidth() - mSpdSpace; idx++){
				Float pspd = mSpds[0].get(idx - 1) * mTSpdUnit;
				Float spd = mSpds[0].get(idx) * mTSpdUnit;

				if (isLimitSpeed) {
					pspd = Math.min(pspd, limitSpeed);
					spd = Math.min(spd, limitSpeed);
				}
				// A one-pixel-wide quadrilateral from the speed line down to the bottom edge, so
				// the columns together fill the area under the curve.
				Path path = new Path();
				path.moveTo(getWidth() - idx + 1, getHeight() * (1 - pspd / maxspd));
				path.lineTo(getWidth() - idx, getHeight() * (1 - spd / maxspd));
				path.lineTo(getWidth() - idx, getHeight());
				path.lineTo(getWidth() - idx + 1, getHeight());
				path.close();
				
				canvas.drawPath(path , gp);
			}
		}
	}
	
	/**
	 * 最高速度、最高平均の線の表示
	 * @param canvas
	 */
	private void drawMaxAvgSpeedGraph(Canvas canvas) {
		Paint [] pl	= new Paint[4];							// 最大瞬間、最大平均の色などの描画設定
		for(int idx = 0; idx < pl.length; idx++){
			pl[idx] = new Paint();
			pl[idx].setAntiAlias(true);
			pl[idx].setStrokeWidth(2);
		}
		// pl[0] is never used by the loop below, which starts at series 1; series 1 to 3 are red,
		// blue and green.
		pl[0].setColor(Color.YELLOW);
		pl[1].setColor(Color.RED);
		pl[2].setColor(Color.BLUE);
		pl[3].setColor(Color.GREEN);

		float maxspd = mMaxSpd;
		float limitSpeed = Float.parseFloat(mSP.getString("LimitDispMaxSpd", "60"));
		boolean isLimitSpeed = mSP.getBoolean("EnableDispMaxSpdLimit", false);
		
		// 最大瞬間、最大平均の線の描画
		if(mSpds != null){
			// Series 0 is skipped here because drawSpeedGraph draws it afterwards, on top.
			for(int sidx = 1; sidx < mSpds.length; sidx++){
				for(int idx = 1; idx < mSpds[sidx].size() && mSpds[sidx].get(idx) != null && idx < getWidth() - mSpdSpace; idx++){
					Float pspd = mSpds[sidx].get(idx - 1) * mTSpdUnit;
					Float spd = mSpds[sidx].get(idx) * mTSpdUnit;
					if (isLimitSpeed) {
						pspd = Math.min(pspd, limitSpeed);
						spd = Math.min(spd,  limitSpeed);
					}
					canvas.drawLine(getWidth()  - idx + 1,
									getHeight() * (1 - pspd / maxspd),
									getWidth()  - idx,
									getHeight() * (1 - spd / maxspd),
									pl[sidx]);
				}
			}
		}
	}

	/**
	 * グリッドの描画を行う
	 * @param canvas
	 */
	private void drawGrid(Canvas canvas) {
		/*
		 * 定数
		 */
		// 速度目盛とその間隔
		final float fontsize	= mFontsize;				// 速度の文字サイズ
		final float maxspd		= mMaxSpd;					// 表示最大速度
		float interval			= 10.0f;					// Y軸の線間隔
		final int chH			= mCharHeight;				// 文字の高さ
		final int SpdSpace		= mSpdSpace;				// 速度目盛の表示幅
		
		Paint p	= new Paint();
		p.setAntiAlias(true);	// アンチエイリアス:有効
		p.setColor(Color.WHITE);// 線の色:白
		// フォントサイズ
		p.setTextSize(fontsize);
		p.setTypeface(Typeface.MONOSPACE);	// 固定幅

		/*
		 * 縦軸の目盛描画
		 */
		// Draw Line
		int idx;
		// 文字が重ならないよう線間隔を10の倍数で広げる
		interval = (float)Math.ceil(chH * 1.5 * maxspd / (getHeight() * interval)) * interval;
		// Labels go on every second gridline.
		float cInterval2 = interval * 2;							// Y軸の字間隔
		for(idx = 0; idx *interval < maxspd; idx++){	// 目盛1
			canvas.drawLine(SpdSpace,
							getHeight() * (1 - idx * interval / maxspd),
							getWidth(),
							getHeight() * (1 - idx * interval / maxspd),
							p);
		}
		// Draw Text
		for(idx = 0; idx *cInterval2 < maxspd; idx++){	// 目盛2
			// The %4d format right-aligns the label in a width of four digits, and chH/2 lowers
			// the text so it is centred on its gridline.
			canvas.drawText(String.format("%4d",(int)cInterval2 * idx), 0.0f, chH/2 + getHeight() * (1 - idx * cInterval2 / maxspd), p);
		}

		/*
		 * 縦軸の境界線描画
		 */
		canvas.drawLine(SpdSpace, 0, SpdSpace, getHeight(), p);
		if(mSpds != null){
			for(idx = 1; idx < mSpds[0].size() && mSpds[0].get(idx) != null && idx < getWidth() - mSpdSpace; idx++){
				// Ties the time markers to the total sample count, so they move left with the
				// data; with mCount 125 they fall at idx 5, 65, 125 and so on.
				if((idx - mCount) % 60 == 0){
					canvas.drawLine(getWidth() - idx	+ 1,
									0,
									getWidth() - idx	+ 1,
									getHeight(),
									p);
				}
			}
		}

		/*
		 * 縁取り
		 */
		canvas.drawLine(0, 0, 0, getHeight(), p);
		// The four lines outline the whole view.
		canvas.drawLine(0, getHeight(), getWidth(), getHeight(), p);
		canvas.drawLine(getWidth(), getHeight(), getWidth(), 0, p);
		canvas.drawLine(getWidth(), 0, 0, 0, p);
	}
}
