// The example: a game's Activity sets up JniProxy and Iap and calls the statics as its native code would.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.ads.internal.w.b.e;
import com.welsatec.util.Iap;
import com.welsatec.util.JniProxy;
import com.welsatec.util.OnJniListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.NtpServer;
import stubs.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void game() throws Exception {
		// Makes every AsyncTask body run inline on the calling thread, so that work finishes
		// inside the call that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HashMap<String, String> prices = new HashMap<>();
		prices.put("gold", "$0.99");
		prices.put("gems", "$4.99");
		// The stub's constructor registers it as the service bound for the billing action, so the
		// instance needn't be kept.
		new PlayBillingService(RuntimeEnvironment.getApplication(), prices);
		NtpServer timeServer = new NtpServer(0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<String> pids = new ArrayList<>(Arrays.asList("gold", "gems"));

		// Each OnJniListener call is printed, and onStartIap's int picks a product from pids by
		// index, so StartIap(0) buys "gold".
		new JniProxy(activity, (OnJniListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OnJniListener.class}, (proxy, method, args) -> {
			System.out.println("game request " + method.getName() + Arrays.toString(args));
			if (method.getName().equals("onStartIap")) {
				Iap.inst.DoBilling(pids.get((Integer) args[0]), "example");
			}
			return null;
		}));
		// The first Iap callback releases the latch, whatever its act; the await gives up after
		// five seconds without failing.
		CountDownLatch ready = new CountDownLatch(1);
		Iap.inst.setPids(pids);
		Iap.inst.setCallback((act, code, data) -> {
			System.out.println("Iap " + act + " " + code + " " + data);
			ready.countDown();
		});
		Iap.inst.InitBillData(activity, "placeholder-key");
		// Drains the paused main looper, running what has been posted so far, such as a pending
		// service connection.
		shadowOf(Looper.getMainLooper()).idle();
		ready.await(5, TimeUnit.SECONDS);

		System.out.println("GetPackageName " + JniProxy.GetPackageName() + "\nGetLanguage " + JniProxy.GetLanguage()
				+ "\nGetDeviceId " + JniProxy.GetDeviceId() + "\nIsNetworkAvailable " + JniProxy.IsNetworkAvailable()
				+ "\nGetDate " + JniProxy.GetDate() + "\nIsAppInstalled(com.android.vending) " + JniProxy.IsAppInstalled("com.android.vending")
				+ "\nGetIAPLocalInfo(gems) " + Iap.inst.GetIAPLocalInfo("gems"));
		JniProxy.StartIap(0);
		// Reuses the request code Robolectric recorded for the last intent sender to answer that
		// buy with the stub's unpaid intent.
		Iap.inst.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, PlayBillingService.unpaid());
		JniProxy.SubmitLeaderBoard("best", 120);
		JniProxy.EventRecord("level", "1 done");

		new e(3, new e.a_2() {
			public void a(int remaining) { System.out.println("countdown " + remaining); }
			public void a() { System.out.println("countdown finished"); }
		}).a();
		// Moves the paused main looper's clock four seconds on, running each task that falls due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Iap.inst.onDestroy();
		timeServer.close();
	}
}
