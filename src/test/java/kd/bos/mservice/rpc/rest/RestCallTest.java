/*
 * Calls the library's RestTemplate against the running app. Requests built by
 * TestApplication.converted carry kdConvertEnable and go through the converter endpoint,
 * optionally with the json codec; a request without that header goes to its path as written. The
 * failure tests cover a body that cannot be serialized, a server exception, an app without
 * instances and a read time-out. The library's exceptions arrive as the cause of the exception
 * RestTemplate throws, so most checks look at getCause.
 */
package kd.bos.mservice.rpc.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.rpc.testapp.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class RestCallTest {
    @Autowired
    private RestTemplate restTemplate;

    @Test
    void convertedPostAndGetGoThroughTheConverterAddress() {
        // The host "demo" is an app name resolved through the load balancer; the call with
        // "nowhere" below fails for lack of an instance.
        assertThat(restTemplate.postForObject("http://demo/ierp/demo/greet", TestApplication.converted("Ann", null), String.class))
                .isEqualTo("Hello, Ann");
        assertThat(TestApplication.seen).isEqualTo("/kdConverterServiceRequest /demo/greet");
        // A GET with a null body and the name in the query string is converted as well.
        assertThat(restTemplate.exchange("http://demo/ierp/demo/hello?name=Bob", HttpMethod.GET,
                TestApplication.converted(null, null), String.class).getBody()).isEqualTo("Hello, Bob");
        assertThat(TestApplication.seen).isEqualTo("/kdConverterServiceRequest /demo/hello");
    }

    @Test
    void jsonCodecCall() {
        // The Order travels with the json codec; the handler builds "Hello, 2 ink" from count and
        // then item.
        assertThat(restTemplate.postForObject("http://demo/ierp/demo/order",
                TestApplication.converted(new TestApplication.Order("ink", 2), "json"), String.class)).isEqualTo("Hello, 2 ink");
    }

    @Test
    void bodyThatCannotBeSerializedIsNotSent() {
        // The list holds a plain Object, so writing the body fails with
        // HttpMessageNotWritableException as the cause.
        assertThatThrownBy(() -> restTemplate.postForObject("http://demo/ierp/demo/greet",
                TestApplication.converted(new ArrayList<>(Collections.singletonList(new Object())), null), String.class))
                .getCause().isInstanceOf(HttpMessageNotWritableException.class);
    }

    @Test
    void callWithoutTheHeaderGoesOutUnchanged() {
        // The "null" in seen means no originalUri header: the handler's own mapping served the
        // request.
        assertThat(restTemplate.getForObject("http://demo/ierp/demo/hello?name=Cy", String.class)).isEqualTo("Hello, Cy");
        assertThat(TestApplication.seen).isEqualTo("/demo/hello null");
    }

    @Test
    void serverExceptionMessageHoldsTheErrorAsJson() {
        // The 500 answer body is JSON whose errorInfo holds the exception class and its message.
        assertThatThrownBy(() -> restTemplate.postForObject("http://demo/ierp/demo/fail", TestApplication.converted("Ann", null), String.class))
                .hasMessageContaining("500 : \"{\"errorInfo\":\"java.lang.IllegalStateException: no greeting for Ann");
    }

    @Test
    void appWithoutInstanceIsUnavailable() {
        // Here the API in the message is the path /demo/greet, not an interface method as in the
        // Feign test.
        assertThatThrownBy(() -> restTemplate.postForObject("http://nowhere/ierp/demo/greet", TestApplication.converted("Ann", null), String.class))
                .getCause().isInstanceOf(RpcException.RpcServiceUnavailableException.class)
                .hasMessage("No available instance of app (nowhere) serves /demo/greet");
    }

    @Test
    void readTimeOutGivesStandardMessage() {
        // Unlike the Feign time-out message, this one has no "after N ms" part, so it can be
        // matched exactly.
        assertThatThrownBy(() -> restTemplate.postForObject("http://demo/ierp/demo/slow", TestApplication.converted("Ann", null), String.class))
                .getCause().isInstanceOf(RpcException.RpcTimeoutException.class)
                .hasMessage("Calling /demo/slow of app (demo) at localhost:18088 timed out, time-out 1 s");
    }
}
