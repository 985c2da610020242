/*
 * Wraps Feign's Apache HttpClient client so that a socket timeout surfaces as an
 * RpcTimeoutException; every other result or exception passes through unchanged.
 */
package kd.bos.mservice.rpc.feign.httpclient;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;

import kd.bos.mservice.common.exception.RpcException;

import org.apache.http.client.HttpClient;

/**
 * openfeign 通过 Apache HttpClient 处理请求，读超时转为 RpcTimeoutException
 */
public class ApacheHttpClient implements Client {

    private final Client delegate;

    public ApacheHttpClient(HttpClient httpClient) {
        this.delegate = new feign.httpclient.ApacheHttpClient(httpClient);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // Taken before delegating so the exception can report how long the failed call ran.
        long begin = System.currentTimeMillis();
        try {
            return delegate.execute(request, options);
        } catch (SocketTimeoutException e) {
            // The authority is the host and port, e.g. "demo:8080". The timeout uses integer
            // seconds, so 2500 ms reports "2" and anything under 1000 ms reports "0".
            throw new RpcException.RpcTimeoutException(URI.create(request.url()).getAuthority(),
                    System.currentTimeMillis() - begin, String.valueOf(options.readTimeoutMillis() / 1000), e);
        }
    }
}
