/*
 * Supplies KDErrorDecoder as Feign's error decoder and FeignReferenceBuilder as the Feign builder
 * bean.
 */
package kd.bos.mservice.rpc.feign.configuration;

import feign.codec.ErrorDecoder;

import kd.bos.mservice.rpc.feign.builder.FeignReferenceBuilder;
import kd.bos.mservice.rpc.feign.codec.KDErrorDecoder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * matchIfMissing means these beans apply by default; only a feign.config.auto value other than
 * true turns them off.
 */
@ConditionalOnProperty(name = "feign.config.auto", havingValue = "true", matchIfMissing = true)
@Configuration
public class FeignCodecAutoConfiguration {

    @Bean
    public ErrorDecoder feignErrorDecoder() {
        return new KDErrorDecoder();
    }
    
    @Bean
    public feign.Feign.Builder feignBuilder() {
        return new FeignReferenceBuilder();
    }
}
