/*
 * Turns failed Feign responses into exceptions. A body in the xx-kd-serialization content type is
 * deserialized into the server's error and thrown as an RpcException type. Other responses go
 * through Feign's default decoding, except ServiceUnavailable, which becomes
 * RpcServiceUnavailableException with a standard message from ExceptionStandardHandler. The
 * decoder throws on every path except the default one, where it returns Feign's exception.
 */
package kd.bos.mservice.rpc.feign.codec;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.Collection;

import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.exception.ExceptionStandardHandler;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KDErrorDecoder extends ErrorDecoder.Default {
    private static final Logger log = LoggerFactory.getLogger(KDErrorDecoder.class);

    @Override
    public Exception decode(String s, Response response) {

        // A null body is thrown at once, before any content type is checked.
        if(response.body()==null){
            String msg = "feign response`s body is null";
            log.error(msg);
            throw new RpcException(msg);
        }
        Collection<String> collection=response.headers().get("content-type");
        if(collection!=null){
            // Each branch under a matching content type throws, and the runtime exception leaves
            // forEach, so the default decoding below never runs for such a body.
            collection.forEach(contentType -> {
                if(contentType.contains("application/xx-kd-serialization")){
                    Object errMsg= null;
                    try {
                        errMsg = KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(response.body().asInputStream(),null);
                    } catch (IOException e) {
                        log.warn("KDErrorDecoder getDefaultBinarySerializer deserialize error",e);
                        throw new RpcException.RpcClientException("KDErrorDecoder getDefaultBinarySerializer deserialize error",e);
                    }
                    // A String becomes the message of an RpcServerException. A server
                    // RpcServerException is thrown again as it is, and any other Throwable is
                    // wrapped. Anything else, null included, becomes a generic RpcException.
                    if(errMsg instanceof String){
                        throw new RpcException.RpcServerException((String)errMsg);
                    } else if(errMsg instanceof RpcException.RpcServerException){
                        log.error("Server exception:",(Throwable)errMsg);
                        throw (RpcException.RpcServerException)errMsg;
                    }
                    else if(errMsg instanceof Throwable){
                        log.error("Server exception:",(Throwable)errMsg);
                        throw new RpcException.RpcServerException((Throwable)errMsg);
                    }else if(errMsg instanceof String){

                    }else {
                        String err="Received an exception object that cannot be resolved, unknown exception on the server";
                        log.warn(err,errMsg);
                        throw new RpcException(err);
                    }
                }
            });
        }
        try {
            // Feign's default decoder maps the status to a FeignException subclass;
            // ServiceUnavailable is HTTP 503.
            Exception exception = super.decode(s, response);
            //特殊处理服务不可用的情况
            if (exception instanceof FeignException.ServiceUnavailable) {
                RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
                // The consumerInvokerNotFound code selects the message text; the API name and
                // service name are filled from the request.
                rpcErrorInfo.setErrorCode(RpcErrorCode.consumerInvokerNotFound.getCode());
                s = ExceptionStandardHandler.getFeignStandardErrorMessage(response.request(), rpcErrorInfo);
                log.error(s);
                throw new RpcException.RpcServiceUnavailableException(s);
            }
            return exception;
        }catch(Exception e){
            // RpcExceptions, including the service-unavailable one just thrown, pass through
            // unchanged; any other failure is wrapped so callers see only RpcException.
            if(e instanceof RpcException){
                throw e;
            }else {
                log.error("KDErrorDecoder parse contentType of toString error",e);
                throw new RpcException("KDErrorDecoder parse contentType of toString error",e);
            }

        }


    }
}
