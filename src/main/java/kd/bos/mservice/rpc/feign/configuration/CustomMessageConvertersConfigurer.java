/*
 * Replaces the HttpMessageConverters bean with a CustomHttpMessageConverters built from all
 * HttpMessageConverter beans in the context.
 */
package kd.bos.mservice.rpc.feign.configuration;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;

@Configuration
public class CustomMessageConvertersConfigurer {
    @Bean
    public HttpMessageConverters messageConverters(ObjectProvider<HttpMessageConverter<?>> converters) {
        // orderedStream sorts the converter beans by their declared order before the constructor
        // receives them.
        return new CustomHttpMessageConverters(converters.orderedStream().collect(Collectors.toList()));
    }
}
