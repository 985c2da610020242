/*
 * Static accessors that read, write and remove per-request settings (the exception-conversion
 * flag, original URI, appId and codec type) in InnerThreadTruck under fixed string keys, so the
 * code that sets them and RestRequestInterceptor share them by key.
 */
package kd.bos.mservice.rpc.rest.manager;

import kd.bos.mservice.sdk.thread.InnerThreadTruck;

public class BosRestTemplateManager {

	/**
	 * 是否需要kd异常格式转换标识
	 */
	public static boolean getKdConverterFlag() {
		// Returns false when the flag was never set or has been removed, because only the exact
		// string "true" counts.
		return "true".equals(InnerThreadTruck.get("kdConvertEnable"));
	}

	/**
	 * 设置是否需要kd异常格式转换标识
	 */
	public static void setKdConverterFlag(boolean flag) {
		if (flag) {
			InnerThreadTruck.put("kdConvertEnable", "true");

		} else {
			InnerThreadTruck.put("kdConvertEnable", "false");
		}
	}
	public static void put(String key,Object value) {
		InnerThreadTruck.put(key, value);
	}
	public static Object get(String key) {
		return InnerThreadTruck.get(key);
	}
	public static void remove(String key) {
		InnerThreadTruck.remove(key);
	}

	public static String getOriginalUri() {
		// Throws ClassCastException if a non-String value was stored under this key through put.
		return (String)get("originalUri");
	}
	public static void setOriginalUri(String originalUri) {
		put("originalUri",originalUri);
	}
	public static void removeOriginalUri(){
		remove("originalUri");
	}
	/**
	 * 获取线程变量中设置codecType
	 */
	public static String getCodeType() {
		return (String) InnerThreadTruck.get("codecType");
	}

	/**
	 * 设置线程变量中的codecType
	 */
	public static void setCodeType(String type) {
		// Only "javaobj" and "json" are accepted; null or any other value throws
		// IllegalArgumentException and leaves the stored type unchanged.
		if ("javaobj".equals(type)) {
			InnerThreadTruck.put("codecType", "javaobj");
		} else if ("json".equals(type)) {
			InnerThreadTruck.put("codecType", "json");
		} else {
			throw new IllegalArgumentException("[" + type + "] is a unsupported type\n");
		}

	}

	public static void removeCodeType() {
		InnerThreadTruck.remove("codecType");
	}
	public static void removeKdConverterFlag(){
		InnerThreadTruck.remove("kdConvertEnable");
	}
}
