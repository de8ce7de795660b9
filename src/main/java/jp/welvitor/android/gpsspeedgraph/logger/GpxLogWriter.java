/*
 * Writes one GPX 1.0 track per recording session under the GPX folder. start opens a timestamped
 * .gpx file and writes the XML declaration, the gpx root with its namespaces, the start time, an
 * empty bounds element, and open trk and trkseg elements. Each rec adds one trkpt inside that
 * segment, and end closes the open elements in reverse order, ends the document and closes the
 * file. The shared preference LogGpxEnable gates the writer. A session with no rec is deleted at
 * end, and a failure deletes the file through abort and is rethrown as a RuntimeException.
 */
package jp.welvitor.android.gpsspeedgraph.logger;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Xml;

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

import org.xmlpull.v1.XmlSerializer;

public class GpxLogWriter extends BasicLogWriter {

	protected XmlSerializer mSerializer;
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
	 * Reassigned in start and in each rec, so each time element holds the moment of the call that
	 * wrote it.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));	// 記録時刻
	private SharedPreferences mSP;	/**	設定情報 */

	// 継承先のコンストラクタ
	public GpxLogWriter(GpsSpeedService gps){
		super(gps);
		// init runs after super, so the folder name and extension exist before start builds the
		// path.
		init();
		mSP = PreferenceManager.getDefaultSharedPreferences(mGps);
	}

	protected void init() {
		LOG_FOLDER_NAME = "GPX";
		LOG_FILE_EXTENSION = "gpx";
	}

	@Override
	public String getName() {
		return "GPX";
	}

	@Override
	public boolean canExecute() {
		return mSP.getBoolean("LogGpxEnable", false);
	}

	@Override
	public void disable() {
		mSP.edit().putBoolean("LogGpxEnable", false).commit();
	}

	/**
	 * Does nothing while recording, so GpsLogger can call it before every rec. The serializer is
	 * created here, so rec and end depend on start having run first.
	 */
	@Override
	public void start() {
		// 記録中は処理を行わない
		if(!mIsRecording){
			// 記録開始時刻を作成
			mCalendar = Calendar.getInstance();
			mStartTime =  mCalendar.getTime();
	        mIsEmpty = true;

	        //　XmlSerializerのインスタンスを取得する
	        mSerializer = Xml.newSerializer();
	        // ログファイルを保存するフォルダのパスを取得、ログファイルのパスを作成
			// GPS開始時間と日付。で識別する
			mLogFilePath = createLogPath() + "/" + getLogFileName(Calendar.getInstance().getTime());

			// ファイルを開く。バッファサイズは10万バイトとする。
			try {
				mOutput = new FileOutputStream(mLogFilePath);
				mOutputWriter = new OutputStreamWriter(mOutput);
				mWriter = new BufferedWriter(mOutputWriter, 100000);

				// 記録中にセット
				mIsRecording = true;

				//　出力先を設定する
				mSerializer.setOutput(mWriter);
				
				//ここからドキュメント開始
				mSerializer.startDocument("UTF-8", true); 
				
				//ここからルートタグ。ネームスペースはGPX 1.0のもの。
				mSerializer.startTag("", "gpx");
				// These root attributes are written before any child tag, because attributes must
				// follow startTag directly.
				mSerializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/0");
				mSerializer.attribute("", "version", "1.0");
				mSerializer.attribute("", "creator", "GpsSpeedGraph");
				mSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
				mSerializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd");

				// 記録開始時刻を記録させる
				mSerializer.startTag("", "time");
				// mCalendar was set at the top of start, so this records the session start time.
				mSerializer.text(getTimeStr());
				mSerializer.endTag("", "time");

				// boundsタグ（中身は空）
				mSerializer.startTag("", "bounds");
				// The bounds element is written with no attributes and left empty.
				mSerializer.endTag("", "bounds");

				//ここから経路開始タグ
				mSerializer.startTag("", "trk");
				//セグメントタグを開始させる
				mSerializer.startTag("", "trkseg");
			} catch (Exception e) {
				// abort closes the writer and deletes the partial file before the rethrow.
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
	
			// Each trkpt holds lat and lon attributes plus ele, time, course, speed and src, in the
			// order GPX 1.0 gives them.
			Location lc = mGps.getLocation();

			//	記録中の時だけトレース情報を記録する
			if (mIsRecording) {
				//地図情報を書き込む
				//トラックポイントタグ開始
				mSerializer.startTag("", "trkpt");
				//各種属性値を格納
				mSerializer.attribute("", "lat", Double.toString(lc.getLatitude()));
				mSerializer.attribute("", "lon", Double.toString(lc.getLongitude()));
	
				//elevationタグは高度
				mSerializer.startTag("", "ele");
				// The altitude is written with the boxed value's toString, so its format follows
				// that type.
				mSerializer.text(mGps.getAltitude().toString());
				mSerializer.endTag("", "ele");
				// 各場所で計測した時刻を記録させる
				mSerializer.startTag("", "time");
				mSerializer.text(getTimeStr()); 
				mSerializer.endTag("", "time");
				//courseタグは進行方角
				mSerializer.startTag("", "course");
				mSerializer.text(Double.toString(mGps.getBearing()));
				mSerializer.endTag("", "course");
				//Speedタグは速度(m/秒)
				mSerializer.startTag("", "speed");
				// Speed comes straight from the Location in m/s, unlike the km/h statistics the
				// CSV log takes from the service.
				mSerializer.text(Double.toString(lc.getSpeed()));
				mSerializer.endTag("", "speed");
				//srcタグは取得元
				mSerializer.startTag("", "src");
				mSerializer.text("gps");
				mSerializer.endTag("", "src");
				//トラックポイントタグ終わり
				mSerializer.endTag("", "trkpt");
			}
		} catch (Exception e) {
			abort();
			throw new RuntimeException(e);
		}
		return;
	}

	/**
	 * Tags must be closed in the reverse of their opening in start (trkseg, trk, gpx) before
	 * endDocument, or the serializer rejects the document.
	 */
	@Override
	public void end() {
		try {
			// 記録中の場合は以下の処理をする
			if (mIsRecording) {
	
				//セグメントタグを終わらせる
				mSerializer.endTag("", "trkseg");
				//トラックタグを終わらせる
				mSerializer.endTag("", "trk");
				//ルートタグを終わらせる
				mSerializer.endTag("", "gpx");
				//最後となるので、endDocumentを呼び出す
				mSerializer.endDocument();
	
				// 記録を終わるのでWriterを閉じる
				mWriter.close();
				mIsRecording = false;
	
				// 記録中なのに記録データが空っぽの場合には、記録を開始する前にStop操作をかけたと判断して
				// 出力ファイルを削除する
				if (mIsEmpty){
	
					// 出力ファイルを削除
					File f = new File(mLogFilePath);
					// Only the header elements were written, so the file is removed rather than
					// kept as an empty track.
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

	// 時刻をタイムゾーン付きで生成する
	protected String parseTimeStr(Date d){
		// Local time in ISO form; the zone is appended separately, below.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// タイムゾーン(+hhmm)の時と分の間に:を挟み込む
		final SimpleDateFormat tzf = new SimpleDateFormat("Z");
		// Pattern Z gives an offset such as +0900; splitting it after three characters and joining
		// with a colon gives +09:00, the form that GPX time values use.
		String tzs = tzf.format(d).substring(0, 3) + ":" + tzf.format(d).substring(3);

		return df.format(d) + tzs;
	}
	
	// 時刻をタイムゾーン付きで生成する
	protected String parseTimeStr(long tTime){
		// tTime is milliseconds since the epoch, as new Date expects.
		Date d =  new Date(tTime);

		return parseTimeStr(d);
	}
}
