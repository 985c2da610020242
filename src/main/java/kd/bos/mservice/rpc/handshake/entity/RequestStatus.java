/*
 * Counts requests per application id and in total, and judges whether an application takes more
 * than 1% of all counted requests. When KdInstance.isAppSplit() is false, or the id is null or
 * empty, nothing is counted and the check returns true.
 */
package kd.bos.mservice.rpc.handshake.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mservice.sdk.instance.KdInstance;

public class RequestStatus {
	
	private static final Map<String, AtomicLong> appRequestCountMap = new ConcurrentHashMap<String, AtomicLong>(8);

	/**
	 * Starting at 1 keeps the divisor of the ratio above zero before any request is counted.
	 */
	private static final AtomicLong totalRequest = new AtomicLong(1);
	
	public static void requestApp(String appid) {
		if(!KdInstance.isAppSplit()){
			return;
		}
		if(appid==null || appid.length()==0) {
			return;
		}
		get(appid).getAndIncrement();
		totalRequest.getAndIncrement();
	}
	
	public static boolean isAppRequestFrequency(String appid) {
		if(!KdInstance.isAppSplit()){
			return true;
		}
		if(appid==null || appid.length()==0) {
			return true;
		}
		// Example: 5 requests for an app against a total of 301 gives about 0.0166, which counts
		// as frequent. 2 of 301 gives about 0.0066, which does not.
		double rate = (double)get(appid).get()/totalRequest.get();
		return rate>0.01;
	}

	private static AtomicLong get(String appid) {
		return appRequestCountMap.computeIfAbsent(appid, k -> new AtomicLong(0L));
	}
	
}
