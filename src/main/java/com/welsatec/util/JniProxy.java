/*
 * Exposes device, package and app services to native game code as static methods, all reading the
 * activity and listener stored by the most recent constructor call. Most game actions such as
 * purchases, leaderboards, achievements, analytics events and interstitial ads are forwarded
 * unchanged to the OnJniListener. Other methods answer directly from Android APIs: paths, locale,
 * device identifiers, installed packages and manifest meta-data loaded once in the constructor.
 * GetDate alone goes to the network, querying an NTP server and caching the formatted date.
 */
package com.welsatec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JniProxy {
	private static String TAG = "JniProxy";
	private OnJniListener mListener = null;
	private Bundle mBundle;
	private ApplicationInfo mApplicationInfo;

	private static JniProxy sInstance = null;
	private static Activity mActivity;
	//cached date fetched from the time server
	private static String mRealDate = "";

    /**
     * Must run before any static method is called, since each dereferences sInstance; a second
     * construction replaces the shared activity and listener.
     */
    public JniProxy(Activity act, OnJniListener listener) {
        sInstance = this;
        mActivity = act;
        mListener = listener;
        
    	try {
			// Meta-data is read once here; if the lookup fails mBundle stays unset and the GetMeta
			// methods have no bundle to read.
			mApplicationInfo = sInstance.mActivity.getPackageManager().getApplicationInfo(sInstance.mActivity.getPackageName(), PackageManager.GET_META_DATA);
			mBundle = mApplicationInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, "init application info failed.");
			e.printStackTrace();
		}
    }
    
    public static String GetResourcePath() {
    	return sInstance.mActivity.getApplication().getPackageResourcePath();
    }

    public static String GetPackageName() {
    	return sInstance.mActivity.getPackageName();
    }

    /**
     * Builds the app's external files directory by hand, e.g.
     * "<storage>/Android/data/<package>/files/", always ending in a slash.
     */
    public static String GetStoragePath() {
    	String root_path = Environment.getExternalStorageDirectory().getPath();
    	String pkg_path = root_path + "/Android/data/" + sInstance.mActivity.getPackageName() + "/files/";
    	
    	return pkg_path;
    }

    /**
     * Locale.toString gives forms like "en_US", or just "en" when no country is set.
     */
    public static String GetLanguage() {
    	Locale locale = Locale.getDefault();
        return locale.toString();
    }


    /**
     * Prefers the telephony device id when READ_PHONE_STATE is granted, otherwise or when it is
     * null falls back to the Settings ANDROID_ID.
     */
    public static String GetDeviceId() {
    	String devID = null;
    	if (ContextCompat.checkSelfPermission(sInstance.mActivity.getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) sInstance.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			devID = tm.getDeviceId();
		}
    	if (devID == null) {
    		devID = Settings.Secure.getString(sInstance.mActivity.getApplicationContext().getContentResolver(),
    				Settings.Secure.ANDROID_ID);
    	}
    	return devID;
    }

    public static String GetDeviceImsi() {
        TelephonyManager telManager = (TelephonyManager) sInstance.mActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator yields the SIM's MCC+MNC code, or an empty string when no SIM is ready.
        String strImsi = telManager.getSimOperator();
        return strImsi;
    }

	public static boolean IsNetworkAvailable() {
		boolean isConnected = NetworkConnect.isNetworkConnected(sInstance.mActivity);
		return isConnected;
	}

	public static void RateGame() {
		ShowAppPage(GetPackageName());
	}

	/**
	 * A NameNotFoundException leaves packageInfo null, so an absent package yields false.
	 */
	public static boolean IsAppInstalled(String packageName) {
		PackageManager pm = sInstance.mActivity.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return packageInfo != null;
	}

	public static void StartIap(int itemId) {
		sInstance.mListener.onStartIap(itemId);
	}

	public static boolean OnRequest(int cmd) {
		return sInstance.mListener.onGameRequest(cmd);
	}

	public static void SubmitLeaderBoard(String leadid, int score) {
		sInstance.mListener.onSubmitLeaderBoard(leadid, score);
	}
	public static void SubmitAchievement(String id, float progress) {
		sInstance.mListener.onSubmitAchievement(id, progress);
	}
	public static void EventRecord(String tagid) {
		sInstance.mListener.onEventRecord(tagid);
	}
	public static void EventRecord(String tagId, String msg) {
		sInstance.mListener.onEventRecord(tagId, msg);
	}
	public static void EventRecordBegin(String tagid){
		sInstance.mListener.onEventRecordBegin(tagid);
	}
	public static void EventRecordEnd(String tagid){
		sInstance.mListener.onEventRecordEnd(tagid);
	}
	public static void ShowAppPage(String packageName) {
		sInstance.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static void InterstitialAd() {
		sInstance.mListener.onInterstitialAd();
	}
	//get the date from the internet
	public static String GetDate() {
		// Only a successful lookup is cached, so failed lookups retry on the next call.
		if(mRealDate.length() > 0 ){
			return mRealDate;
		}

		SntpClient client = new SntpClient();
		final String defaultTimeServer = "1.us.pool.ntp.org";
		final int timeout = 3000;

		// This is a blocking network request that can wait up to the 3000 ms timeout.
		if(client.requestTime(defaultTimeServer,timeout)){
			// Adds time elapsed since the NTP reply to the server time: server time T received at
			// elapsed R, now at elapsed E, gives T + (E - R), unaffected by changes to the device
			// clock.
			Long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			Date realDate = new Date(now);
			SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
			mRealDate = dfm.format(realDate);
			return mRealDate;
		}else {
			// Sentinel returned when the server cannot be reached.
			return "0000-00-00";
		}
	}

	public static String GetMetaString(String queryStr) {
		// Returns null when the key is missing or not a string.
		return sInstance.mBundle.getString(queryStr);
	}
    /**
     * Returns 0 when the key is missing or not an integer, so 0 cannot be told apart from absence.
     */
    public static int GetMetaInt(String queryStr) {
        return sInstance.mBundle.getInt(queryStr, 0);
    }
}
