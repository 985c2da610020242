package kd.bos.mservice.rpc.handshake.entity;

/**
 * 服务端握手状态
 */
public enum HandShakeStatus {
	/**
	 * 正常
	 */
	NORMAL,
	/**
	 * 繁忙
	 */
	BUSY,
	/**
	 * 限流
	 */
	LIMITED,
	/**
	 * 拒绝
	 */
	REFUSE;

}
