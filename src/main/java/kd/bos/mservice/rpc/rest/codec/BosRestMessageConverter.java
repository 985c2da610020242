/*
 * Converts request and response bodies for the REST client under one custom media type, picking a
 * serializer by codec type. Reading needs a codecType header: binary codec types are decoded at
 * once, while any other type leaves the raw body stream in InnerThreadTruck under
 * "delay_dedeserialize" and returns that same string as a marker for later handling. Writing takes
 * the codec type from BosRestTemplateManager, falls back to "javaobj", and writes String bodies as
 * plain bytes. The codec type held by BosRestTemplateManager is cleared after every write, whether
 * it succeeds or fails.
 */
package kd.bos.mservice.rpc.rest.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import kd.bos.mservice.rpc.rest.manager.BosRestTemplateManager;
import kd.bos.mservice.rpc.serialization.HttpHeadUtils;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.mservice.serialization.SerializationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

@Configuration
public class BosRestMessageConverter extends AbstractHttpMessageConverter<Serializable> {
    private final static Logger logger = LoggerFactory.getLogger(BosRestMessageConverter.class);

    public BosRestMessageConverter() {
        // The one supported media type is registered with a UTF-8 charset, so only bodies labelled
        // with this type reach this converter.
        super(new MediaType("application", "xx-rest-converter", StandardCharsets.UTF_8));
    }


    @Override
    protected boolean supports(Class<?> clazz) {
        // Every class is accepted, so the media type alone decides whether this converter is used.
        return true;
    }

    @Override
    protected Serializable readInternal(Class<? extends Serializable> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        // A missing header fails with SerializationException instead of falling back to some
        // format.
        String codecType = HttpHeadUtils.getHeader(inputMessage.getHeaders(), "codecType");
        if (codecType == null) {
            throw new SerializationException("has no codec type from bosRestMessageConverter readInternal");
        }

        //二进制序列化采用常规的反序列化
        if (KServiceSerializationFactory.isBinarySerialization(codecType)) {
            // The requested class is not passed to the serializer, so the decoded object is only
            // cast to Serializable.
            return (Serializable) KServiceSerializationFactory.getSerializer(codecType).deserialize(inputMessage.getBody(), null);
        } else {
            //json序列化采用延时反序列化
            InnerThreadTruck.put("delay_dedeserialize", inputMessage.getBody());
            //专门定制一个返回值，后面处理时特殊处理
            return "delay_dedeserialize";
        }

    }

    @Override
    protected void writeInternal(Serializable t, HttpOutputMessage outputMessage) throws HttpMessageNotWritableException {

        try {
            // The codec type is null when none was set for this call.
            String codecType = BosRestTemplateManager.getCodeType();
            if (codecType == null) {
                codecType = "javaobj";
                // The header is added only when it is absent, so a codecType header the caller
                // already set is kept.
                setHeaderIfEmpty(outputMessage.getHeaders(), "codecType", codecType);
            }
            if (t instanceof String) {
                OutputStream outputStream = outputMessage.getBody();
                // A String skips the serializer entirely and is written as its plain bytes.
                outputStream.write(((String) t).getBytes());
                outputStream.flush();
                return;
            }
            //没传codecType 默认序列化 返回的也是默认序列化
            KServiceSerializationFactory.getSerializer(codecType).serialize(t, outputMessage.getBody());
        } catch (Throwable e) {
            logger.error("BosHttpMessageConverter write error", e);
            // Any Throwable, including Errors from the serializer, is logged and rethrown as
            // HttpMessageNotWritableException.
            throw new HttpMessageNotWritableException("BosHttpMessageConverter write error", e);
        } finally {
            // The codec type is cleared in finally, so a value set for one call cannot carry over
            // to the next write, even after a failure.
            BosRestTemplateManager.removeCodeType();
        }

    }

    private void setHeaderIfEmpty(HttpHeaders headers, String key, String value) {
        Collection<String> collections = headers.get(key);
        // Values are only ever added here, never replaced: a null or empty value list counts as
        // absent.
        if (collections == null || collections.isEmpty()) {
            headers.add(key, value);
        }
    }

}
