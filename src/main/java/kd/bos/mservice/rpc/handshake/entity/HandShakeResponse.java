/*
 * Holds the outcome of one handshake: the server's status and echoed check code, plus the
 * client-measured cost, and an exception when the handshake failed. The one-argument constructor
 * builds failure results with no status or limit. The two-argument constructor is used for a
 * parsed server reply and fills limit from Limit.get().
 */
package kd.bos.mservice.rpc.handshake.entity;

import java.io.Serializable;

import kd.bos.mservice.rpc.handshake.limit.Limit;

public class HandShakeResponse implements Serializable {

	private static final long serialVersionUID = -8495463149887772686L;

	private HandShakeStatus status;// 握手状态
	
	private long checkCode;
	
	private long cost;
	
	private Limit limit;
	
	private long serverTime;

	private long serverQueueTime;

	private Throwable exception;
	
	public HandShakeResponse(long checkCode) {
		this.checkCode = checkCode;
	}
	
	public HandShakeResponse(HandShakeStatus status,long checkCode) {
		this.status = status;
		this.checkCode = checkCode;
		this.limit = Limit.get();
	}

	public HandShakeStatus getStatus() {
		return status;
	}

	public long getCheckCode() {
		return checkCode;
	}

	public Limit getLimit() {
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public long getServerQueueTime() {
		return serverQueueTime;
	}

	public void setServerQueueTime(long serverQueueTime) {
		this.serverQueueTime = serverQueueTime;
	}
}
