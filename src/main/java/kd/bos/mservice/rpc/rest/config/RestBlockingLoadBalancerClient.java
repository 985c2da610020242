/*
 * Spring Cloud blocking load-balancer client, active only when the Ribbon client class is absent,
 * RestTemplate is present, and spring.cloud.loadbalancer.enabled is not set to something other
 * than true. The choose overloads store the picked instance as "host:port" under "ipAndPort" in
 * BosRestTemplateManager. The execute method maps failures to RpcException subtypes, uses that
 * stored target in timeout errors, and always removes the entry when the call ends. A timeout
 * therefore reports the target only if an instance was chosen during the same execute call.
 */
package kd.bos.mservice.rpc.rest.config;

import java.io.IOException;
import java.net.SocketTimeoutException;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.rest.manager.BosRestTemplateManager;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.AsyncLoadBalancerAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;
import org.springframework.cloud.loadbalancer.config.LoadBalancerAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration(proxyBeanMethods = false)
@LoadBalancerClients
@AutoConfigureAfter(LoadBalancerAutoConfiguration.class)
@AutoConfigureBefore({org.springframework.cloud.client.loadbalancer.LoadBalancerAutoConfiguration.class, AsyncLoadBalancerAutoConfiguration.class})
@ConditionalOnMissingClass("org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient")
@ConditionalOnClass({RestTemplate.class})
@ConditionalOnProperty(value = "spring.cloud.loadbalancer.enabled", havingValue = "true", matchIfMissing = true)
public class RestBlockingLoadBalancerClient extends BlockingLoadBalancerClient {

    // The factory is passed unchanged to the base client, which uses it to get a load balancer per
    // service id.
    public RestBlockingLoadBalancerClient(ReactiveLoadBalancer.Factory<ServiceInstance> loadBalancerClientFactory) {
        super(loadBalancerClientFactory);
    }

    @Override
    public <T> T execute(String serviceId, LoadBalancerRequest<T> request) throws IOException {
        // The finally block removes "ipAndPort" on every path, so a target from one call is never
        // reported by the next.
        try {
            return super.execute(serviceId, request);
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                // The base client throws IllegalStateException when it cannot pick an instance,
                // for example when none is available; that becomes a service-unavailable RPC
                // error.
                throw new RpcException.RpcServiceUnavailableException(e);
            }
            if (e instanceof SocketTimeoutException) {
                throw new RpcException.RpcTimeoutException((String) BosRestTemplateManager.get("ipAndPort"), e);
            }
            // Other exceptions are rethrown unchanged; Java's precise rethrow lets this compile
            // under the declared IOException.
            throw e;
        } finally {
            //移除线程连接target
            BosRestTemplateManager.remove("ipAndPort");
        }
    }

    @Override
    public <T> ServiceInstance choose(String serviceId, Request<T> request) {
        ServiceInstance serviceInstance = super.choose(serviceId, request);
        //设置当前线程连接的 target
        if (serviceInstance != null) {
            BosRestTemplateManager.put("ipAndPort", serviceInstance.getHost() + ":" + serviceInstance.getPort());
        }
        return serviceInstance;
    }

    @Override
    public ServiceInstance choose(String serviceId) {
        ServiceInstance serviceInstance = super.choose(serviceId);
        //设置当前线程连接的 target
        if (serviceInstance != null) {
            // Same recording as the request-aware overload, for callers that choose without a
            // request.
            BosRestTemplateManager.put("ipAndPort", serviceInstance.getHost() + ":" + serviceInstance.getPort());
        }
        return serviceInstance;
    }
}
