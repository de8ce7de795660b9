/*
 * Writes GPS positions to a KML file, one Placemark per fix, using an XML pull serializer over a
 * buffered file stream. Calls must run in the order start, then any number of rec, then end. start
 * creates the file and opens the kml and Document elements. rec appends a point stamped with the
 * current time. end closes the elements and the file, and deletes the file if no rec ran. Any
 * failure goes through abort, which closes the writer and deletes the partial file before
 * rethrowing as RuntimeException.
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

public class KmlLogWriter extends BasicLogWriter {
	protected OutputStream mOutput;
	protected OutputStreamWriter mOutputWriter;
	protected BufferedWriter mWriter;
	protected XmlSerializer mSerializer;
	protected Date mStartTime = null;
	/**
	 * Starts as a UTC calendar, but start and rec replace it with the default-zone calendar for
	 * the current moment; getTimeStr then formats its time.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	protected String mLogFilePath;
	/**
	 * Reset to true by start and cleared by rec; end deletes the file while it is still true.
	 */
	protected boolean mIsEmpty=true;
	private SharedPreferences mSP;
	public KmlLogWriter(GpsSpeedService gps) {
		super(gps);
		init();
		mSP=PreferenceManager.getDefaultSharedPreferences(this.mGps);
	}

	/**
	 * Sets the inherited folder and extension fields; it is protected, so a subclass can supply
	 * other values.
	 */
	protected void init() {
		LOG_FOLDER_NAME="KML";
		LOG_FILE_EXTENSION="kml";
	}

	@Override
	public String getName() {
		return "KML";
	}

	@Override
	public boolean canExecute() {
		// Logging stays off unless the "LogKmlEnable" preference has been stored as true.
		return mSP.getBoolean("LogKmlEnable", false);
	}

	@Override
	public void disable() {
		mSP.edit().putBoolean("LogKmlEnable", false).commit();		
	}
	
	@Override
	public void start() {
		// A second start while recording is a no-op, so the open file and serializer are kept.
		if (!mIsRecording) {
			mCalendar = Calendar.getInstance();
			mStartTime=mCalendar.getTime();
			this.mIsEmpty=true;
			this.mSerializer = Xml.newSerializer();
			mLogFilePath = createLogPath()+"/"+getLogFileName(Calendar.getInstance().getTime());
			try {
				//生成
				mOutput = new FileOutputStream(mLogFilePath);
				mOutputWriter = new OutputStreamWriter(mOutput);
				mWriter = new BufferedWriter(mOutputWriter,100000);
				// Set before the serializer writes, so end and later rec calls treat the file as
				// open.
				this.mIsRecording = true;

				mSerializer.setOutput(mWriter);
				mSerializer.startDocument("UTF-8", true);
				mSerializer.startTag("", "kml");
				mSerializer.attribute("", "xmlns",	"http://www.opengis.net/kml/2.2");
				mSerializer.startTag("", "Document");
			} catch (Exception e) {
				this.abort();
				throw new RuntimeException(e);
			}
		}
	}

	
	@Override
	public void rec() {
		try {
			// Set before the recording check, so a call while stopped also clears it; start resets
			// it.
			mIsEmpty=false;
			mCalendar = Calendar.getInstance();

			Location lc = this.mGps.getLocation();
			if (this.mIsRecording) {
				mSerializer.startTag("", "Placemark");
				String timeStr = getTimeStr();
				mSerializer.startTag("", "description");
				mSerializer.text(timeStr);
				mSerializer.endTag("", "description");
				mSerializer.startTag("", "TimeStamp");
				mSerializer.startTag("", "when");
				mSerializer.text(timeStr);
				mSerializer.endTag("", "when");
				mSerializer.endTag("", "TimeStamp");

				mSerializer.startTag("", "Point");
				mSerializer.startTag("", "coordinates");
				// KML order is longitude, latitude, altitude, joined by commas.
				mSerializer.text(
						Double.toString(lc.getLongitude())+","
						+Double.toString(lc.getLatitude())+","
						+ mGps.getAltitude().toString()
						);
				mSerializer.endTag("", "coordinates");
				mSerializer.endTag("", "Point");
				
				mSerializer.endTag("", "Placemark");
			}
		} catch (Exception e) {
			this.abort();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void end() {
		try {
			if (this.mIsRecording) {
				mSerializer.endTag("", "Document");
				mSerializer.endTag("", "kml");
				mSerializer.endDocument();
				
				// Closing the buffered writer flushes up to 100000 buffered chars to the file.
				mWriter.close();
				this.mIsRecording = false;
				if(mIsEmpty){
					new File(mLogFilePath).delete();
				}
			}
		} catch (Exception e) {
			this.abort();
			throw new RuntimeException(e);
		}
		// Runs after every end call, recording or not; here it does nothing.
		write();
	}

	@Override
	protected void abort() {
		try {
			if(mWriter!=null) mWriter.close();
			this.mIsRecording = false;
			File f=new File(mLogFilePath);
			if(f.exists())f.delete();					
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void write() {
	}
	
	protected String getTimeStr(){

		Date d = mCalendar.getTime();
		return parseTimeStr(d);
	}
	protected String parseTimeStr(Date d){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat tzf = new SimpleDateFormat("Z");

		// "Z" yields an offset such as "+0900"; splitting after three characters gives "+09:00",
		// the colon form that KML times use.
		String tzs = tzf.format(d).substring(0, 3) 
			+ ":" + tzf.format(d).substring(3);

		return df.format(d) + tzs;
	}
	protected String parseTimeStr(long time){
		Date d = new Date(time);		
		return parseTimeStr(d);
	}
}
