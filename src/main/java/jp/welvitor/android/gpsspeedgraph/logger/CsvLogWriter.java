/*
 * Writes one CSV log per recording session under the CSV folder. start opens a timestamped file
 * and writes a 14-column header, each rec appends one row of position and statistics taken from
 * the service, and end closes the file. The shared preference LogCsvEnable decides whether the
 * writer runs, and disable clears it so that a failed writer stays off. If end comes before any
 * rec, the file is deleted. A failure in start, rec or end goes through abort, which closes and
 * deletes the file, and is then rethrown as a RuntimeException.
 */
package jp.welvitor.android.gpsspeedgraph.logger;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.welvitor.android.gpsspeedgraph.GpsSpeedService;

public class CsvLogWriter extends BasicLogWriter {

	protected BufferedWriter mWriter;			// ファイル書き込みクラス
	protected OutputStream mOutput;
	protected OutputStreamWriter mOutputWriter;
	protected String mLogFilePath;			// ログファイルの出力パス（フォルダパスではないので注意）
	protected Date mStartTime = null;		// 記録開始時刻（ローカルタイム）
	/**
	 * start resets this to true and rec clears it; end deletes the file while it is still true.
	 */
	protected boolean mIsEmpty = true;		// データが空と一緒＝先頭用データのみ

	/**
	 * Reassigned in start and in each rec, so getTimeStr gives the moment of the latest of those
	 * calls, which is the time of the row being written.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		// 記録時刻
	private SharedPreferences mSP;	/**	設定情報 */

	// 継承先のコンストラクタ
	public CsvLogWriter(GpsSpeedService gps){
		super(gps);
		// init runs after super, so the folder name and extension are set before any path is
		// built. It is protected, so a subclass can change both.
		init();
		mSP = PreferenceManager.getDefaultSharedPreferences(mGps);
	}

	protected void init() {
		LOG_FOLDER_NAME = "CSV";
		LOG_FILE_EXTENSION = "csv";
	}

	@Override
	public String getName() {
		return "CSV";
	}

	@Override
	public boolean canExecute() {
		return mSP.getBoolean("LogCsvEnable", false);
	}

	@Override
	public void disable() {
		mSP.edit().putBoolean("LogCsvEnable", false).commit();
	}

	/**
	 * Does nothing while recording, which lets GpsLogger.rec call start before every rec without
	 * reopening the file.
	 */
	@Override
	public void start() {
		// 記録中は処理を行わない
		if(!mIsRecording){
			// 記録開始時刻を作成
			mCalendar = Calendar.getInstance();
			mStartTime =  mCalendar.getTime();
	        mIsEmpty = true;

			// ログファイルを保存するフォルダのパスを取得、ログファイルのパスを作成
			// GPS開始時間と日付。で識別する
			mLogFilePath = createLogPath() + "/" + getLogFileName(Calendar.getInstance().getTime());

			// ファイルを開く。バッファサイズは10万バイトとする。
			try {
				mOutput = new FileOutputStream(mLogFilePath);
				mOutputWriter = new OutputStreamWriter(mOutput);
				// Rows sit in this 100000-char buffer and reach the file when it fills or when the
				// writer is closed.
				mWriter = new BufferedWriter(mOutputWriter, 100000);

				// 記録中にセット
				mIsRecording = true;

				// 記録したデータの情報を記録
				String[] maps = {"DateTime", "Latitude", "Longitude", "Altitude(meter)", "Bearing(deg)", "Error(meter)", "Speed(km/h)", "MaxSpeed(km/h)", "MoveAverageSpeed(km/h)", "AverageSpeed(km/h)", "TotalTime(sec)", "MoveTime(sec)", "StopTime(sec)", "TotalDistance(km)"};
				// Commas go between fields but not after the last one, so the 14 names give 13
				// commas.
				for(int i = 0 ; i < maps.length; i++){
					// 記録開始時のみ項目名称を書き込む
					mWriter.write(maps[i]);
					if((i + 1) < maps.length){
						mWriter.write(",");
					}
				}
				mWriter.write("\n");
			} catch (Exception e) {
				// abort closes and deletes the half-made file before the rethrow; GpsLogger
				// catches the RuntimeException and disables this writer.
				abort();
				throw new RuntimeException(e);
			}
		}

		return;
	}

	@Override
	public void rec() {

		try {
			// This is set before the mIsRecording check, so any rec call marks the session as
			// non-empty.
			mIsEmpty = false;
			//記録時刻を作成
			mCalendar = Calendar.getInstance();
	
			Location lc = mGps.getLocation();

			//	記録中の時だけトレース情報を記録する
			if (mIsRecording) {
				//地図情報を書き込む
				Float acc = mGps.getAccuracy();
				// Values must stay in the header's column order. A null accuracy is written as
				// NaN, and the three time values are divided by 1000 with truncation to match the
				// seconds columns, so 61500 becomes 61.
				String[] maps = { getTimeStr(), 
						Double.toString(lc.getLatitude()),
						Double.toString(lc.getLongitude()),
						Double.toString(mGps.getAltitude().doubleValue()),
						Double.toString(mGps.getBearing()),
						Double.toString((acc != null)? acc.floatValue() : Double.NaN),
						Double.toString(mGps.getSpeed()),
						Double.toString(mGps.getMaxSpd()),
						Double.toString(mGps.getMAvgSpd()),
						Double.toString(mGps.getAvgSpd()),
						Long.toString(mGps.getTotalTime()/1000),
						Long.toString(mGps.getMoveTime()/1000),
						Long.toString(mGps.getStopTime()/1000),
						Double.toString(mGps.getDist())
								};
				for(int i = 0 ; i < maps.length; i++){
					mWriter.write(maps[i]);
					if((i + 1) < maps.length){
						mWriter.write(",");
					}
				}
				// 行末
				mWriter.write("\n");
			}
		} catch (Exception e) {
			abort();
			throw new RuntimeException(e);
		}
		return;
	}

	@Override
	public void end() {
		try {
			// 記録中の場合は以下の処理をする
			if (mIsRecording) {
	
				// 記録を終わるのでWriterを閉じる
				mWriter.close();
				mIsRecording = false;
	
				// 記録中なのに記録データが空っぽの場合には、記録を開始する前にStop操作をかけたと判断して
				// 出力ファイルを削除する
				if (mIsEmpty){
	
					// 出力ファイルを削除
					File f = new File(mLogFilePath);
					// Only the header was written, so the file is removed rather than kept as an
					// empty log.
					f.delete();
				}
			}
		} catch (Exception e) {
			abort();
			throw new RuntimeException(e);
		}

		// 終了と同時にデータの保存とかする
		this.write();

	}
	
	// 処理におけるデータの書き込み処理
	@Override
	protected void write(){
	}

	/**
	 * Called on failure: closes the writer if one was opened, clears the recording flag and
	 * deletes the file if it exists.
	 */
	@Override
	protected void abort() {
		try {
			// Writerを閉じてリソース開放
			if(mWriter!=null) mWriter.close();

			// 記録中のフラグを元に戻す
			mIsRecording = false;

			// 作成済みのファイルを削除する
			File f = new File(mLogFilePath);
			if(f.exists()){
				f.delete();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}


	/**
	 * 記録時刻のフォーマット済み文字列を返す
	 *
	 * @return フォーマット済みの日時文字列
	 */
	protected String getTimeStr(){

		// mCalendarはインスタンス生成時もしくは、現在時刻を基準に更新される
		Date d =  mCalendar.getTime();

		return parseTimeStr(d);
	}

	// 時刻を文字列に変換する
	protected String parseTimeStr(Date d){
		// Uses the device's default time zone and writes no zone offset.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return df.format(d);
	}
	
	// 時刻を文字列に変換する
	protected String parseTimeStr(long tTime){
		// tTime is milliseconds since the epoch, as new Date expects.
		Date d =  new Date(tTime);

		return parseTimeStr(d);
	}
}
