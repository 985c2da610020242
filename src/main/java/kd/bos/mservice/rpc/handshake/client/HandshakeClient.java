/*
 * Transport abstraction that sends a handshake request and builds the response from the reply.
 */
package kd.bos.mservice.rpc.handshake.client;

import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;

public interface HandshakeClient {
    HandShakeResponse execute(HandShakeRequest handShakeRequest);
}
