/*
 * Decodes Feign responses. A status-200 body becomes the return value, read either by the wrapped
 * Feign decoder or by a KService serializer. Any other status raises an RpcException with the
 * status and the response text. The serializer is chosen from the codecType and isFeignCommonRpc
 * response headers, or from the content type when codecType is missing.
 */
package kd.bos.mservice.rpc.feign.codec;

import feign.FeignException;
import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.serialization.HttpHeadUtils;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KDDecoder implements Decoder {

    private final static Logger logger =
            LoggerFactory.getLogger(KDDecoder.class);

    private final Decoder decoder;

    public KDDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Decodes an http response into an object corresponding to its generic return type.
     * Any status other than 200 is turned into an {@link RpcException}.
     *
     * @param response
     *            the http response.
     * @param type
     *            the expected return type.
     * @throws IOException
     *             will be propagated safely to the caller.
     */
    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        // A non-null codecType selects a KService serializer by name; the header is null when the
        // server did not send it.
        String codec = HttpHeadUtils.getHeaderFromMap(response.headers(), "codecType");
        String isFeignCommonRpc = HttpHeadUtils.getHeaderFromMap(response.headers(), "isFeignCommonRpc");
        int status = response.status();
        if (status == 200) {
            if (response.body() == null) {
                String msg = "feign response`s body is null";
                logger.error(msg);
                throw new RpcException(msg);
            }
            // The stream is opened before the branches. The String and fallback branches read the
            // body through the wrapped decoder, not this stream.
            InputStream inputstream = response.body().asInputStream();
            Object returnObj = null;
            // String return types always go to the wrapped decoder, whatever the headers say.
            if (String.class == type) {
                returnObj = decoder.decode(response, type);
            } else {
                if(codec!=null) {
                    // When isFeignCommonRpc is "true", the body is default-binary data read
                    // without a target class, and the caller gets the object as it comes.
                    if (Boolean.TRUE.toString().equals(isFeignCommonRpc)) {
                        returnObj = KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(inputstream, null);
                    } else if (type instanceof ParameterizedType) {
                        returnObj = KServiceSerializationFactory.getSerializer(codec)
                                .deserializeWithParameterizedType(inputstream, (ParameterizedType) type);
                    } else {
                        returnObj = KServiceSerializationFactory.getSerializer(codec)
                                .deserialize(inputstream, (Class) type);
                    }
                }else{
                    Collection<String> collection = response.headers()
                            .get("content-type");
                    // Only the first content-type value is checked. If the header is missing,
                    // returnObj stays null and the call returns null.
                    if(collection!=null){
                        String contentType=collection.iterator().next();
                        if(contentType.contains("application/xx-kd-serialization")){
                            returnObj =KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(inputstream,null);
                        }else{
                            returnObj = decoder.decode(response, type);
                        }
                    }
                }
            }
            return returnObj;
        }
        // Status 204, for example, gives "feign response error,statuscode 204,reason:" followed by
        // the response's toString.
        StringBuilder sb = new StringBuilder();
        sb.append("feign response error,statuscode ").append(status)
                .append(",reason:").append(response);
        logger.error(sb.toString());
        throw new RpcException(sb.toString());
    }

}
