/*
 * Supplies extra request headers as name-to-value pairs.
 */
package kd.bos.mservice.rpc.feign;

import java.util.Map;

/**
 * 自定义请求header提供者
 */
public interface ThridHeadProvider {
	public Map<String,String> customHeaders();
}
