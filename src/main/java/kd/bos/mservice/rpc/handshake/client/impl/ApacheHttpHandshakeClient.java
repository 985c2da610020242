/*
 * Performs a handshake as an HTTP POST to the peer's health endpoint through the Apache
 * HttpClient. execute sends the request's random check code in a header and retries once with
 * halved timeouts on any error. It then parses the status and the echoed code from the response
 * headers. Every failure, including a wrong echoed code or a REFUSE status, becomes a returned
 * response that carries the request's check code and an exception, so callers test getException
 * instead of catching.
 */
package kd.bos.mservice.rpc.handshake.client.impl;

import kd.bos.mservice.context.BaseContext;
import kd.bos.mservice.context.KdBaseContextCodec;
import kd.bos.mservice.rpc.handshake.client.HandshakeClient;
import kd.bos.mservice.rpc.handshake.entity.HandShakeException;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpHandshakeClient implements HandshakeClient {


    private static final Logger log = LoggerFactory.getLogger(ApacheHttpHandshakeClient.class);


    /**
     * Resolved once at class load from the feign.client.context.path system property and appended
     * after the peer's ip:port.
     */
    private static final String KD_HAND_SHAKE_URL = System.getProperty("feign.client.context.path")+"/health/handShake";


    private final HttpClient httpClient;

    private final RequestConfig requestConfig;

    public ApacheHttpHandshakeClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        // Timeouts are in milliseconds and come from system properties. They default to 800 for
        // connect and read and 50 for borrowing a pooled connection.
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(Integer.getInteger("mservice.handshake.connect.timeout", 800))
                .setSocketTimeout(Integer.getInteger("mservice.handshake.read.timeout", 800))
                .setConnectionRequestTimeout(Integer.getInteger("mservice.handshake.connection.pool.timeout", 50))
                .build();
    }

    @Override
    public HandShakeResponse execute(HandShakeRequest handShakeRequest){
        HandShakeResponse response;
        try {
            HttpPost httpPost = new HttpPost("http://" + handShakeRequest.getIpPort() + KD_HAND_SHAKE_URL);
            // Boolean.getBoolean reads system properties, so the encoded context header is sent
            // only when both properties are set to true.
            if(Boolean.getBoolean("mservice.auth.enable") && Boolean.getBoolean("mservice.auth.handshake.enable")){
                httpPost.setHeader("rpcContext", KdBaseContextCodec.encode(BaseContext.get()));
            }
            httpPost.setHeader("code", String.valueOf(handShakeRequest.getCheckCode()));
            httpPost.setConfig(this.requestConfig);
            // begin is reset before each attempt, so the recorded cost runs from the start of the
            // attempt that produced the response.
            long begin = 0;
            try {
                begin = System.currentTimeMillis();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                response = convertHttpResponseToHandShakeResponse(httpResponse);
            }catch (Exception e){
                // retry once with halved timeouts
                httpPost.setConfig(RequestConfig.custom()
                        .setConnectTimeout(this.requestConfig.getConnectTimeout()/2)
                        .setSocketTimeout(this.requestConfig.getSocketTimeout()/2)
                        .setConnectionRequestTimeout(this.requestConfig.getConnectionRequestTimeout()/2)
                        .build());
                // With the defaults the retry uses 400 ms connect and read timeouts and 25 ms for
                // the pool. If the retry fails too, its exception goes to the outer catch.
                begin = System.currentTimeMillis();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                response = convertHttpResponseToHandShakeResponse(httpResponse);
            }
            // The peer must echo the exact code it received. A mismatch is thrown here and turned
            // into a failed response by the outer catch.
            if(handShakeRequest.getCheckCode() != response.getCheckCode()){
                throw new HandShakeException("hand shake checkcode error!");
            }
            if(HandShakeStatus.REFUSE == response.getStatus()){
                throw new HandShakeException("overload limit error,server refuse this requset!");
            }
            response.setCost(System.currentTimeMillis() - begin);
        } catch (Throwable e) {
            if(e instanceof ConnectionPoolTimeoutException){
                log.warn("Handshake get connection from Connection pool timeout",e);
            }
            // This replacement response has no status and no limit, only the request's check code
            // and the exception.
            response = new HandShakeResponse(handShakeRequest.getCheckCode());
            // A HandShakeException from the checks above is kept as is, and anything else is
            // wrapped, so the stored exception is always a HandShakeException.
            if(e instanceof HandShakeException){
                response.setException(e);
            }else {
                response.setException(new HandShakeException("handshake error!",e));
            }
        }
        return response;

    }

    /**
     * Reads the first value of the code and HandShakeStatus headers. A missing header yields an
     * empty array and an index exception, and an unknown status name makes valueOf throw. On the
     * first attempt either error also triggers the retry.
     */
    private HandShakeResponse convertHttpResponseToHandShakeResponse(HttpResponse httpResponse) {
        String checkCode = httpResponse.getHeaders("code")[0].getValue();
        String handShakeStatus = httpResponse.getHeaders("HandShakeStatus")[0].getValue();

        return new HandShakeResponse(HandShakeStatus.valueOf(handShakeStatus), Long.parseLong(checkCode));
    }
}
