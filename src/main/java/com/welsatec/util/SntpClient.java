/*
 * Gets the time from an NTP server through Apache Commons Net and stores it with the
 * elapsed-realtime reading taken at that moment, so a caller can add the time elapsed since to get
 * a current time.
 */
package com.welsatec.util;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;

public class SntpClient {
	private long mNtpTime;
	private long mNtpTimeReference;

	public boolean requestTime(String host, int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(timeout);
		try {
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			info.computeDetails();
			// Return time plus the computed offset estimates the server's clock when the reply
			// arrived; any failure returns false and leaves both fields as they were.
			mNtpTime = info.getReturnTime() + info.getOffset();
			mNtpTimeReference = SystemClock.elapsedRealtime();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			client.close();
		}
	}

	public long getNtpTime() {
		return mNtpTime;
	}

	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}
}
