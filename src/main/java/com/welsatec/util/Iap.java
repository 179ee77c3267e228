/*
 * Wraps Google Play in-app billing behind one shared instance, reporting every outcome through a
 * single string-keyed Callback. Call setPids and setCallback, then InitBillData; the library's
 * initialization callback loads price details for each listed product on a background thread
 * before reporting "init". Purchases go through DoBilling, and results come back as "buy" calls
 * whose code is 0 for success, 1 when billing was not yet initialized, and 2 for a billing error.
 * The activity must forward onActivityResult and onDestroy so the library sees purchase results
 * and releases its resources.
 */
package com.welsatec.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Iap {
	/**
	 * Eagerly created singleton; the private constructor makes this the only instance.
	 */
	public static Iap inst = new Iap();
	
	private Activity mInstance;
	private ArrayList<String> productIdList;
	private BillingProcessor mBillingP = null;
	private boolean mIAPIsInit = false;
	/**
	 * Filled by the initialization thread and read by GetIAPLocalInfo, so prices are empty until
	 * "init" has reported.
	 */
	private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<String, SkuDetails>();
	public String mIapStr;
	public String mTag;
	/**
	 * Purchase state set by this class: 0 while a purchase is pending, 1 after success, 2 after
	 * any failure.
	 */
	public int mIAPStatus = 0;
	public static String Version = "1.0.2";
	private IInAppBillingService mService = null; 
	private ServiceConnection mServiceConn = null;
	private Callback callback;

	private Iap() {}

	/**
	 * Must be set before billing finishes initializing, or the detail-loading loop throws and
	 * "init" reports code 1.
	 */
	public void setPids(ArrayList<String> ps){
		productIdList = ps;
	}
	
	public void setCallback(Callback cb){
		callback = cb;	
	}
    /**
     * Returns the localized price text, or an empty string when the id is unknown or its details
     * are not yet loaded.
     */
    public String GetIAPLocalInfo(String iapID){
    	String iapLocalInfo = "";
    	SkuDetails detailsObj = mSkuDetailsMap.get(iapID);                
        if (detailsObj != null){
        	iapLocalInfo = detailsObj.priceText;
        }     	
    	return iapLocalInfo; 
    }
    
    /**
     * Does nothing when either argument is null, so later calls that use mBillingP or mInstance
     * still find them unset.
     */
    public void InitBillData(Activity act, String key) {
    	if (act == null || key == null) {
			return;
		}
    	mInstance = act;
    	mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}

		};

		// Binds to the Play billing service; mService is set only once the connection arrives,
		// which onDestroy uses to decide whether to unbind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage(act.getPackageName());
		mInstance.bindService(serviceIntent, mServiceConn, Activity.BIND_AUTO_CREATE);

		mIAPIsInit = false;
		mBillingP = new BillingProcessor(mInstance, key, 
				new BillingProcessor.IBillingHandler() {
					@Override
					public void onProductPurchased(String productId,
							TransactionDetails details) {
						// Owned products are consumed immediately, so each product can be bought
						// again.
						if (mBillingP.isPurchased(productId)) {
							mBillingP.consumePurchase(productId);
						}
						mIAPStatus = 1;
						
						String signature = details.purchaseInfo.signature;
						String purchaseData = details.purchaseInfo.responseData;
						// The result is JSON of the form {"sign": ..., "pdata": ...}; a
						// JSONException leaves the object partly filled but is still reported.
						JSONObject j = new JSONObject();
						try {
							j.put("sign", signature);
							j.put("pdata", purchaseData);
						}catch (JSONException e) {
						}
						if(callback != null){
							callback.onCall("buy",0,j.toString());
						}
					}

					@Override
					public void onBillingInitialized() {
						// Details are fetched off the calling thread, and the callback fires from
						// that worker thread, not the UI thread.
						Thread th = new Thread(new Runnable() {
							public void run() {
								try {
									for (int i = 0; i < productIdList.size(); ++i) {
										String pid = productIdList.get(i);
										if (mBillingP != null) {
											SkuDetails skuDetails = mBillingP.getPurchaseListingDetails(pid);
											if (skuDetails != null) {
												mSkuDetailsMap.put(pid, skuDetails);
											}
										}
					                }
									if(callback != null){
										callback.onCall("init",0, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
									if(callback != null){
										callback.onCall("init",1,null);
									}
								}
							}
						});
						th.start();
						// Set as soon as the thread starts, so DoBilling may proceed before the
						// price map is complete.
						mIAPIsInit = true;
					}

					@Override
					public void onBillingError(int errorCode, Throwable error) {
						mIAPStatus = 2;
						if(callback != null){
							callback.onCall("buy",2, mIapStr);
						}
					}

					@Override
					public void onPurchaseHistoryRestored() {
					}
				});
		mBillingP.initialize();
	}
	
	/**
	 * mIapStr is remembered so a later error callback can report which product failed.
	 */
	public void DoBilling(String iapStr, String tag) {
		mIAPStatus = 0;
		mIapStr = iapStr;
		mTag = tag;
		if (mIAPIsInit) {
			mBillingP.purchase(mInstance, iapStr);
		} else {
			// The toast runs on the UI thread because DoBilling may be called from any thread.
			if (!BillingProcessor.isIabServiceAvailable(mInstance)) {
				mInstance.runOnUiThread(new Runnable() {
					public void run() {
							Toast.makeText(mInstance, 
							"In-app billing service is unavailable, please upgrade Android Market/Play to new version.", 
							Toast.LENGTH_SHORT).show();
					}
				});
			}
			mIAPStatus = 2;
			if(callback != null){
				callback.onCall("buy",1, mIapStr);
			}
		}
	}

	public void onDestroy() {

		if (mBillingP != null) {
			mBillingP.release();
		}
		
		if (mService != null) {
            mInstance.unbindService(mServiceConn);
        }
	}
	/**
	 * Returns true when the library did not handle the result, telling the caller to process it
	 * itself; InitBillData must have run first.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return !mBillingP.handleActivityResult(requestCode, resultCode, data);
	}
	public interface Callback{
		void onCall(String act, int code,String data);
	}
	
}
