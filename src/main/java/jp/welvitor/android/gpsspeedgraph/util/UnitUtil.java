/*
 * Converts GPS-derived values, kept internally as km/h, kilometres and metres, into the unit the
 * user chose in shared preferences, and returns the matching unit label. Each to-pref method reads
 * one key ("UnitSpd", "UnitDist" or "UnitAltitude") and picks a conversion. Unknown or missing
 * values fall through to the base unit. The label getters test the same key and values, so a
 * converted value and its label stay in step only while both sides are edited together. A time
 * formatter renders milliseconds as hours:minutes:seconds.
 */
package jp.welvitor.android.gpsspeedgraph.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;

import jp.welvitor.android.gpsspeedgraph.R;

public class UnitUtil {

	/* format */
	public static final DecimalFormat FORMAT_DEC_00 = new DecimalFormat("00");

	/*
	 * Unit convert
	 */
	//meter per second to km per hour
	public static float mps2Kph(final float pMps){
		return pMps * 3.6f;
	}
	//km to mile
	public static float toMile(final float pKmeter){
		// For example, 100 km becomes 62.137 miles; the same factor is applied to km/h to get mph.
		return 0.62137f * pKmeter;
	}
	//km hour	to knot
	public static float toKnot(final float pKph){
		// For example, 100 km/h is about 54.0 knots.
		return pKph / 1.852f; //kph/1.852
	}
	//meter to feet
	public static double toFeet(final double pMeter){
		// For example, 10 m is about 32.8 ft.
		return pMeter / 0.3048f;
	}
	//km hour to hyde (Hyperspeed=kph/5.61599)
	public static float kph2Hyde(final float pKph){
		return pKph / 5.6159997f;
	}
	//km meter to hyde
	public static float kmeter2Hyde(final float pKmeter){
		// Multiplies by 1000 first to turn kilometres into metres, then divides by the same 1.56
		// used for metres.
		return 1000*pKmeter / 1.56f;
	}
	//meter to hyde
	public static double meter2Hyde(final double pMeter){
		return pMeter / 1.56f;
	}

	/* User Pref Unit Speed To GPSS Speed */
	public static float prefSpeedUnit2GpssSpeed(final Context pCtx, final SharedPreferences pSpref, final float pSpeedOnPrefUnit){
		// Converts 1 km/h to get the factor of the chosen unit, then divides by it to go back.
		// With mph the factor is 0.62137, so 60 mph becomes about 96.6 km/h. A zero factor yields
		// NaN instead of a division.
		final float speedOnPrefUnit = toPrefSpeedUnit(pCtx, pSpref, 1.0f);
		return (speedOnPrefUnit != 0f) ? pSpeedOnPrefUnit / speedOnPrefUnit : Float.NaN;
	}
	/* GPSS Speed */
	//gpss speed(kph) to user-pref unit
	public static float toPrefSpeedUnit(final Context pCtx, final SharedPreferences pSpref, final float pKph){
		String speedUnit = pCtx.getString(R.string.UKph);
		float pref_speed = pKph;
		// The default is the localized km/h label, so stored values are compared against resource
		// strings rather than fixed keys. No match leaves the input in km/h.
		if(pSpref.getString("UnitSpd",speedUnit).equals(pCtx.getString(R.string.UMph))){
			pref_speed = toMile(pref_speed);
		}else if(pSpref.getString("UnitSpd",speedUnit).equals(pCtx.getString(R.string.UKnots))){
			pref_speed = toKnot(pref_speed);
		}else if(pSpref.getString("UnitSpd",speedUnit).equals(pCtx.getString(R.string.UHydeph))){
			pref_speed = kph2Hyde(pref_speed);
		}
		return pref_speed;
	}
	//get user-pref unit description
	public static String getPrefSpeedUnitStr(final Context pCtx, final SharedPreferences pSpref){
		final String UNIT_STR_KPH = pCtx.getString(R.string.UKph);
		final String UNIT_STR_MPH = pCtx.getString(R.string.UMph);
		final String UNIT_STR_KT  = pCtx.getString(R.string.UKnots);
		if(pSpref.getString("UnitSpd",UNIT_STR_KPH).equals(UNIT_STR_MPH)){
			return UNIT_STR_MPH;
		}else if(pSpref.getString("UnitSpd",UNIT_STR_KPH).equals(UNIT_STR_KT)){
			return UNIT_STR_KT;
		}else if(pSpref.getString("UnitSpd",UNIT_STR_KPH).equals(pCtx.getString(R.string.UHydeph))){
			return pCtx.getString(R.string.UHydeph);
		}
		return UNIT_STR_KPH;
	}
	/* Distance */
	//km to user-pref distance unit
	public static float toPrefDistUnit(final Context pCtx, final SharedPreferences pSpref, final float pKmeter){
		float pref_dist = pKmeter;
		// Here stored values are fixed strings; "meter" (the default) or anything unmatched keeps
		// kilometres.
		if(pSpref.getString("UnitDist","meter").equals("mile")){
			//mile
			pref_dist = toMile(pref_dist);
		}else if(pSpref.getString("UnitDist","meter").equals("hyde")){
			//hyde
			pref_dist = kmeter2Hyde(pref_dist);
		}
		return pref_dist;
	}
	public static String getPrefDistUnitStr(final Context pCtx, final SharedPreferences pSpref){
		String distUnit = "";
		if(pSpref.getString("UnitDist","meter").equals("mile")){
			distUnit = pCtx.getString(R.string.UMile);
		}else if(pSpref.getString("UnitDist","meter").equals("hyde")){
			distUnit = pCtx.getString(R.string.UHyde);
		}else{
			distUnit = pCtx.getString(R.string.UKMeter);
		}
		return distUnit;
	}
	/* Altitude */
	public static double toPrefAltUnit(final Context pCtx, final SharedPreferences pSpref, final double pMeter){
		double pref_alt = pMeter;
		if(pSpref.getString("UnitAltitude","meter").equals("feet")){
			pref_alt = toFeet(pref_alt);
		}else if(pSpref.getString("UnitAltitude","meter").equals("hyde")){
			// Converts the original metres, just as the feet branch does.
			pref_alt = meter2Hyde(pMeter);
		}
		return pref_alt;
	}
	public static String getPrefAltUnitStr(final Context pCtx, final SharedPreferences pSpref){
		String altUnit = "";
		if(pSpref.getString("UnitAltitude","meter").equals("feet")){
			altUnit = pCtx.getString(R.string.UFeet);
		}else if(pSpref.getString("UnitAltitude","meter").equals("hyde")){
			altUnit = pCtx.getString(R.string.UHyde);
		}else{
			altUnit = pCtx.getString(R.string.UMeter);
		}
		return altUnit;
	}

	/* Common */
	public static String formatTimeHHMMSS(final long pTimeMilliseconds){
		// Drops any part below one second, so 3,725,000 ms becomes 3725 s and then "01:02:05".
		// Hours do not wrap at 24, so 100 hours prints as "100".
		long timeSec = pTimeMilliseconds / 1000;
		return new StringBuilder()
		.append(FORMAT_DEC_00.format(timeSec / (60*60)))//hour
		.append(":")
		.append(FORMAT_DEC_00.format((timeSec % (60*60)) / 60))//min
		.append(":")
		.append(FORMAT_DEC_00.format(timeSec % (60*60) % 60))//sec
		.toString();
	}
}
