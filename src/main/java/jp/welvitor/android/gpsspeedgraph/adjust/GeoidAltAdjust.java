package jp.welvitor.android.gpsspeedgraph.adjust;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * ジオイドの高さを考慮にいれて高度を取得する
 * ジオイドの高さを取得するクラス
 */
public class GeoidAltAdjust {
	/** ジオイド高さ記録ファイル名(2分割している) */
	private static final String EGM96_1_FNAME ="WW15MGH_1.DAC";
	private static final String EGM96_2_FNAME ="WW15MGH_2.DAC";

	/** 格納サイズの定義 */ 
	/** 記録単位[byte] */
	private static final int EGM96_DATA_SIZE = 2;
	/** 緯度1度当たり記録している数 */
	private static final int EGM96_DATA_NUM_EVERY_LAT = 4;
	/** ファイル容量サイズ[byte] */
	private static final long EGM96_FSIZE = 
		(360 *	/* 360度 * */
		EGM96_DATA_NUM_EVERY_LAT * /* 1度当たりの記録数 * */
		(180 * EGM96_DATA_NUM_EVERY_LAT + 1)) * /* (180度 * 1度当たりの記録数 + 1) * */ 
		EGM96_DATA_SIZE; /* データサイズ(byte) */

	/** 地球の赤道一周距離[km] */
	private static final int EARTH_CIRCUIT = 40075;
	/** バッファサイズ */
	private static final int BUFF_LAT_DIST = 200; /* [Km] */
	/** バッファに保持する緯度方向の行数 */
	private static final int BUFF_LAT_SIZE = 2;
	private static final int BUFF_LON_RECORD_SIZE = 
		360 *						/* 360度 * */
		EGM96_DATA_NUM_EVERY_LAT;	/* 1度にあたり記録数 * */

	private static final long UNCOMPRESS_DATA_MAX = 0x100000; /** ファイル分割の区切り[byte] */
	private static final int BUFF_LON_SIZE = BUFF_LON_RECORD_SIZE;

	private byte[]	mEgm= new byte[BUFF_LON_SIZE * BUFF_LAT_SIZE * EGM96_DATA_SIZE]; /* データ */
	private boolean	mIsReadEgm = false;				/** ジオイドデータ読み込み済みフラグ */

	/** どこの座標をバッファに取得しているか */
	private int fLatIdx, fLonIdx, eLatIdx,  eLonIdx;
	private Context mCtx;			/** コンテキスト */

	public GeoidAltAdjust(Context ctx){
		mCtx = ctx;
	}

	/**
	 * Joins two bytes high-first into a signed 16-bit value: the high byte keeps its sign, the low
	 * byte is masked to 0..255. Example: h=0xFF, l=0x38 gives -256 | 56 = -200.
	 */
	private int calcGeoidValue(byte h, byte l){
		// 2byteの符号付き値を計算する
		return ((h << 8) & ~0xff) | (l & 0x000000ff);
	}

	/**
	 * Expects lat in -90..90 and lon in 0..360; an IOException becomes a RuntimeException.
	 */
	public void readGeoidFile(float lat, float lon)
	{
		// Grid index is 4 cells per degree, latitude counted from +90 downward. Example: lat 35.5
		// gives (90-35.5)*4 = 218; lon 139.7 gives 558.
		int fLat, fLon;
		int idx, endIdx;
		AssetManager am = mCtx.getAssets();

		/* lat:-90~90[deg]を0~720に変換 */
		fLat = (int)((-lat + 90)*EGM96_DATA_NUM_EVERY_LAT);
		/* lon:0~360[deg]を0~1439に変換 */
		fLon = (int)(lon*EGM96_DATA_NUM_EVERY_LAT);

		try {
			/* 調査開始位置を決定 */
			fLatIdx = Math.max(fLat - (BUFF_LAT_SIZE/2), 0);

			fLonIdx = Math.max(fLon - (BUFF_LON_SIZE/2), 0);

			/* 調査終了位置を決定*/
			eLatIdx = Math.min(fLatIdx + BUFF_LAT_SIZE, BUFF_LAT_SIZE); 
			// eLatIdx, eLonIdx and endIdx only feed logging; the bounds check in getGeoid uses the
			// buffer length instead.
			eLonIdx = Math.min(fLonIdx + BUFF_LON_SIZE, BUFF_LON_SIZE);

			Log.d("GeoidAltAdjust.readGeoidFile", "fLatIdx:" + fLatIdx + "," + "fLonIdx:" + fLonIdx);

			/* 読み取り開始 */
			InputStream st = null;
			// Byte offset into the whole table, one row being 1440 values. Example: fLatIdx 1,
			// fLonIdx 0 gives 1440*2 = 2880.
			idx = ((fLatIdx * BUFF_LON_RECORD_SIZE) + fLonIdx)*EGM96_DATA_SIZE;
			Log.d("GeoidAltAdjust.readGeoidFile", "idx:" + idx + " / " + EGM96_FSIZE);
			endIdx = ((((fLatIdx + 1) * BUFF_LON_RECORD_SIZE) + fLonIdx)*EGM96_DATA_SIZE - 1);
			Log.d("GeoidAltAdjust.readGeoidFile", "endIdx:" + endIdx + " / " + EGM96_FSIZE);
			if(idx < UNCOMPRESS_DATA_MAX)
				st = am.open(EGM96_1_FNAME);
			else{
				st = am.open(EGM96_2_FNAME);
				// Offsets past the split point are rebased to the start of the second asset file.
				idx = idx - (int)UNCOMPRESS_DATA_MAX;
			}   
			/* データ読み込み */
			// skip and read may do less than asked, so each goes on until done or the file ends.
			for(long n = idx, s; n > 0 && (s = st.skip(n)) > 0; n -= s);
			int len = 0;
			for(int n; len < mEgm.length && (n = st.read(mEgm, len, mEgm.length - len)) > 0; len += n);
			st.close();
			// Rows that run past the split point are read on from the start of the second file.
			if(idx + len == UNCOMPRESS_DATA_MAX){
				st = am.open(EGM96_2_FNAME);
				for(int n; len < mEgm.length && (n = st.read(mEgm, len, mEgm.length - len)) > 0; len += n);
				st.close();
			}
			mIsReadEgm = true;
		} catch (IOException e) {
			// エラー処理を記述
			e.printStackTrace();
			// 取得できない場合は測定不可とする
			throw new RuntimeException("Geoid table read failed");
		}
	}

	/* 
	 * ジオイド高を取得する
	 * @param lat 緯度
	 * @param lon 経度
	 * @return ジオイド高 
	 */
	public float getGeoid(float lat, float lon){
		int fLat, fLon, idx;

		/* 緯度経度を範囲内に正規化する */
		while(lat < -90.0f){
			// Brings lat into [-90, 90) and lon into [0, 360) before indexing, since the grid has
			// no negative longitudes.
			lat += 180.0f;
		}

		while(90.0f <= lat){
			lat += -180.0f;
		}

		while(lon < 0.0f){
			lon += 360.0f;
		}

		while(360.0f <= lon){
			lon += -360.0f;
		}

		// Repeats until the point's offset falls inside the buffered rows, reloading around the
		// point whenever it does not.
		while(true){
			/* lat:-90~90[deg]を0~720に変換 */
			fLat = (int)((-lat + 90)*EGM96_DATA_NUM_EVERY_LAT);
			/* lon:0~360[deg]を0~1439に変換 */
			fLon = (int)(lon*EGM96_DATA_NUM_EVERY_LAT);

			// Offsets relative to the buffer origin; negative means the point lies before the
			// buffered rows.
			fLat = fLat - fLatIdx;
			fLon = fLon - fLonIdx;
			/* バッファ内の位置を求める */
			idx = ((fLat * BUFF_LON_SIZE) + fLon) * EGM96_DATA_SIZE;

			Log.d("GeoidAltAdjust.getGeoid", "lat:" + lat + ","+ "lon:" + lon);

			Log.d("GeoidAltAdjust.getGeoid", "latIdx:" + fLat + ","+ "lonIdx:" + fLon + ",idx:" + idx);

			/* 一度も読み込みを行っていないか、範囲外の場合データがない */
			if((mIsReadEgm == false) ||
					(fLat < 0) || (fLon < 0) ||
					(idx + 1 >= mEgm.length)){
				readGeoidFile(lat, lon);
			}else
				break;
		}
		Log.d("GeoidAltAdjust.getGeoid", "mEgm1:" + mEgm[idx] + ","+ "mEgm2:" +mEgm[idx+1]);
		int geoid = calcGeoidValue(mEgm[idx], mEgm[idx+1]);

		// Raw values are hundredths, so 1234 gives 12.34.
		return geoid/100.0f;
	}

	/* 
	 * ジオイド高を加味した標高を求める
	 * @param lat 緯度
	 * @param lon 経度
	 * @param alt 標高
	 * @return ジオイド高を加味した標高
	 */
	public float calcAltitude(float lat, float lon, float alt){
		// Returns the given altitude minus the geoid height at that point.
		return alt - getGeoid(lat, lon);
	}
}
