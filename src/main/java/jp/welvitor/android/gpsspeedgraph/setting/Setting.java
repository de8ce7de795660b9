/*
 * Settings screen that loads one of two preference layouts and fills the alert-sound lists with a
 * bundled default plus the device's notification sounds. While the screen is resumed, a listener
 * checks each edited speed value against its range and against its paired value. A rejected value
 * brings up an error dialog and is reverted to the last accepted text, which the mPrev fields
 * keep. Results from speech recognition are MD5-hashed and matched against stored hashes to pick a
 * hidden command. The command then changes preferences, shows a dialog or opens a link, and plays
 * the notification sound.
 */
package jp.welvitor.android.gpsspeedgraph.setting;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import jp.welvitor.android.gpsspeedgraph.R;

public class Setting extends PreferenceActivity {
	private EditTextPreference mMaxSpdPre;
	private EditTextPreference mLimitDispMaxSpd;
	private ListPreference mUnitSpdPre;
	private ListPreference mUnitDistPre;
	private ListPreference mUnitAltitudePre;
	private Context mCtx;
	/**
	 * onActivityResult acts only on results carrying this request code.
	 */
	public static Integer REQCODE_URA_CMD=120001;

	private CheckBoxPreference mEnableMaxAlert;
	private CheckBoxPreference mEnableMinAlert;
	private EditTextPreference mAlertMaxSpeed;
	private EditTextPreference mAlertMinSpeed;
	private ListPreference mMaxAlertSound;
	private ListPreference mMinAlertSound;
	private CheckBoxPreference mEnableCharCustom;
	/**
	 * Each holds the last accepted text for its field; onCreate seeds it from the saved value, and
	 * the listener updates it on success and reverts to it on failure.
	 */
	private String mPrevAlertMinSpdStr;
	private String mPrevAlertMaxSpdStr;
	private String mPrevMaxSpdStr;
	private String mPrevLimitDispMaxSpdStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCtx = this;
		
		// The casts and getEditText calls below need these keys in whichever layout is loaded;
		// only EnableCharCustom is null-checked later.
		if(getResources().getBoolean(R.bool.IsPlus)){
			this.addPreferencesFromResource(R.xml.plus_setting);
		}else{
			this.addPreferencesFromResource(R.xml.setting);
		}

		mMaxSpdPre=(EditTextPreference) findPreference("MaxSpd");
		// A number-only keyboard, so the listener usually parses plain integers.
		mMaxSpdPre.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		mLimitDispMaxSpd=(EditTextPreference) findPreference("LimitDispMaxSpd");
		mLimitDispMaxSpd.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		mUnitSpdPre=(ListPreference) findPreference("UnitSpd");		
		mUnitDistPre=(ListPreference) findPreference("UnitDist");		
		mUnitAltitudePre=(ListPreference) findPreference("UnitAltitude");
		
		mEnableMaxAlert=(CheckBoxPreference)findPreference("EnableMaxAlert");
		mAlertMaxSpeed=(EditTextPreference)findPreference("AlertMaxSpeed");
		mAlertMaxSpeed.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		mMaxAlertSound=(ListPreference)findPreference("MaxAlertSound");		

		mEnableMinAlert=(CheckBoxPreference)findPreference("EnableMinAlert");
		mAlertMinSpeed=(EditTextPreference)findPreference("AlertMinSpeed");
		mAlertMinSpeed.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		mMinAlertSound=(ListPreference)findPreference("MinAlertSound");		

		mEnableCharCustom=(CheckBoxPreference)findPreference("EnableCharCustom");
		
		//サウンドのセット
		ArrayList<String> soundUriList=new ArrayList<String>();
		ArrayList<String> soundTitleList=new ArrayList<String>();

		RingtoneManager rtm = new RingtoneManager(this); 
		rtm.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor rtmCur= rtm.getCursor();
		
		//デフォルト設定
		soundUriList.add("android.resource://"+ getResources().getResourcePackageName(R.raw.kingkong1) + "/raw/" + getResources().getResourceEntryName(R.raw.kingkong1)); 
		soundTitleList.add(getString(R.string.LDefault));
		while(rtmCur.moveToNext()){			
			soundUriList.add(rtmCur.getString(RingtoneManager.URI_COLUMN_INDEX)+"/"+rtmCur.getString(RingtoneManager.ID_COLUMN_INDEX));
			soundTitleList.add(rtmCur.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}
	    mMaxAlertSound.setEntryValues(soundUriList.toArray(new String[soundUriList.size()]));
	    mMaxAlertSound.setEntries(soundTitleList.toArray(new String[soundTitleList.size()]));
	    mMaxAlertSound.setDefaultValue(soundUriList.get(0));
	    // A missing or empty saved choice is replaced with the bundled default and stored.
	    if(mMaxAlertSound.getValue()==null || mMaxAlertSound.getValue().equals("")){
	    	mMaxAlertSound.setValue(soundUriList.get(0));
	    }
	    
	    mMinAlertSound.setEntryValues(soundUriList.toArray(new String[soundUriList.size()]));
	    mMinAlertSound.setEntries(soundTitleList.toArray(new String[soundTitleList.size()]));
	    mMinAlertSound.setDefaultValue(soundUriList.get(0));
	    if(mMinAlertSound.getValue()==null || mMinAlertSound.getValue().equals("")){
		    mMinAlertSound.setValue(soundUriList.get(0));
	    }
	    
	    //後にフィールド初期化の為
	    mPrevMaxSpdStr=mMaxSpdPre.getText();
	    mPrevLimitDispMaxSpdStr=mLimitDispMaxSpd.getText();
	    mPrevAlertMaxSpdStr=mAlertMaxSpeed.getText();
	    mPrevAlertMinSpdStr=mAlertMinSpeed.getText();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only between onResume and onPause, so edits are validated only
		// while this screen is in front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	private OnSharedPreferenceChangeListener listener=new OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			float v=0.0f;
			// Both keys are checked against 20..9999, each keeping its last accepted text. On
			// rejection the rejected field is reset to it, to "70" if the saved text does not parse.
			if(key.equals("MaxSpd")||key.equals("LimitDispMaxSpd")){
				boolean isMax=key.equals("MaxSpd");
				try{
					String vStr=sharedPreferences.getString(key, null);
					v=Float.parseFloat(vStr);
					if(20<=v&&v<=9999){
						if(isMax) mPrevMaxSpdStr=vStr; else mPrevLimitDispMaxSpdStr=vStr;
					}else{
						// Routes out-of-range values into the same catch as parse failures; a null
						// from getString also lands there, because parseFloat throws on null. For
						// example, "15" parses but is below 20, so it is rejected.
						throw new Exception();
					}
				}catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					int errMsgId;
					if(key.equals("MaxSpd")){
						errMsgId=R.string.LErrorMaxSpeedRange;						
					}else{
						errMsgId=R.string.LErrorDispLimitSpeedRange;
					}
					builder.setTitle(R.string.LError)
					.setMessage(errMsgId)
					.setNeutralButton("OK", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					});
					builder.show();
					EditTextPreference pre=isMax?mMaxSpdPre:mLimitDispMaxSpd;
					String prev=isMax?mPrevMaxSpdStr:mPrevLimitDispMaxSpdStr;
					try{
						Float.parseFloat(prev);
						// setText writes back to the shared preferences, so the listener runs
						// again with the reverted text. That text passes, since it was accepted
						// before or is "70".
						pre.setText(prev);
					}catch (Exception e2) {
						pre.setText("70");
					}
				}
			}else if(key.equals("AlertMaxSpeed")){
				try{
					String vStr=sharedPreferences.getString(key, null);
					float v2=Float.parseFloat(vStr);
					float min;
					try{
						min=Float.parseFloat(mPrevAlertMinSpdStr);
					}catch (Exception e2) {
						min=70.0f;
					}

					// The maximum must lie in 1..9999 and be strictly above the last accepted
					// minimum, which falls back to 70 if unparsable. With a minimum of "70", "70"
					// is rejected and "71" is accepted.
					if(1<=v2&&v2<=9999&&min<v2)
					{
						mPrevAlertMaxSpdStr=vStr;
					}else{
						throw new Exception();
					}
				}catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					builder.setTitle(R.string.LError)
					.setMessage(R.string.LErrorMaxAlertSpeedRange)
					.setNeutralButton("OK", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					});
					builder.show();
					try{
						Float.parseFloat(mPrevAlertMaxSpdStr);
						mAlertMaxSpeed.setText(mPrevAlertMaxSpdStr);
					}catch (Exception e2) {
						// Fallback when the saved text does not parse either; like any revert, it
						// triggers the listener again.
						mAlertMaxSpeed.setText("100");
					}
				}
			}else if(key.equals("AlertMinSpeed")){
				try{
					String vStr=sharedPreferences.getString(key, null);
					float v2=Float.parseFloat(vStr);
					float max;
					try{
						max=Float.parseFloat(mPrevAlertMaxSpdStr);
					}catch (Exception e2) {
						max=100.0f;
					}

					// The minimum must lie in 0..9999 and be strictly below the last accepted
					// maximum, which falls back to 100. With a maximum of "100", "100" is rejected
					// and "99" is accepted.
					if(0<=v2&&v2<=9999&&v2<max)
					{
						mPrevAlertMinSpdStr=vStr;
					}else{
						throw new Exception();
					}
				}catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					builder.setTitle(R.string.LError)
					.setMessage(R.string.LErrorMinAlertSpeedRange)
					.setNeutralButton("OK", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					});
					builder.show();
					try{
						Float.parseFloat(mPrevAlertMinSpdStr);
						mAlertMinSpeed.setText(mPrevAlertMinSpdStr);
					}catch (Exception e2) {
						mAlertMinSpeed.setText("70");
					}
				}
			}else if(key.equals("DisplayOn")){
				 //画面を常時点灯
				if(sharedPreferences.getBoolean(key, true)){
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}else{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}else if(key.equals("ShowNotification"))
			{
				//ノーティフィケーションの表示、非表示設定.
			}else if(key.equals("EnableMaxAlert"))
			{
			}else if(key.equals("EnableMinAlert"))
			{
			}else if(key.equals("MaxAlertSound"))
			{
			}else if(key.equals("MinAlertSound"))
			{
			}
		}
	};
	/**
	 * Commands chosen in onActivityResult when a recognized phrase's hash matches.
	 */
	private enum UrawazaType{
		Hyde,
		WeightMachine,
		CharCustom,
		Popopopon,
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==REQCODE_URA_CMD){
			if(resultCode==RESULT_OK){
				// Candidates come in the recognizer's order; the loop stops at the first one that
				// matches any hash.
				ArrayList<String> uraCmdSpeechList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				UrawazaType urawaza=null;
				try {
					for (String uraCmdSpeech : uraCmdSpeechList) {
						// 認識候補ごとにハッシュを求める
						String hash="";
						// Each byte is appended with toHexString and no zero padding, so a byte
						// below 0x10 adds a single digit; the stored constants must use this same
						// form.
						for(byte b:MessageDigest.getInstance("MD5").digest(uraCmdSpeech.getBytes("UTF-8"))){
							hash+=Integer.toHexString(b&0xff);
						}
						if(hash.equals("1dd47052b166a3aa59f29ed898f2e73")){
							urawaza=UrawazaType.Hyde;
						}
						if(hash.equals("9acebbfecd411064a458d416a33c442")){
							urawaza=UrawazaType.WeightMachine;
						}
						if(hash.equals("90c93e48e6cef18183a73e9103e76fa")){
							urawaza=UrawazaType.CharCustom;
						}
						if(hash.equals("ea2db7485f1eb03f68a658233e02ca2")){
							urawaza=UrawazaType.Popopopon;
						}
						if(urawaza!=null){
							break;
						}
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				if(urawaza!=null){
				switch(urawaza){
				case Hyde:
					// setValue persists each choice, so the display units change right away.
					mUnitSpdPre.setValue(getString(R.string.UHydeph));
					mUnitDistPre.setValue(getString(R.string.UHyde));
					mUnitAltitudePre.setValue(getString(R.string.UHyde));		
					break;
				case WeightMachine:
					// All three buttons only dismiss the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
					builder.setTitle(R.string.LError)
					.setMessage("体重計じゃねぇよ！")
					.setNeutralButton("OK", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					}).setNegativeButton("Yes", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					}).setPositiveButton("はい", new
					DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int num) {
					}
					});
					builder.show();
					break;
				case CharCustom:
					// Toggles the checkbox when it exists in the loaded layout; otherwise the
					// preference is stored as true directly.
					if(mEnableCharCustom!=null){
						mEnableCharCustom.setChecked(!mEnableCharCustom.isChecked());
					}else{
						//設定値を即保存
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
						sp.edit().putBoolean("EnableCharCustom", true).commit();
					}
					break;
				case Popopopon:
					// If no app can view the link, the exception is swallowed and nothing happens.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=2apaSBYm-j4"));
					try {
						mCtx.startActivity(intent);
						}
					catch(ActivityNotFoundException e) {
					}
					break;
				}
				}
				if(urawaza!=null)
				{
					try{
						//通知音を鳴らす
						MediaPlayer mediaPlayer =new MediaPlayer();
						// The sound plays once, so completion releases the player.
						mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
								mediaPlayer.release();
							}
						});
						mediaPlayer.setDataSource(this,Settings.System.DEFAULT_NOTIFICATION_URI);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}catch (Exception e) {
					}
				}
				
			}else{
				//音声認識失敗(キャンセル->RESULT_CANCELED)
			}
		}
		// Called for every request code, after any handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
