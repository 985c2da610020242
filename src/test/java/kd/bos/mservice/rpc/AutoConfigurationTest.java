/*
 * Boots TestApplication and reads the resulting context to check the library's auto-configuration.
 * It checks that each Spring Cloud extension point (Feign builder, error decoder, Feign client,
 * RestTemplate and load balancer client) resolves to the library's own type. It also checks that
 * the library's two message converters sit at the very end of the converter list. Both tests only
 * look up beans and make no calls, so they depend on nothing but a successful startup.
 */
package kd.bos.mservice.rpc;

import static org.assertj.core.api.Assertions.assertThat;

import feign.Client;
import feign.Feign;
import feign.codec.ErrorDecoder;

import java.util.List;

import kd.bos.mservice.rpc.feign.builder.FeignReferenceBuilder;
import kd.bos.mservice.rpc.feign.codec.KDErrorDecoder;
import kd.bos.mservice.rpc.feign.loadbalance.BosLoadBalancerFeignClient;
import kd.bos.mservice.rpc.rest.BosRestTemplate;
import kd.bos.mservice.rpc.rest.codec.BosRestMessageConverter;
import kd.bos.mservice.rpc.rest.config.RestBlockingLoadBalancerClient;
import kd.bos.mservice.rpc.serialization.KdSerializationConverter;
import kd.bos.mservice.rpc.testapp.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.ApplicationContext;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * DEFINED_PORT runs the server on its configured port rather than a random one, because the other
 * test classes sharing this setup reach the app as localhost:18088.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class AutoConfigurationTest {
    @Autowired
    private ApplicationContext context;

    @Test
    void libraryBeansWinOverSpringCloudDefaults() {
        // getBean by type fails when several beans of the type exist and none is primary, so each
        // line also proves that the library's bean replaces the default instead of sitting beside
        // it.
        assertThat(context.getBean(Feign.Builder.class)).isInstanceOf(FeignReferenceBuilder.class);
        assertThat(context.getBean(ErrorDecoder.class)).isInstanceOf(KDErrorDecoder.class);
        assertThat(context.getBean(Client.class)).isInstanceOf(BosLoadBalancerFeignClient.class);
        assertThat(context.getBean(RestTemplate.class)).isInstanceOf(BosRestTemplate.class);
        assertThat(context.getBean(LoadBalancerClient.class)).isInstanceOf(RestBlockingLoadBalancerClient.class);
    }

    @Test
    void kdConvertersComeLast() {
        List<HttpMessageConverter<?>> converters = context.getBean(HttpMessageConverters.class).getConverters();
        // Only the last two positions are checked, in either order; each of the two must be one of
        // the two kd converter types.
        assertThat(converters.subList(converters.size() - 2, converters.size()))
                .hasOnlyElementsOfTypes(KdSerializationConverter.class, BosRestMessageConverter.class)
                .hasSize(2);
    }
}
