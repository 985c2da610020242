/*
 * Provides the Feign client when feign.config.auto is not turned off and neither the Ribbon load
 * balancer client nor KdApacheHttpClient is on the classpath. The transport is either Feign's
 * default client or a pooled Apache HttpClient. In both cases it is wrapped in
 * BosLoadBalancerFeignClient together with Spring Cloud's LoadBalancerClient and
 * LoadBalancerClientFactory.
 */
package kd.bos.mservice.rpc.feign.configuration;

import kd.bos.mservice.rpc.feign.httpclient.ApacheHttpClient;
import kd.bos.mservice.rpc.feign.loadbalance.BosLoadBalancerFeignClient;
import kd.bos.mservice.rpc.handshake.ClientTypeEnum;
import kd.bos.mservice.rpc.handshake.HandshakeServiceFactory;
import kd.bos.mservice.rpc.handshake.client.impl.ApacheHttpHandshakeClient;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * openfeign 默认通过httpClient 处理请求
 */
@ConditionalOnProperty(name = "feign.config.auto", havingValue = "true", matchIfMissing = true)
@ConditionalOnMissingClass({ "org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient",
        "kd.bos.mservice.rpc.feign.httpclient.KdApacheHttpClient" })
@Configuration
public class FeignDefaultClientConfiguration {

    /**
     * 配置负载均衡器去除ribbon
     */
    @Bean
    public feign.Client feignClient(LoadBalancerClient loadBalancerClient,
            LoadBalancerClientFactory loadBalancerClientFactory) {
        // Boolean.getBoolean reads a JVM system property, not Spring configuration, so only
        // -Dfeign.apacheclient.disable=true selects this branch.
        if (Boolean.getBoolean("feign.apacheclient.disable")) {
            // The default client gets a null SSL socket factory and a null hostname verifier, and
            // no handshake client is registered on this path.
            return new BosLoadBalancerFeignClient(new feign.Client.Default(null, null), loadBalancerClient,
                    loadBalancerClientFactory);
        } else {
            // The pool limits come from system properties and default to 200 connections in total
            // and 50 per route. A non-numeric value makes parseInt throw NumberFormatException, so
            // the bean is not created.
            CloseableHttpClient builder = HttpClientBuilder.create().setMaxConnTotal(
                    Integer.parseInt(System.getProperty("mservice.apache.httpclient.maxTotal", "200")))
                    .setMaxConnPerRoute(Integer
                            .parseInt(System.getProperty("mservice.apache.httpclient.maxConnPerRoute", "50")))
                    .build();
            // The handshake client and the Feign transport share this single CloseableHttpClient
            // and therefore one connection pool.
            HandshakeServiceFactory.create(ClientTypeEnum.APACHE_HTTP, new ApacheHttpHandshakeClient(builder));
            return new BosLoadBalancerFeignClient(new ApacheHttpClient(builder), loadBalancerClient,
                    loadBalancerClientFactory);
        }
    }
}
