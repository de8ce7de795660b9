/*
 * Base for the log writers: it holds the service the values come from and the recording flag, and
 * it builds output paths from a folder name and extension that each subclass sets. The lifecycle
 * is abstract: canExecute gates a writer, start opens it, rec adds one record, end finishes it,
 * and abort discards it on failure. A subclass must set LOG_FOLDER_NAME and LOG_FILE_EXTENSION
 * before it calls createLogPath or getLogFileName, or the string "null" ends up in the path.
 */
package jp.welvitor.android.gpsspeedgraph.logger;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.welvitor.android.gpsspeedgraph.GpsSpeedService;

public abstract class BasicLogWriter {
	protected String APP_FOLDER_NAME = "GpsSpeedGraph";	// アプリ用フォルダ名
	protected String LOG_FOLDER_NAME = null;		// ロガー用フォルダ名
	protected String LOG_FILE_EXTENSION = null;	// ロガーのファイル拡張子
	protected GpsSpeedService mGps;

	/**
	 * Subclasses set this in start and clear it in end or abort; GpsLogger reads it through
	 * isRecording to end writers that were switched off.
	 */
	protected boolean mIsRecording = false;
	public boolean isRecording() {
		return mIsRecording;
	}

	/** @return 処理可能判別 */
	public abstract boolean canExecute();

	/** 処理不可とさせる */
	public abstract void disable();

	/** メッセージ出力用 */
	public abstract String getName();
	
	/** 処理を開始させる */
	public abstract void start();

    /** 処理における記録処理 */
	public abstract void rec();

	/** データの整合 */
	protected abstract void write();

	/** ファイルを中断して削除 */
	protected abstract void abort();
	
	/** 処理を終了させる */
	public abstract void end();	

	/**
	 * コンストラクタ
	 */
	public BasicLogWriter(GpsSpeedService gps){
		mGps = gps;
	}
	
	/**
	 * ログファイルを書き出すフォルダのフルパスを返す
	 *
	 * @return ログファイルを書き出すフォルダのフルパス
	 */
	protected String createLogPath(){
		// 保存先SDカード配下にｼｽﾃﾑで指定されているフォルダを取得
		final File sdDir = new File(Environment.getExternalStorageDirectory().getPath());
		// アプリの保存フォルダを作成
		File appDir = new File(sdDir.getAbsolutePath() + "/" + APP_FOLDER_NAME);
		// アプリ用のフォルダがない場合は作成
		if (!appDir.exists()){
			// mkdir creates only one level, so the app folder is made before the log folder inside
			// it.
			appDir.mkdir();
		}

		// ログ出力用フォルダを作成
		File logDir = new File(appDir.getAbsolutePath() + "/" + LOG_FOLDER_NAME);
		// ログ用のフォルダがない場合は作成
		if (!logDir.exists()){
			logDir.mkdir();
		}

		return logDir.getAbsolutePath();
	}

	/**
	 * Dateインスタンスを受け取り、その日時からログファイル名を返す
	 *
	 * @param date Dateインスタンス
	 * @return ログファイル名（yyyy_MM_dd_HH_mm_ss_SSS.拡張子）
	 */
	protected String getLogFileName(Date date){
		// A new formatter is built on each call. The SSS milliseconds field gives distinct names
		// to two starts within the same second.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
		return dateformat.format(date) + "." + LOG_FILE_EXTENSION;
	}
}
