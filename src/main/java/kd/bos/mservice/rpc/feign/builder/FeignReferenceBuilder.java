/*
 * A Feign builder that wraps the configured encoder and decoder in KDEncoder and KDDecoder and
 * installs KdInvocationHandlerFactory before it builds the client proxy. The overridden setters
 * record the last codecs given, so target can wrap them.
 */
package kd.bos.mservice.rpc.feign.builder;

import feign.Feign;
import feign.Target;
import feign.codec.Decoder;
import feign.codec.Encoder;

import kd.bos.mservice.rpc.feign.codec.KDDecoder;
import kd.bos.mservice.rpc.feign.codec.KDEncoder;
import kd.bos.mservice.rpc.feign.handler.KdInvocationHandlerFactory;

public class FeignReferenceBuilder extends Feign.Builder {
    private Encoder encoder;

    private Decoder decoder;

    public <T> T target(Target<T> target) {
        // Calling encoder and decoder here stores the wrappers in the fields, so later reads of
        // the fields return the wrappers.
        return this.encoder(new KDEncoder(this.encoder))
                .decoder(new KDDecoder(this.decoder)).invocationHandlerFactory(new KdInvocationHandlerFactory())
                .build().newInstance(target);
    }

    @Override
    public Feign.Builder encoder(Encoder encoder) {
        this.encoder = encoder;
        return super.encoder(encoder);
    }

    @Override
    public Feign.Builder decoder(Decoder decoder) {
        this.decoder = decoder;
        return super.decoder(decoder);
    }

}
