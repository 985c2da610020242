/*
 * Spring message converter for the application/xx-kd-serialization media type that reads and
 * writes Serializable bodies through KServiceSerializationFactory. The codecType header picks the
 * serializer. On read it comes from the incoming message headers, and on write it comes from the
 * servlet response headers. The default binary serializer is used when the header is missing. A
 * few response types are always written with the default binary serializer.
 */
package kd.bos.mservice.rpc.serialization;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.server.ServletServerHttpResponse;

public class KdSerializationConverter extends AbstractHttpMessageConverter<Serializable> {
	private static final Logger log = LoggerFactory.getLogger(KdSerializationConverter.class);

	public KdSerializationConverter() {
        super(new MediaType("application", "xx-kd-serialization", StandardCharsets.UTF_8));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Every class is accepted; whether this converter is chosen depends on the media type
        // matching done by AbstractHttpMessageConverter.
        return true;
    }

    @Override
    protected Serializable readInternal(Class<? extends Serializable> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        String codecType = HttpHeadUtils.getHeader(inputMessage.getHeaders(), "codecType");
        if(codecType == null) {
        	return (Serializable) KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(inputMessage.getBody(), clazz);
        }
        return (Serializable) KServiceSerializationFactory.getSerializer(codecType).deserialize(inputMessage.getBody(), clazz);
    }

    @Override
    protected void writeInternal(Serializable t, HttpOutputMessage outputMessage) throws HttpMessageNotWritableException {
    	try {
	    	// Only servlet responses expose the codecType header here; any other output message
	    	// goes straight to the default binary serializer.
	    	if(outputMessage instanceof ServletServerHttpResponse) {
				HttpServletResponse httpServerHttpResponse = ((ServletServerHttpResponse)outputMessage).getServletResponse();
				String codecType = httpServerHttpResponse.getHeader("codecType");
				if(codecType != null) {
					// Matches exact class names only, so subclasses of these types still use the
					// named codec.
					String cname =  t.getClass().getName();
					// these types always go through the default binary serializer
					if(cname.equals(RpcException.RpcServerException.class.getName()) 
							||cname.equals("kd.bos.mservice.result.KServiceResponseData")
							||cname.equals("kd.bos.exception.KDException")) {
						// Sets the response's codecType header to null and falls through to the
						// default binary write below instead of returning.
						httpServerHttpResponse.setHeader("codecType", null);
					} else {
						KServiceSerializationFactory.getSerializer(codecType).serialize(t, outputMessage.getBody());
						return;
					}
				}
	    	}
	    	KServiceSerializationFactory.getDefaultBinarySerializer().serialize(t, outputMessage.getBody());
    	}catch (Throwable e) {
    		log.error("fegin service write error", e);
    		throw new HttpMessageNotWritableException("fegin service write error", e);
		}
    }
}
