// Stand-in for the Play Store's in-app billing service (com.android.vending), which is not rebuilt:
// it lists a catalogue of product id to price text, hands out buy intents, and answers every purchase unpaid.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayBillingService extends IInAppBillingService.Stub {
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE = "com.android.vending";
	private static final int OK = 0, UNSUPPORTED = 3;
	private final Application app;
	private final Map<String, String> prices;
	public final List<String> consumed = new ArrayList<>();

	public PlayBillingService(Application app, Map<String, String> prices) {
		this.app = app;
		this.prices = prices;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo store = new PackageInfo();
		store.packageName = STORE;
		pm.installPackage(store);
		ComponentName service = new ComponentName(STORE, "BillingService");
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(STORE), service, this);
	}

	// What a buyer who does not pay returns, with Activity.RESULT_CANCELED.
	public static Intent unpaid() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	private static Bundle answer(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<>();
		for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(id)) {
				// Each detail holds only productId and price, while Play's JSON also carries type,
				// title, description and price_amount_micros.
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"price\":" + JSONObject.quote(prices.get(id)) + "}");
			}
		}
		Bundle b = answer(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = answer(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(ACTION).setPackage(STORE).putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * Gives no purchase lists, unlike Play, which adds INAPP_PURCHASE_ITEM_LIST,
	 * INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return answer(OK);
	}

	/**
	 * Accepts any token, where Play returns an error code for a purchase that isn't owned.
	 */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		consumed.add(purchaseToken);
		return OK;
	}

	public int stub(int apiVersion, String packageName, String type) {
		return UNSUPPORTED;
	}

	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return answer(UNSUPPORTED);
	}

	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return answer(UNSUPPORTED);
	}

	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return answer(UNSUPPORTED);
	}

	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return UNSUPPORTED;
	}
}
