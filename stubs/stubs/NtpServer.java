// Stand-in for the public NTP time server that JniProxy.GetDate asks: a UDP server on
// 127.0.0.1:123 answering each request in server mode with this machine's clock shifted by an offset.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpServer extends Thread {
	private final DatagramSocket socket;
	private final long offset;

	public NtpServer(long offsetMs) throws IOException {
		offset = offsetMs;
		socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (true) {
				NtpV3Impl request = new NtpV3Impl();
				DatagramPacket in = request.getDatagramPacket();
				socket.receive(in);
				TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(NtpV3Packet.VERSION_3);
				reply.setStratum(1);
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(now);
				reply.setReferenceTime(now);
				reply.setTransmitTime(now);
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(in.getSocketAddress());
				socket.send(out);
			}
		} catch (IOException closed) {
		}
	}

	public void close() {
		socket.close();
	}
}
