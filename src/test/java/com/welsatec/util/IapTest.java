/*
 * Tests Iap against the PlayBillingService stub under Robolectric. setUp builds a new Iap by
 * reflection and puts it in the static Iap.inst, so no test sees another's state, and it queues
 * each callback as "act code data". start installs the stub catalogue and runs init. next discards
 * events until one starts with a prefix. buyGold starts a purchase and returns its request code.
 * The tests cover price loading, cancelled, signed and forged purchases, a missing service, and
 * unbinding.
 */
package com.welsatec.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private Activity activity;
	private Iap iap;
	private PlayBillingService store;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reflection skips the constructor's access check, giving each test its own instance.
		Constructor<Iap> fresh = Iap.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		iap = Iap.inst = fresh.newInstance();
		iap.setCallback((act, code, data) -> events.add(act + " " + code + " " + data));
	}

	private String start(String key) throws InterruptedException {
		HashMap<String, String> prices = new HashMap<>();
		prices.put("gold", "$0.99");
		prices.put("gems", "$4.99");
		store = new PlayBillingService(activity.getApplication(), prices);
		iap.setPids(new java.util.ArrayList<>(Arrays.asList("gold", "gems")));
		iap.InitBillData(activity, key);
		shadowOf(Looper.getMainLooper()).idle();
		return next("init");
	}

	private String next(String act) throws InterruptedException {
		String e;
		do {
			// poll gives null after five silent seconds, which ends the loop, so a missing event
			// fails the assertion as null; events that don't match are dropped.
			e = events.poll(5, TimeUnit.SECONDS);
		} while (e != null && !e.startsWith(act));
		return e;
	}

	private int buyGold() {
		iap.DoBilling("gold", "tag");
		return shadowOf(activity).getLastIntentSenderRequest().requestCode;
	}

	@Test
	public void initLoadsPrices() throws Exception {
		// Init is expected to report code 0 with null data; an id outside the catalogue gives "".
		assertEquals("init 0 null", start("key"));
		assertEquals("$0.99", iap.GetIAPLocalInfo("gold"));
		assertEquals("$4.99", iap.GetIAPLocalInfo("gems"));
		assertEquals("", iap.GetIAPLocalInfo("other"));

		// With pids null, init is expected to answer with code 1.
		iap.setPids(null);
		iap.InitBillData(activity, "key");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("init 1 null", next("init 1"));
	}

	@Test
	public void buy() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The key is the Base64 of the public key's X.509 encoding; its private half signs the
		// purchase below.
		start(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// A cancelled buy is expected to report code 2 with the product id as data.
		iap.onActivityResult(buyGold(), Activity.RESULT_CANCELED, PlayBillingService.unpaid());
		assertEquals("buy 2 gold", next("buy"));

		int requestCode = buyGold();
		String pdata = new JSONObject().put("productId", "gold").put("purchaseToken", "token-1").toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(pdata.getBytes());
		String sign = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		// The extras match what the onActivityResult handler reads: response code, purchase JSON
		// and its SHA1withRSA signature in Base64.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", pdata).putExtra("INAPP_DATA_SIGNATURE", sign);
		iap.onActivityResult(requestCode, Activity.RESULT_OK, paid);
		// substring(6) strips "buy 0 ", leaving JSON that holds the signature and purchase data;
		// the stub must have recorded token-1 as consumed.
		JSONObject result = new JSONObject(next("buy 0").substring(6));
		assertEquals(sign, result.getString("sign"));
		assertEquals(pdata, result.getString("pdata"));
		assertEquals(Arrays.asList("token-1"), store.consumed);

		// A signature the key never made is expected to be rejected with code 2.
		iap.onActivityResult(requestCode, Activity.RESULT_OK, paid.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
		assertEquals("buy 2 gold", next("buy"));
	}

	@Test
	public void noBillingService() throws Exception {
		// Robolectric refuses to bind the billing action, so DoBilling is expected to show a toast
		// and report code 1.
		shadowOf(activity.getApplication()).declareActionUnbindable(PlayBillingService.ACTION);
		iap.InitBillData(activity, "key");
		shadowOf(Looper.getMainLooper()).idle();
		iap.DoBilling("gold", "tag");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));
		assertEquals("buy 1 gold", next("buy"));
	}

	@Test
	public void destroyUnbinds() throws Exception {
		start("key");
		iap.onDestroy();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
