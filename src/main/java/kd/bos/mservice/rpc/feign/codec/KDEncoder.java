/*
 * Encodes Feign request bodies. A CommonRpcParam argument is serialized by the default binary
 * serializer into a byte array that must pass the KServiceLimitUtil size check. Other arguments go
 * to the wrapped encoder. Any failure, including the size-limit RpcException, is thrown again as
 * an RpcException with the message "KDEncoder error".
 */
package kd.bos.mservice.rpc.feign.codec;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.limit.KServiceLimitUtil;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.sdk.util.SdkStringUtils;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

/**
 * 
 * 定义KD 序列化传递对象 encode 流程
 * 
 */
public class KDEncoder implements Encoder {

    private final Encoder encoder;

    public KDEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Converts objects to an appropriate representation in the template.
     *
     * @param param
     *            what to encode as the request body.
     * @param type
     *            the type of the body.
     * @param requestTemplate
     *            HTTP request.
     * @throws EncodeException
     *             when encoding failed due to a checked exception.
     */
    @Override
    public void encode(Object param, Type type, RequestTemplate requestTemplate)
            throws EncodeException {
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        try {
            String codecType = null;

            //rpc通讯参数特殊序列化处理
            if(param instanceof CommonRpcParam){
                // The whole body is buffered in memory first, so its exact length is known before
                // the limit check.
                KServiceSerializationFactory.getDefaultBinarySerializer().serialize(param,bytesOutput);
                byte[] bodys=bytesOutput.toByteArray();
                checkIsOverLimit(bodys);
                // The body is set as raw bytes with a null charset.
                requestTemplate.body(bodys,null);
            }
            else if(SdkStringUtils.isNotEmpty(codecType)){
                KServiceSerialization serializer = KServiceSerializationFactory.getSerializer(codecType);
                serializer.serialize(param, bytesOutput);
                byte[] bodys = bytesOutput.toByteArray();
                checkIsOverLimit(bodys);
                requestTemplate.body(bodys, null);
                
            }
            else{
                encoder.encode(param, type, requestTemplate);
            }
        } catch (Exception e) {
            throw new RpcException("KDEncoder error", e);
        }
    }

    /**
     * Throws when KServiceLimitUtil.overLimit reports the length as too large. With a 1048576
     * limit, a 2000000-byte body gives "...threshold: 2000000> 1048576".
     */
    private void checkIsOverLimit(byte[] bodys) {
        int objectSize = bodys.length;
        if (KServiceLimitUtil.overLimit(objectSize)) {
            throw new RpcException(
                    "The requested data is too large and has exceeded the maximum threshold: " + objectSize + "> " + KServiceLimitUtil.getLimitSize());
        }
    }

}
