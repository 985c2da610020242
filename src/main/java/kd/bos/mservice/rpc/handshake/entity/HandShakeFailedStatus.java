/*
 * Tracks handshake failure state and a growing retry backoff. failedHandShake marks the link
 * broken and widens the interval, and sucessHandShake resets all of it. isHandShakeBreaked lets
 * one caller through to probe once the interval has passed. A separate busy mark expires after
 * three seconds.
 */
package kd.bos.mservice.rpc.handshake.entity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class HandShakeFailedStatus {
	
	private AtomicLong lastFailedTime;//最后失败时间
	
	private AtomicLong lastBusyTime;
	
	private AtomicLong retryIntevalTime;//重试间隔时间
	
	private static final int RETRYINTEVALTIMEINIT = Integer.getInteger("mservice.handshake.initRetryIntevalMillis", 1000);//初始重试间隔时间
	
	private static int MAXRETRYINTEVAL = Integer.getInteger("mservice.handshake.maxRetryIntevalMillis", 60000);//重试最长间隔时间

	private AtomicLong recoveringHandShakeTime;//尝试恢复握手时间

	private AtomicBoolean isHandShakeBreak;//是否断线
	
	public HandShakeFailedStatus() {
		lastFailedTime = new AtomicLong(0);
		lastBusyTime = new AtomicLong(0);
		retryIntevalTime = new AtomicLong(RETRYINTEVALTIMEINIT);
		recoveringHandShakeTime = new AtomicLong(0);
		isHandShakeBreak = new AtomicBoolean(false);
	}
	
	/**
	 * 握手成功，清除失败状态
	 */
	public void sucessHandShake() {
		lastFailedTime.set(0);
		if(retryIntevalTime.get() > RETRYINTEVALTIMEINIT) {
			retryIntevalTime.addAndGet(-1000);
		}
		retryIntevalTime.set(RETRYINTEVALTIMEINIT);
		recoveringHandShakeTime.set(0);
		this.isHandShakeBreak.set(false);
	}
	
	public void failedHandShake() {
		lastFailedTime.set(System.currentTimeMillis());
		// Each failure adds 1000 ms while the interval is below the maximum. With the defaults it
		// goes 1000, 2000, 3000 and stops at 60000 after 59 failures.
		if(retryIntevalTime.get() < MAXRETRYINTEVAL) {
			retryIntevalTime.addAndGet(1000);
		}
		recoveringHandShakeTime.set(0);
		this.isHandShakeBreak.set(true);
	}
	
	public void busyHandShake() {
		this.lastBusyTime.set(System.currentTimeMillis());
	}
	
	public boolean isBusyHandShake() {
		// True for 3000 ms after the last busyHandShake call.
		return System.currentTimeMillis() - this.lastBusyTime.get()<3000;
	}
	
	/**
	 * 是否断线；在间隔时间以内为断线
	 */
	public boolean isHandShakeBreaked() {
		// Example: a first failure at time T sets the interval to 2000 ms, so a call at T+1500
		// returns true. A call at T+2500 finds the interval over and the probe time cleared, so it
		// stores T+2500 and returns false. A call at T+2600 returns true again, because under 3000
		// ms have passed since that probe.
		if(isHandShakeBreak.get()) {
			long cur = System.currentTimeMillis();
			if(isRetryIntervalOver() && isNeedRecoveringBreak(cur)) {
				recoveringHandShakeTime.set(System.currentTimeMillis());
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	private boolean isNeedRecoveringBreak(long cur) {
		return cur - recoveringHandShakeTime.get()>3*1000;
	}



	private boolean isRetryIntervalOver(){
		// A zero lastFailedTime means no failure is recorded, so the interval counts as over.
		if(lastFailedTime.get() != 0 && System.currentTimeMillis() - lastFailedTime.get() <= retryIntevalTime.get()) {
			return false;
		}
		return true;
	}


	public void limit(int i) {
	}

	
}
