/*
 * Owns a fixed list of log writers (GPX, KML and CSV) and drives them together. start, rec and end
 * each loop over every writer. A writer is called only if its canExecute preference is on; if it
 * is off, a writer that is still recording is ended, so switching a format off mid-session closes
 * its file. A RuntimeException from one writer disables it, logs it and shows a toast with the
 * writer's name, and the loop goes on to the rest.
 */
package jp.welvitor.android.gpsspeedgraph.logger;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import jp.welvitor.android.gpsspeedgraph.GpsSpeedService;
import jp.welvitor.android.gpsspeedgraph.R;

/** サービス内でGPS位置情報の各種データ記録を管理する
 * ・記録形式ごとのログ出力クラスは、ここでハードコーディングで準備する
 * */

public class GpsLogger {
	/** 変数宣言 */
	ArrayList<BasicLogWriter> mLW = new ArrayList<BasicLogWriter>();	// ログ出力クラスのリスト
    GpsSpeedService mGps;								// 記録する値を取得するサービス

	/** コンストラクタ */
	public GpsLogger(GpsSpeedService gps){
		// 一旦、コンテキストを保存
		mGps = gps;

	    initLogWriter();
	}

	/** ログ出力クラスの作成 */
	private void initLogWriter(){
		// This order sets the order in which the writers are processed and in which any failure
		// toasts appear.
		mLW.add(new GpxLogWriter(mGps));
		mLW.add(new KmlLogWriter(mGps));
		mLW.add(new CsvLogWriter(mGps));
	}

	/** 処理を開始させる */
	public void start(){
		
		// 各ログファイルを作成する
		for(BasicLogWriter lw : mLW){
			try{
				if(lw.canExecute()){
					lw.start();
				}else{
					checkEnd(lw);
				}
			}catch(RuntimeException e){	// 例外時は処理を無効にする
				// disable turns the writer's preference off, so canExecute is false from then on
				// and the writer is skipped until it is enabled again.
				lw.disable();			// 処理を無効にさせる
				// エラートースト表示
				Log.d("GpsLogger", e.toString());
				Toast.makeText(mGps,  lw.getName() + mGps.getString(R.string.LGpsLoggerAborted), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** 処理における記録処理 */
	public void rec(){
		// 各ログにデータを記録する
		for(BasicLogWriter lw : mLW){
			try{
				if(lw.canExecute()){
					// start is skipped by a writer that is already recording, so this opens a file
					// only for a writer enabled since the last point, and rec then writes to it.
					lw.start();
					lw.rec();
				}else{
					checkEnd(lw);
				}
			}catch(RuntimeException e){	// 例外時は処理を無効にする
				lw.disable();			// 処理を無効にさせる
				// エラートースト表示
				Log.d("GpsLogger", e.toString());
				Toast.makeText(mGps,  lw.getName() + mGps.getString(R.string.LGpsLoggerAborted), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** 処理を終了させる */
	public void end(){
		// 各ログを終了させる
		for(BasicLogWriter lw : mLW){
			try{
				if(lw.canExecute()){
					// Only enabled writers get end here; disabled ones are ended through checkEnd
					// if they are still recording.
					lw.end();
				}else{
					checkEnd(lw);
				}
			}catch(RuntimeException e){	// 例外時は処理を無効にする
				lw.disable();			// 処理を無効にさせる
				// エラートースト表示
				Log.d("GpsLogger", e.toString());
				Toast.makeText(mGps,  lw.getName() + mGps.getString(R.string.LGpsLoggerAborted), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles a setting changed during recording: the writer is now off but its file is still
	 * open, so end finalizes it.
	 */
	private void checkEnd(BasicLogWriter lw){
		// 途中で設定変更させた場合に対応する
		if(lw.isRecording()){
			lw.end();
		}
	}

}
