/*
 * Runs the APACHE_HTTP handshake client against three kinds of peer. The first is the running app,
 * which must answer NORMAL. The second is a small JDK HttpServer whose answer the test controls
 * through the answer array. The third is a port that is known to be closed. Every failure is
 * expected back in the response's exception field rather than as a thrown exception.
 */
package kd.bos.mservice.rpc.handshake;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import kd.bos.mservice.rpc.handshake.entity.HandShakeException;
import kd.bos.mservice.rpc.handshake.entity.HandShakeRequest;
import kd.bos.mservice.rpc.handshake.entity.HandShakeResponse;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;
import kd.bos.mservice.rpc.testapp.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class HandshakeTest {
    /**
     * answer[0] is the code header the fake peer returns (null means it echoes the request's
     * code); answer[1] is the HandShakeStatus header it returns.
     */
    private final String[] answer = new String[2];

    private HandShakeResponse handshake(String ipPort) {
        HandShakeRequest request = new HandShakeRequest();
        request.setIpPort(ipPort);
        return HandshakeServiceFactory.get(ClientTypeEnum.APACHE_HTTP).handshake(request);
    }

    @Test
    void peerAnswersItsStatus() {
        HandShakeResponse response = handshake("localhost:18088");
        assertThat(response.getException()).isNull();
        assertThat(response.getStatus()).isEqualTo(HandShakeStatus.NORMAL);
    }

    @Test
    void wrongCodeRefusalAndClosedPortFail() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the request's code is what a valid peer does; any other code makes the
            // client report a checkcode error.
            String code = answer[0] != null ? answer[0] : exchange.getRequestHeaders().getFirst("code");
            exchange.getResponseHeaders().set("code", code);
            exchange.getResponseHeaders().set("HandShakeStatus", answer[1]);
            // A length of -1 tells the JDK server to send headers only, with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String peer = "localhost:" + server.getAddress().getPort();
        try {
            // A fixed code "1" in place of the echoed one, together with a NORMAL status, isolates
            // the checkcode failure.
            answer[0] = "1";
            answer[1] = "NORMAL";
            assertThat(handshake(peer).getException()).isInstanceOf(HandShakeException.class)
                    .hasMessage("hand shake checkcode error!");
            answer[0] = null;
            // The correct echoed code with a REFUSE status gives the overload message instead.
            answer[1] = "REFUSE";
            assertThat(handshake(peer).getException()).isInstanceOf(HandShakeException.class)
                    .hasMessage("overload limit error,server refuse this requset!");
        } finally {
            server.stop(0);
        }
        // Binding to port 0 and then closing the socket yields a port with no listener, so the
        // connection fails and only the generic handshake error is reported.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertThat(handshake("localhost:" + closed.getLocalPort()).getException())
                .isInstanceOf(HandShakeException.class).hasMessage("handshake error!");
    }
}
