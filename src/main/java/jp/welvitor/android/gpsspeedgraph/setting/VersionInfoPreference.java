/*
 * Shows a version-information dialog when this settings entry is tapped. The dialog holds the app
 * icon, an OK button and a share button. Taps and long presses on the icon drive a counter kept in
 * a field. If that counter is exactly 20 when OK is pressed and the context is an Activity, a
 * speech-recognition activity is started with a request code from Setting; otherwise OK just
 * closes the dialog. Share sends a plain-text store link for this package through ACTION_SEND.
 */
package jp.welvitor.android.gpsspeedgraph.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import jp.welvitor.android.gpsspeedgraph.R;

public class VersionInfoPreference extends Preference {
	private Context mCtx;
	/**
	 * Progress through the icon sequence. Even values expect a long press and odd values expect a
	 * tap, and any press out of turn sets it back to 0. It is not reset when the dialog is
	 * reopened.
	 */
	private int uraCmd;

	public VersionInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
	}

	public VersionInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
	}

	public VersionInfoPreference(Context context) {
		super(context);
		mCtx = context;
	}

	@Override
	protected void onClick() {
		super.onClick();
		AlertDialog.Builder ad = new AlertDialog.Builder(mCtx);
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast means this preference must be hosted in an Activity context.
		View layout = inflater.inflate(R.layout.versioninfo, (ViewGroup) ((Activity)mCtx).findViewById(R.id.VersionInfoLayout));

		final ImageView appIcon = (ImageView) layout.findViewById(R.id.VersionInfo_AppIcon);
		// The IsPlus boolean resource selects which of the two icons is shown.
		appIcon.setImageResource(mCtx.getResources().getBoolean(R.bool.IsPlus)?R.drawable.icon_new_plus:R.drawable.icon_new);

		ad.setView(layout);
		// hidden command: alternating long clicks and clicks on the icon
		appIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap only counts right after a long press, while the value is odd: 1 becomes 2,
				// but a tap at 0 or 2 resets it to 0.
				if(uraCmd % 2 == 1){
					uraCmd++;
				}else{
					uraCmd = 0;
				}
			}
		});
		appIcon.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(uraCmd % 2 == 0){
					uraCmd++;
				}else{
					uraCmd = 0;
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		ad.setTitle(R.string.LVersionInfo);
		ad.setPositiveButton(R.string.LOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exactly 20 means ten long-press/tap pairs in order; a count that has gone past
				// 20 does not trigger.
				if (uraCmd==20 && (mCtx instanceof Activity)){
					Intent i = new Intent("android.speech.action.RECOGNIZE_SPEECH");
					i.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
					i.putExtra("android.speech.extra.PROMPT", "Please don't speak and click cancel!\nZettaidazo!");
					// If no activity handles speech recognition, a short toast is shown instead.
					try {
						((Activity)mCtx).startActivityForResult(i, Setting.REQCODE_URA_CMD);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(mCtx, "Zannnenndesita", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		ad.setNegativeButton(R.string.LShare, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TITLE, mCtx.getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + mCtx.getPackageName());
				// If no app can receive the share, the exception is swallowed and nothing is
				// shown.
				try {
					mCtx.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}

			}
		});

		ad.show();
	}
}
