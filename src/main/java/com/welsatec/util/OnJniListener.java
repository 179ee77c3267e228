/*
 * Receives the requests JniProxy forwards from the game; only onGameRequest answers, with a
 * boolean.
 */
package com.welsatec.util;

public interface OnJniListener {
	void onStartIap(int itemId);
	boolean onGameRequest(int cmd);
	void onSubmitLeaderBoard(String leadid, int score);
	void onSubmitAchievement(String id, float progress);
	void onEventRecord(String tagid);
	void onEventRecord(String tagId, String msg);
	void onEventRecordBegin(String tagid);
	void onEventRecordEnd(String tagid);
	void onInterstitialAd();
}
