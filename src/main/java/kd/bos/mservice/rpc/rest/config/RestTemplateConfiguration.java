/*
 * Builds the load-balanced RestTemplate bean, a BosRestTemplate backed by the Apache
 * HttpComponents request factory. Read and connect timeouts come first from JVM system properties,
 * then from the Spring Environment, then from built-in defaults. The template gets one request
 * interceptor, RestResponseErrorHandler, a UTF-8 string converter, and the two custom converters
 * appended after the defaults. The bean is created only when no other RestTemplate bean exists and
 * mservice.rest.converter.enable is true or unset. The effective read timeout is also kept in a
 * static field for other code to read.
 */
package kd.bos.mservice.rpc.rest.config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.rpc.rest.BosRestTemplate;
import kd.bos.mservice.rpc.rest.codec.BosRestMessageConverter;
import kd.bos.mservice.rpc.rest.handler.RestResponseErrorHandler;
import kd.bos.mservice.rpc.rest.interceptor.RestRequestInterceptor;
import kd.bos.mservice.rpc.serialization.KdSerializationConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfiguration {

    @Autowired
    private RestRequestInterceptor restRequestInterceptor;

    @Autowired
    private KdSerializationConverter kdSerializationConverter;

    @Autowired
    private BosRestMessageConverter bosRestMessageConverter;

    @Autowired
    private Environment env;

    /**
     * The static field holds 0 until getReadTimeout runs while this bean is built.
     */
    private static int restReadTimeout;

    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "mservice.rest.converter.enable", havingValue = "true", matchIfMissing = true)
    @Bean
    @LoadBalanced
    RestTemplate createBosRestTemplate() {
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory
                = new HttpComponentsClientHttpRequestFactory();
        // Computing the read timeout here also fills restReadTimeout, so getRestReadTimeout is
        // only meaningful after this bean exists.
        clientHttpRequestFactory.setReadTimeout(getReadTimeout());
        clientHttpRequestFactory.setConnectTimeout(getConnectTimeout());
        RestTemplate restTemplate = new BosRestTemplate(clientHttpRequestFactory);
        List<ClientHttpRequestInterceptor> interceptorList = new ArrayList<>(1);
        interceptorList.add(restRequestInterceptor);
        // The template ends up with exactly one interceptor.
        restTemplate.setInterceptors(interceptorList);
        restTemplate.setErrorHandler(new RestResponseErrorHandler());
        List<HttpMessageConverter<?>> defaultMessageConverters = restTemplate.getMessageConverters();
        // Spring's StringHttpMessageConverter defaults to ISO-8859-1; this switches the existing
        // instance to UTF-8.
        defaultMessageConverters.stream().filter(converter -> converter instanceof StringHttpMessageConverter).forEach(converter ->
        {
            ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
        });
        // Both custom converters are appended after the built-in ones, so the defaults are tried
        // first and kdSerializationConverter is tried before bosRestMessageConverter.
        defaultMessageConverters.add(kdSerializationConverter);
        defaultMessageConverters.add(bosRestMessageConverter);
        return restTemplate;
    }

    private Integer getReadTimeout() {
        // Integer.getInteger returns null when the system property is absent or not a valid int.
        // Only then is the environment value used, and a non-numeric environment value throws
        // NumberFormatException.
        Integer readTimeout = Integer.getInteger("mservice.consumer.readTimeout");
        String readTimeoutStr = env.getProperty("mservice.consumer.readTimeout");
        if (readTimeout == null && readTimeoutStr != null && !"".equals(readTimeoutStr)) {
            readTimeout = Integer.valueOf(readTimeoutStr);
        }
        //单毫秒为单位，默认580秒
        restReadTimeout = (readTimeout != null) ? readTimeout : (580 * 1000);
        return restReadTimeout;
    }


    /**
     * Returns the value from the last getReadTimeout call, or 0 if it has not run yet.
     */
    public static int getRestReadTimeout() {
        return restReadTimeout;
    }


    private Integer getConnectTimeout() {
        Integer connectTimeout = Integer.getInteger("mservice.consumer.connectTimeout");
        String connectTimeoutStr = env.getProperty("mservice.consumer.connectTimeout");
        if (connectTimeout == null && connectTimeoutStr != null && !"".equals(connectTimeoutStr)) {
            connectTimeout = Integer.valueOf(connectTimeoutStr);
        }
        //单毫秒为单位，默认5秒
        return (connectTimeout != null) ? connectTimeout : 5000;
    }


}
