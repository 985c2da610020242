/*
 * Intercepts each outgoing RestTemplate request to add context headers, run it, and turn failures
 * into RPC exceptions when exception conversion is enabled. Before the call it reads the
 * conversion flag and original URI that BosRestTemplateManager keeps in InnerThreadTruck. After
 * the call, whether it succeeded or failed, it removes the flag, the original URI and appId so
 * they do not carry over to a later request. When conversion is off, failures propagate unchanged.
 */
package kd.bos.mservice.rpc.rest.interceptor;

import java.io.IOException;

import kd.bos.mservice.common.ServiceEnv;
import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.exception.ExceptionStandardHandler;
import kd.bos.mservice.rpc.rest.config.RestTemplateConfiguration;
import kd.bos.mservice.rpc.rest.manager.BosRestTemplateManager;
import kd.bos.mservice.rpc.serialization.HttpHeadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * RestTemplate拦截器
 */
@Configuration
public class RestRequestInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RestRequestInterceptor.class);

	@Override
	public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes,
			ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        HttpHeaders headers = httpRequest.getHeaders();
        if(ServiceEnv.isTianShuService()) {
            HttpHeadUtils.setHeaderIfEmpty(headers, "isTianshu", Boolean.TRUE.toString());
        }
		// The originalUri header is copied from the stored value only when conversion is enabled,
		// and a value the caller already set is kept.
		if(BosRestTemplateManager.getKdConverterFlag()) {//开启出参转表识
			HttpHeadUtils.setHeaderIfEmpty(headers,"originalUri",BosRestTemplateManager.getOriginalUri());
		}
        // Taken from the URI host before execution so that error messages can name the target
        // server.
        String appName = httpRequest.getURI().getHost();
        try {
            return clientHttpRequestExecution.execute(httpRequest, bytes);
        }
        catch (Throwable e) {
			// With conversion on, handleException may throw a rewritten unavailable or timeout
			// exception; any other failure is logged and wrapped in RpcException carrying the host
			// and original message.
			if(BosRestTemplateManager.getKdConverterFlag()) {
				handleException(e);
                log.error("RestTemplate execute exception ,Server:" + appName + ",errMessage:" + e.getMessage(), e);
                throw new RpcException("RestTemplate execute exception ,Server:" + appName + ",errMessage:" + e.getMessage(), e);
            }
			throw e;
		}
        finally {
            BosRestTemplateManager.remove("appId");
            BosRestTemplateManager.removeKdConverterFlag();
			BosRestTemplateManager.removeOriginalUri();
        }

	}
    /**
     * Rebuilds the two known RPC failure types with a standardized message built from the stored
     * appId and original URI, and throws in both of those cases; for any other throwable it
     * returns normally so the caller wraps it.
     */
    private void handleException(Throwable e) {
        if (e instanceof RpcException.RpcServiceUnavailableException) {
            RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
            rpcErrorInfo.setErrorCode(RpcErrorCode.consumerInvokerNotFound.getCode());
            rpcErrorInfo.setAppId((String)BosRestTemplateManager.get("appId"));
			rpcErrorInfo.setApiName(BosRestTemplateManager.getOriginalUri());
            String errorMessage = ExceptionStandardHandler.getRestTemplateStandardErrorMessage(rpcErrorInfo);
            log.error(errorMessage, e);
            throw new RpcException.RpcServiceUnavailableException(errorMessage);
        } else if (e instanceof RpcException.RpcTimeoutException) {
            RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
            RpcException.RpcTimeoutException rpcTimeoutException = (RpcException.RpcTimeoutException)e;
            rpcErrorInfo.setErrorCode(rpcTimeoutException.getErrorCode());
            // The configured read timeout is divided by 1000 before being recorded as text,
            // alongside the error code and remote IP from the original exception.
            rpcErrorInfo.setTimeout(String.valueOf(RestTemplateConfiguration.getRestReadTimeout()/1000));
            rpcErrorInfo.setRemoteIp(rpcTimeoutException.getRemoteIp());
            rpcErrorInfo.setAppId((String)BosRestTemplateManager.get("appId"));
			rpcErrorInfo.setApiName(BosRestTemplateManager.getOriginalUri());
            String errorMessage = ExceptionStandardHandler.getRestTemplateStandardErrorMessage(rpcErrorInfo);
            log.error(errorMessage, e);
            throw new RpcException.RpcTimeoutException(errorMessage);
        }
    }
}
