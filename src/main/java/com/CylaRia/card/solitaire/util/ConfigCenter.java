/*
 * Keeps a string key/value configuration that is loaded from a cached local file at construction
 * and refreshed from a remote server. The constructor reads the first-launch and last-check times
 * from preferences and the app's version code, then reads the cache file, shifts its bytes back
 * and merges its JSON into the map. fetchIfDue starts a background thread once three minutes have
 * passed since first launch; fetchConfig then downloads, caches the raw bytes, shifts them, merges
 * them and notifies the listener. getValue and applyConfig are synchronized on the instance, so
 * reads on the main thread don't interleave with merges from the fetch thread.
 */
package com.CylaRia.card.solitaire.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.CylaRia.card.solitaire.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCenter {

	/**
	 * Shared instance that getInstance creates on first call with an empty default map.
	 */
	static ConfigCenter instance;
	private SharedPreferences preferences;
	/**
	 * The map passed to the constructor is used as is, so merged server values are written into
	 * that same object.
	 */
	private HashMap<String, String> config;
	/**
	 * Epoch milliseconds, persisted in the cc_logs preferences under "lc" and "fi".
	 */
	private long lastCheckTime, firstLaunchTime;
	/**
	 * -1 when package info can't be read; getNotice then skips its version check.
	 */
	private int versionCode;
	private UpdateListener listener;

	public interface UpdateListener {
		void onUpdated();
	}

	public static ConfigCenter getInstance() {
		if (instance == null) {
			HashMap<String, String> defaultConfig = new HashMap<String, String>();
			instance = new ConfigCenter(App.getAppContext(), defaultConfig);
		}

		return instance;
	}

	public ConfigCenter(Context context, HashMap<String, String> defaultConfig) {
		config = defaultConfig;

		loadTimestamps(context);
		PackageInfo pfi = getPackageInfo(context);
		if (pfi != null)
			versionCode = pfi.versionCode;
		else
			versionCode = -1;

		// The buffer is sized to the cache file's length, which is 0 when the file is absent;
		// opening a missing file throws inside readFile, which then returns 0.
		byte buf[] = new byte[(int) context.getFileStreamPath("ccdata.db").length()];
		int len = readFile(context, "ccdata.db", buf);
		// Only a cache file that exists and holds bytes is applied; otherwise the map keeps its
		// defaults.
		if (len > 0) {
			shiftBytes(buf, len);
			applyConfig(buf, len);

		}
	}

	private void saveLastCheck() {
		lastCheckTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lc", lastCheckTime);
		editor.commit();
	}

	/**
	 * Adds a fixed offset to every byte, wrapping within a byte; for example a byte holding -20
	 * becomes 23. The same step runs on the cached file and on fresh downloads, since the file
	 * stores the bytes unshifted.
	 */
	private void shiftBytes(byte buf[], int len) {
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) ((buf[i] + 43) % 256);
		}
	}

	private int readFile(Context context, String filename, byte[] buffer) {
		int len = 0;
		FileInputStream ifile = null;
		try {
			ifile = context.openFileInput(filename);

			len = ifile.read(buffer);
			ifile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return len;
	}

	private void writeFile(Context context, String filename, byte buf[], int len) {
		FileOutputStream ofile;
		try {
			ofile = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ofile.write(buf, 0, len);
			ofile.flush();
			ofile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadTimestamps(Context context) {
		preferences = context.getSharedPreferences("cc_logs", Context.MODE_PRIVATE);
		firstLaunchTime = preferences.getLong("fi", 0);
		lastCheckTime = preferences.getLong("lc", 0);
		// The first run records the current time, and fetchIfDue measures its three-minute wait
		// from this stamp.
		if (firstLaunchTime == 0) { // first time started
			firstLaunchTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("fi", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * A missing key yields an empty string.
	 */
	public synchronized String getValue(String key) {
		String value = "";
		if (config.containsKey(key)) {
			value = config.get(key);
		}

		return value;
	}

	public void setUpdateListener(UpdateListener listener) {
		this.listener = listener;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pfi = null;
		try {
			pfi = context.getPackageManager().getPackageInfo(context.getPackageName(),
			                                                 PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pfi;
	}

	/**
	 * Example: 120000 ms after first launch, 120000 < 180000, so nothing is fetched. The return
	 * value only says whether a fetch thread was started, not whether the fetch succeeded.
	 */
	public boolean fetchIfDue(final Context context) {
		boolean performFetch = false;

		// pull only after three minutes since the first launch
		if (System.currentTimeMillis() - firstLaunchTime < 180000L) {
			Logger.logDebug("update--not the right time to pull");
		} else {
			Logger.logDebug("update--pull from server");

			new Thread(new Runnable() {

				@Override
				public void run() {
					fetchConfig(context);
				}

			}).start();

			performFetch = true;
		}

		return performFetch;
	}

	/**
	 * A "retcode" of 0 is treated as a refusal and returns false with the map unchanged. Otherwise
	 * every top-level key is stored as a string, overwriting existing keys but never removing any.
	 * Invalid JSON also returns false.
	 */
	private synchronized boolean applyConfig(byte buf[], int len) {
		try {
			String str = new String(buf, 0, len);
			Log.d("CONFIGCENTER", "update--" + str);
			JSONObject jInfo = new JSONObject(str);
			if (jInfo.has("retcode")) {
				if (jInfo.getInt("retcode") == 0) {
					return false;
				}
			}

			Iterator<String> iter = jInfo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				config.put(key, jInfo.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The "n" notice is shown unless "maxv" is set and lower than the installed version. Example:
	 * maxv "12" with versionCode 13 gives an empty notice; with versionCode 12 the notice is
	 * returned. A non-numeric maxv makes parseInt throw.
	 */
	public String getNotice() {
		String notice = "";
		if (versionCode == -1) {
			notice = getValue("n");
		} else {
			String maxV = getValue("maxv");
			if (maxV.equals("") || (!maxV.equals("") && (Integer.parseInt(maxV) >= versionCode))) {
				notice = getValue("n");
			} else
				notice = "";
		}

		return notice;
	}

	/**
	 * Runs on the calling thread; through fetchIfDue it runs on a worker thread, so
	 * listener.onUpdated is called off the main thread.
	 */
	public void fetchConfig(Context context) {
		String urlString = null;

		// The check time is saved before the request, so failed attempts are recorded too.
		saveLastCheck();

		String versionStr = Integer.toString(versionCode);

		urlString = "http://configcenter.example/cgi-bin/android/useslog?id=" + context.getPackageName() + "&v=" + versionStr;
		Logger.logDebug("update--url--" + urlString);
		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				urlConnection.setRequestProperty("Connection", "close");
				InputStream is = new BufferedInputStream(urlConnection.getInputStream());

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte chunk[] = new byte[1024];
				// Reading stops at the first read returning 0 or -1.
				for (int n; (n = is.read(chunk)) > 0; ) {
					out.write(chunk, 0, n);
				}
				byte buf[] = out.toByteArray();
				int len = buf.length;
				if (len <= 0) {
					return;
				}

				// The raw bytes are cached before shifting, which is the form the constructor
				// expects when it shifts after reading the file.
				writeFile(context, "ccdata.db", buf, len);
				shiftBytes(buf, len);
				if (applyConfig(buf, len)) {
					if (listener != null) {
						listener.onUpdated();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				// Runs on every exit path, including the early return for an empty body and the
				// catch.
				urlConnection.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();

			return;
		}

	}
}
