/*
 * Contract for one handshake exchange with a peer that returns the peer's response.
 */
package kd.bos.mservice.rpc.handshake;

import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;

public interface HandshakeService {

    HandShakeResponse handshake(HandShakeRequest handShakeRequest);

}
