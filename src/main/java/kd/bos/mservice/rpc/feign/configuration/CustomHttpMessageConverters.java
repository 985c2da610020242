/*
 * Reorders the converter list that Spring Boot's HttpMessageConverters builds so that every
 * KdSerializationConverter and BosRestMessageConverter moves to the end. The other converters keep
 * their relative order and are tried before these two.
 */
package kd.bos.mservice.rpc.feign.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.mservice.rpc.rest.codec.BosRestMessageConverter;
import kd.bos.mservice.rpc.serialization.KdSerializationConverter;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * 使KdSerializationConverter & BosRestMessageConverter 的顺序为最底层
 */
public class CustomHttpMessageConverters extends HttpMessageConverters {

    public CustomHttpMessageConverters(Collection<HttpMessageConverter<?>> additionalConverters) {
        super(additionalConverters);
    }

    @Override
    protected List<HttpMessageConverter<?>> postProcessConverters(List<HttpMessageConverter<?>> converters) {

        Collection<HttpMessageConverter<?>> tempList = new ArrayList<>(2);

        // removeIf walks the list once and moves the matching converters into tempList in their
        // original order, so [A, Kd, B, Bos] becomes [A, B] here.
        converters.removeIf(converter -> {
            if (converter instanceof KdSerializationConverter || converter instanceof BosRestMessageConverter) {
                tempList.add(converter);
                return true;
            }
            return false;
        });

        // Appending them gives [A, B, Kd, Bos]; if nothing matched, tempList is empty and the list
        // is unchanged.
        converters.addAll(tempList);

        return converters;
    }
}
