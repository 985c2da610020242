/*
 * Keeps one handshake service per client type in a static concurrent map and hands it out by type.
 * create builds a service that passes each handshake straight to the given client. get looks the
 * service up later and returns null for a type that create has never registered.
 */
package kd.bos.mservice.rpc.handshake;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.rpc.handshake.client.HandshakeClient;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;

public class HandshakeServiceFactory {


    private static Map<ClientTypeEnum, HandshakeService> handshakeServiceMap = new ConcurrentHashMap<>(1);

    public static HandshakeService create(ClientTypeEnum typeEnum, HandshakeClient handshakeClient) {
        // computeIfAbsent keeps the first service made for a type. A later create call for that
        // type returns the existing service, and the client passed in that call is not used.
        return handshakeServiceMap.computeIfAbsent(typeEnum, key -> new DefaultHandshakeService(handshakeClient));
    }

    public static HandshakeService get(ClientTypeEnum typeEnum) {
        return handshakeServiceMap.get(typeEnum);
    }


    private static class DefaultHandshakeService implements HandshakeService {

        private final HandshakeClient handshakeClient;

        public DefaultHandshakeService(HandshakeClient handshakeClient) {
            this.handshakeClient = handshakeClient;
        }

        @Override
        public HandShakeResponse handshake(HandShakeRequest handShakeRequest) {
            return handshakeClient.execute(handShakeRequest);
        }
    }
}
