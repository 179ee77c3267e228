package com.welsatec.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

import stubs.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class JniProxyTest {
	private Activity activity;
	private final StringBuilder calls = new StringBuilder();

	private final OnJniListener listener = new OnJniListener() {
		public void onStartIap(int itemId) { calls.append("iap ").append(itemId).append(';'); }
		public boolean onGameRequest(int cmd) { calls.append("req ").append(cmd).append(';'); return cmd == 7; }
		public void onSubmitLeaderBoard(String id, int score) { calls.append("lb ").append(id).append(score).append(';'); }
		public void onSubmitAchievement(String id, float p) { calls.append("ach ").append(id).append(p).append(';'); }
		public void onEventRecord(String tag) { calls.append("ev ").append(tag).append(';'); }
		public void onEventRecord(String tag, String msg) { calls.append("ev ").append(tag).append(msg).append(';'); }
		public void onEventRecordBegin(String tag) { calls.append("begin ").append(tag).append(';'); }
		public void onEventRecordEnd(String tag) { calls.append("end ").append(tag).append(';'); }
		public void onInterstitialAd() { calls.append("ad;"); }
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void create() {
		new JniProxy(activity, listener);
	}

	@Test
	public void metaData() {
		Bundle meta = new Bundle();
		meta.putString("appId", "abc");
		meta.putInt("level", 5);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		create();
		assertEquals("abc", JniProxy.GetMetaString("appId"));
		assertEquals(5, JniProxy.GetMetaInt("level"));
		assertEquals(0, JniProxy.GetMetaInt("absent"));
	}

	@Test
	public void appAndDeviceFacts() {
		create();
		Locale.setDefault(Locale.FRANCE);
		assertEquals(activity.getPackageName(), JniProxy.GetPackageName());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + activity.getPackageName() + "/files/", JniProxy.GetStoragePath());
		assertEquals("fr_FR", JniProxy.GetLanguage());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("imei-1");
		shadowOf(tm).setSimOperator("31026");
		assertEquals("android-id", JniProxy.GetDeviceId());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("imei-1", JniProxy.GetDeviceId());
		assertEquals("31026", JniProxy.GetDeviceImsi());
	}

	@Test
	public void networkAvailable() {
		create();
		assertTrue(JniProxy.IsNetworkAvailable());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(JniProxy.IsNetworkAvailable());
	}

	@Test
	public void rateGameOpensStorePage() {
		create();
		JniProxy.RateGame();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
	}

	@Test
	public void appInstalled() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(info);
		create();
		assertTrue(JniProxy.IsAppInstalled("com.example.other"));
		assertFalse(JniProxy.IsAppInstalled("com.example.absent"));
	}

	@Test
	public void requestsReachListener() {
		create();
		JniProxy.StartIap(2);
		assertTrue(JniProxy.OnRequest(7));
		assertFalse(JniProxy.OnRequest(8));
		JniProxy.SubmitLeaderBoard("top", 30);
		JniProxy.SubmitAchievement("a1", 0.5f);
		JniProxy.EventRecord("t");
		JniProxy.EventRecord("t", "m");
		JniProxy.EventRecordBegin("b");
		JniProxy.EventRecordEnd("b");
		JniProxy.InterstitialAd();
		assertEquals("iap 2;req 7;req 8;lb top30;ach a10.5;ev t;ev tm;begin b;end b;ad;", calls.toString());
	}

	@Test
	public void dateFromTimeServer() throws Exception {
		Field cache = JniProxy.class.getDeclaredField("mRealDate");
		cache.setAccessible(true);
		cache.set(null, "");
		NtpServer server = new NtpServer(java.sql.Timestamp.valueOf("2040-06-15 12:00:00").getTime() - System.currentTimeMillis());
		try {
			assertEquals("2040-06-15", JniProxy.GetDate());
		} finally {
			server.close();
		}
		assertEquals("2040-06-15", JniProxy.GetDate());
		cache.set(null, "");
		assertEquals("0000-00-00", JniProxy.GetDate());
	}
}
