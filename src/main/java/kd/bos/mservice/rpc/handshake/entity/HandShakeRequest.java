/*
 * Carries the target ip:port and a random check code. The code is drawn from a shared SecureRandom
 * at construction, and the peer must echo it for the handshake to count.
 */
package kd.bos.mservice.rpc.handshake.entity;

import java.io.Serializable;
import java.security.SecureRandom;

public class HandShakeRequest implements Serializable {

	private static final long serialVersionUID = 6092748982394829895L;

	private static SecureRandom random = new SecureRandom();
	
	private long checkCode;


	public HandShakeRequest() {
		this.checkCode = random.nextLong();
	}


	public long getCheckCode() {
		return checkCode;
	}


	private String ipPort;
	public String getIpPort() {
		return ipPort;
	}
	public void setIpPort(String ipPort) {
		this.ipPort = ipPort;
	}
}
