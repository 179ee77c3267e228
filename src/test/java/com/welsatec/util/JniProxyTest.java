/*
 * Checks JniProxy's statics against a Robolectric activity. setUp builds a JniProxy whose listener
 * is a dynamic proxy that logs each call's name and arguments into calls. Each test then sets up
 * Robolectric's package manager, settings, telephony or connectivity, or the local NTP stub, and
 * reads a static. metaData builds a second JniProxy after installing its bundle.
 * dateFromTimeServer clears the private static mRealDate by reflection between reads.
 */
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

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

import stubs.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class JniProxyTest {
	private Activity activity;
	private final StringBuilder calls = new StringBuilder();

	private final OnJniListener listener = (OnJniListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OnJniListener.class}, (proxy, method, args) -> {
		calls.append(method.getName()).append(Arrays.toString(args));
		// onGameRequest returns true only for cmd 7, so OnRequest(7) is expected true and
		// OnRequest(8) false; void methods get null.
		return method.getReturnType() == boolean.class ? (Integer) args[0] == 7 : null;
	});

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new JniProxy(activity, listener);
	}

	@Test
	public void metaData() {
		Bundle meta = new Bundle();
		meta.putString("appId", "abc");
		meta.putInt("level", 5);
		// The bundle goes into the application info Robolectric holds for this package; a new
		// JniProxy is then built on the same activity.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
		new JniProxy(activity, listener);
		assertEquals("abc", JniProxy.GetMetaString("appId"));
		assertEquals(5, JniProxy.GetMetaInt("level"));
		// A key the bundle lacks is expected to give 0.
		assertEquals(0, JniProxy.GetMetaInt("absent"));
	}

	@Test
	public void appAndDeviceFacts() {
		Locale.setDefault(Locale.FRANCE);
		assertEquals(activity.getPackageName(), JniProxy.GetPackageName());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + activity.getPackageName() + "/files/", JniProxy.GetStoragePath());
		// With the default locale set to France, language and country are expected joined by an
		// underscore.
		assertEquals("fr_FR", JniProxy.GetLanguage());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("imei-1");
		shadowOf(tm).setSimOperator("31026");
		// Before READ_PHONE_STATE is granted, ANDROID_ID is expected; afterwards, the telephony
		// device id is expected.
		assertEquals("android-id", JniProxy.GetDeviceId());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("imei-1", JniProxy.GetDeviceId());
		// The IMSI getter is expected to return the SIM operator string set above.
		assertEquals("31026", JniProxy.GetDeviceImsi());
	}

	@Test
	public void networkAvailable() {
		assertTrue(JniProxy.IsNetworkAvailable());
		// Robolectric starts with a connected active network; a null one must give false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(JniProxy.IsNetworkAvailable());
	}

	@Test
	public void rateGameOpensStorePage() {
		JniProxy.RateGame();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
	}

	@Test
	public void appInstalled() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		// Registers the package with Robolectric's package manager; a name that was never
		// installed must give false.
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(JniProxy.IsAppInstalled("com.example.other"));
		assertFalse(JniProxy.IsAppInstalled("com.example.absent"));
	}

	@Test
	public void requestsReachListener() {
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
		// float 0.5f prints as 0.5, and onInterstitialAd logs "null" because a proxy gets null
		// args for a method with no parameters.
		assertEquals("onStartIap[2]onGameRequest[7]onGameRequest[8]onSubmitLeaderBoard[top, 30]onSubmitAchievement[a1, 0.5]onEventRecord[t]onEventRecord[t, m]onEventRecordBegin[b]onEventRecordEnd[b]onInterstitialAdnull", calls.toString());
	}

	@Test
	public void dateFromTimeServer() throws Exception {
		Field cache = JniProxy.class.getDeclaredField("mRealDate");
		cache.setAccessible(true);
		// The cache is cleared so the next GetDate has no stored date to return.
		cache.set(null, "");
		// The offset is the target instant minus now, in the default zone, so the stub's clock
		// reads 2040-06-15 12:00.
		NtpServer server = new NtpServer(java.sql.Timestamp.valueOf("2040-06-15 12:00:00").getTime() - System.currentTimeMillis());
		try {
			assertEquals("2040-06-15", JniProxy.GetDate());
		} finally {
			server.close();
		}
		// The server is closed, yet the same date is expected, so the earlier answer must come
		// from mRealDate.
		assertEquals("2040-06-15", JniProxy.GetDate());
		cache.set(null, "");
		// With the cache empty and no server, "0000-00-00" is expected.
		assertEquals("0000-00-00", JniProxy.GetDate());
	}
}
