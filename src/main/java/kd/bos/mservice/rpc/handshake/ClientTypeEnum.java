/*
 * Names the client kinds that serve as keys for handshake services.
 */
package kd.bos.mservice.rpc.handshake;

public enum ClientTypeEnum {
    APACHE_HTTP,
    OK_HTTP,
    NETTY
}
