/*
 * Unchecked exception for a failed handshake, built with or without an underlying cause.
 */
package kd.bos.mservice.rpc.handshake.entity;

/**
 * 握手失败
 */
public class HandShakeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HandShakeException(String message) {
		super(message);
	}

	public HandShakeException(String message, Throwable cause) {
		super(message, cause);
	}
}
