/*
 * Calls the Feign clients declared in TestApplication against the same running app and checks how
 * they are routed and how their failures are mapped. DemoClient calls pass through a converter
 * endpoint, DirectClient calls reach their handler directly with an added header, and failures
 * come back as RpcException subtypes carrying the standard messages. Several tests read or change
 * shared state: the static TestApplication.seen, system properties and the request settings kept
 * by RegisterAppNameUtils. The ones that change it restore it in finally blocks.
 */
package kd.bos.mservice.rpc.feign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.FutureTask;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.testapp.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class FeignCallTest {
    @Autowired
    private TestApplication.DemoClient demoClient;

    @Autowired
    private TestApplication.SlowClient slowClient;

    @Autowired
    private TestApplication.NowhereClient nowhereClient;

    @Autowired
    private TestApplication.DirectClient directClient;

    @Autowired
    private TestApplication.GhostClient ghostClient;

    @Autowired
    private FeignDispatchService dispatchService;

    @Test
    void convertedPostAndGetGoThroughTheConverterAddress() {
        assertThat(demoClient.greet("Ann")).isEqualTo("Hello, Ann");
        // seen is the servlet path plus the originalUri header. So the request was served at
        // /kdConverterServiceRequest and named /demo/greet as its original path, without the /ierp
        // prefix the client sends.
        assertThat(TestApplication.seen).isEqualTo("/kdConverterServiceRequest /demo/greet");
        // A GET with a request parameter is converted the same way as the POST with a body.
        assertThat(demoClient.hello("Bob")).isEqualTo("Hello, Bob");
        assertThat(TestApplication.seen).isEqualTo("/kdConverterServiceRequest /demo/hello");
    }

    @Test
    void directCallCarriesThridHeaders() {
        // head() sends no body, so the X-Demo value the handler echoes can only come from
        // ThridHeaders. The null in seen shows there was no originalUri header, so the call was
        // served at /demo/head directly.
        assertThat(directClient.head()).isEqualTo("Hello, from-thrid-provider");
        assertThat(TestApplication.seen).isEqualTo("/demo/head null");
        assertThat(directClient.head("Ann")).isEqualTo("Hello, Ann from-thrid-provider");
        assertThat(TestApplication.seen).isEqualTo("/demo/head null");
    }

    @Test
    void dispatchCallWithJavaobjAndJson() {
        // With only the app id set, the call is expected to use the javaobj codec, which the
        // handler records from the codecType header.
        RegisterAppNameUtils.setRequestAppID("demo");
        assertThat(dispatchService.invoke("demo", TestApplication.dispatchParam("Hi", "Ann"))).isEqualTo("Hi, Ann");
        assertThat(TestApplication.seen).isEqualTo("/kdDispatchServiceFeign javaobj");
        // Setting the codec type to json changes the codecType header of the next dispatch call.
        RegisterAppNameUtils.setRequestCodecType("json");
        try {
            assertThat(dispatchService.invoke("demo", TestApplication.dispatchParam("Hey", "Bob"))).isEqualTo("Hey, Bob");
            assertThat(TestApplication.seen).isEqualTo("/kdDispatchServiceFeign json");
        } finally {
            // Reset to null so that later calls fall back to javaobj again.
            RegisterAppNameUtils.setRequestCodecType(null);
        }
    }

    @Test
    void serverExceptionComesBackAsRpcServerException() {
        // The handler's IllegalStateException message travels back in the error and is raised on
        // the caller as RpcServerException.
        assertThatThrownBy(() -> demoClient.fail("Ann")).isInstanceOf(RpcException.RpcServerException.class)
                .hasMessageContaining("no greeting for Ann");
    }

    @Test
    void appWithoutInstanceIsUnavailable() {
        // The message names the app in parentheses and the API as the simple interface name, then
        // #, the method and its parameter types.
        assertThatThrownBy(() -> nowhereClient.greet("Ann"))
                .isInstanceOf(RpcException.RpcServiceUnavailableException.class)
                .hasMessage("No available instance of app (nowhere) serves NowhereClient#greet(String)");
        // a direct call as the first call of its thread
        FutureTask<String> directCall = new FutureTask<>(() -> ghostClient.greet("Ann"));
        // GhostClient carries no @EnableTianShuInvoke and runs on a fresh thread, yet it fails
        // with the same exception type and message form as NowhereClient.
        new Thread(directCall).start();
        // FutureTask.get wraps the task's exception in an ExecutionException, so getCause reaches
        // the RpcException.
        assertThatThrownBy(directCall::get).getCause()
                .isInstanceOf(RpcException.RpcServiceUnavailableException.class)
                .hasMessage("No available instance of app (ghost) serves GhostClient#greet(String)");
    }

    @Test
    void readTimeOutGivesStandardMessage() {
        // The handler sleeps 2500 ms against the 1 s time-out. The message contains the measured
        // cost ("after N ms"), which varies, so only its start and end are fixed.
        assertThatThrownBy(() -> slowClient.slow("Ann")).isInstanceOf(RpcException.RpcTimeoutException.class)
                .hasMessageStartingWith("Calling SlowClient#slow(String) of app (demo) at localhost:18088 timed out after")
                .hasMessageEndingWith("time-out 1 s");
    }

    @Test
    void bodyOverTheLimitIsNotSent() {
        // Clearing seen first lets the final isNull check prove that the handler never ran.
        TestApplication.seen = null;
        // The 100-byte limit is below the size of the serialized body, as the expected "> 100"
        // shows, so the call is stopped before it is sent.
        System.setProperty("mservice.rpc.limit.size", "100");
        try {
            assertThatThrownBy(() -> demoClient.greet("Ann")).isInstanceOf(RpcException.class)
                    .getRootCause().hasMessageStartingWith("The requested data is too large").hasMessageEndingWith("> 100");
        } finally {
            // Cleared in finally so that the limit cannot leak into other tests in the same JVM.
            System.clearProperty("mservice.rpc.limit.size");
        }
        assertThat(TestApplication.seen).isNull();
    }
}
