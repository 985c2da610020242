/*
 * Registers interceptors through @Intercept in the consumer and provider groups and records in
 * CALLS the order in which they run. It does this for a Feign call, a converted RestTemplate call
 * and a dispatch call. Caller and server are the same app, so one call adds both consumer and
 * provider entries to the one list. The linked interceptors pass control on with super.handle;
 * NotLinked calls the target itself.
 */
package kd.bos.mservice.rpc.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.feign.FeignDispatchService;
import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.rpc.interceptor.spi.Intercept;
import kd.bos.mservice.rpc.testapp.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class InterceptorChainTest {
    /**
     * Written from the server's request threads as well as from the test thread, hence a
     * thread-safe list.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Intercept(group = "consumer", order = 1)
    public static class FirstConsumer extends AbstractLinkedInterceptor {
        @Override
        public Object handle(CommonRpcParam param, FeignCall call) throws Throwable {
            // The name pair depends on the call type, as the expected lists show. It is the
            // interface simple name and method for Feign, "restTemplate" and the path for
            // RestTemplate, and the bean and method for dispatch calls.
            CALLS.add("consumer1 " + String.join(":", getConsumerServiceAndMethodName(param)));
            return super.handle(param, call);
        }
    }

    @Intercept(group = "consumer", order = 2)
    public static class SecondConsumer extends AbstractLinkedInterceptor {
        @Override
        public Object handle(CommonRpcParam param, FeignCall call) throws Throwable {
            CALLS.add("consumer2");
            return super.handle(param, call);
        }
    }

    @Intercept(group = "provider", order = 1)
    public static class Provider extends AbstractLinkedInterceptor {
        @Override
        public Object handle(CommonRpcParam param, FeignCall call) throws Throwable {
            CALLS.add("provider " + String.join(":", getProviderServiceAndMethodName(param)));
            return super.handle(param, call);
        }
    }

    /**
     * Although it is in the consumer group with the lowest order, "notLinked" never appears in the
     * expected lists. So an interceptor that does not extend AbstractLinkedInterceptor takes no
     * part in these calls.
     */
    @Intercept(group = "consumer", order = 0)
    public static class NotLinked implements Interceptor {
        @Override
        public Object handle(CommonRpcParam param, FeignCall call) throws Throwable {
            CALLS.add("notLinked");
            return call.call();
        }
    }

    @Autowired
    private TestApplication.DemoClient demoClient;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private FeignDispatchService dispatchService;

    @Test
    void interceptorsRunInOrderOnTheirSide() {
        // CALLS is static, so it is cleared first to keep out entries from other tests.
        CALLS.clear();
        demoClient.greet("Ann");
        restTemplate.postForObject("http://demo/ierp/demo/greet", TestApplication.converted("Ann", null), String.class);
        // Each call gives consumer1, then consumer2 on the calling side, then provider on the
        // serving side. The RestTemplate call is named by its path without the /ierp prefix.
        assertThat(CALLS).containsExactly("consumer1 DemoClient:greet", "consumer2", "provider DemoClient:greet",
                "consumer1 restTemplate:/demo/greet", "consumer2", "provider restTemplate:/demo/greet");
    }

    @Test
    void dispatchCallIsNamedByTheDispatchedServiceAndMethod() {
        CALLS.clear();
        RegisterAppNameUtils.setRequestAppID("demo");
        dispatchService.invoke("demo", TestApplication.dispatchParam("Hi", "Ann"));
        // The dispatch call is named after the bean and method inside its params
        // ("testApplication", "greet"), not after FeignDispatchService#invoke.
        assertThat(CALLS).containsExactly("consumer1 testApplication:greet", "consumer2", "provider testApplication:greet");
    }
}
