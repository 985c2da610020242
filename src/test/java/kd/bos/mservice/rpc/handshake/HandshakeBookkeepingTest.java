/*
 * Checks handshake bookkeeping without any server. After one failure the status blocks handshakes
 * until a retry interval passes, then lets a single attempt through. RequestStatus counts requests
 * by app name to tell whether an app is called often. RequestStatus is static, so its counts are
 * shared across tests.
 */
package kd.bos.mservice.rpc.handshake;

import static org.assertj.core.api.Assertions.assertThat;

import kd.bos.mservice.rpc.handshake.entity.HandShakeFailedStatus;
import kd.bos.mservice.rpc.handshake.entity.RequestStatus;

import org.junit.jupiter.api.Test;

class HandshakeBookkeepingTest {

    @Test
    void failureBreaksUntilTheRetryIntervalThenLetsOneTryThrough() throws InterruptedException {
        HandShakeFailedStatus status = new HandShakeFailedStatus();
        assertThat(status.isHandShakeBreaked()).isFalse();
        status.failedHandShake();
        assertThat(status.isHandShakeBreaked()).isTrue();
        // 2100 ms waits just past the retry interval this test assumes, about two seconds.
        Thread.sleep(2100);
        // The first check after the interval reports not broken, and the next one reports broken
        // again, so exactly one attempt gets through.
        assertThat(status.isHandShakeBreaked()).isFalse();
        assertThat(status.isHandShakeBreaked()).isTrue();
        status.sucessHandShake();
        assertThat(status.isHandShakeBreaked()).isFalse();
        assertThat(status.isBusyHandShake()).isFalse();
        status.busyHandShake();
        assertThat(status.isBusyHandShake()).isTrue();
    }

    @Test
    void appRequestFrequencyUnderAppSplit() {
        for (int i = 0; i < 10; i++) {
            // Ten requests are enough to make "often" frequent; "never" was never requested and is
            // not.
            RequestStatus.requestApp("often");
        }
        assertThat(RequestStatus.isAppRequestFrequency("often")).isTrue();
        assertThat(RequestStatus.isAppRequestFrequency("never")).isFalse();
        // A null app name is treated as frequent.
        assertThat(RequestStatus.isAppRequestFrequency(null)).isTrue();
    }
}
