/*
 * Serves the demo endpoints that the tests call and declares the Feign clients they use; the app
 * calls itself. Each handler stores in the static seen field the servlet path and one request
 * header, so a test can tell after a call which endpoint served it and how. The static helpers
 * build test inputs: an HttpEntity marked for conversion, and a dispatch parameter that targets
 * this bean's greet(greeting, name). In FeignCallTest, DemoClient (marked @EnableTianShuInvoke)
 * goes through the converter endpoint, while DirectClient, unmarked, reaches its handler directly.
 */
package kd.bos.mservice.rpc.testapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.provider.ProviderController;
import kd.bos.mservice.rpc.feign.FeignDispatchService;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host the tests share: it serves the demo handlers and the provider stand-in, and calls itself as app "demo".
 */
@SpringBootApplication
@EnableFeignClients(clients = { TestApplication.DemoClient.class, TestApplication.SlowClient.class,
        TestApplication.NowhereClient.class, TestApplication.DirectClient.class, TestApplication.GhostClient.class,
        FeignDispatchService.class })
@Import(ProviderController.class)
@RestController
public class TestApplication {
    /** servlet path and originalUri header (codecType for dispatch calls) of the request last served */
    public static String seen;

    // Spring injects a proxy that resolves to the request of the serving thread, so this singleton
    // controller can read the current request's headers.
    @Autowired
    private HttpServletRequest request;

    @PostMapping("/demo/greet")
    public String greet(@RequestBody String name) {
        return greeting(name);
    }

    @GetMapping("/demo/hello")
    public String hello(@RequestParam("name") String name) {
        return greeting(name);
    }

    @GetMapping("/demo/head")
    public String head(@RequestHeader("X-Demo") String head) {
        return greeting(head);
    }

    @PostMapping("/demo/head")
    public String head(@RequestHeader("X-Demo") String head, @RequestBody String name) {
        // With body "Ann" and header "from-thrid-provider" this gives "Hello, Ann
        // from-thrid-provider".
        return greeting(name) + " " + head;
    }

    @PostMapping("/demo/order")
    public String order(@RequestBody Order order) {
        // Order("ink", 2) gives "Hello, 2 ink".
        return greeting(order.count + " " + order.item);
    }

    @PostMapping("/demo/fail")
    public String fail(@RequestBody String name) {
        // The message "no greeting for Ann" is what the tests find in the client-side error.
        throw new IllegalStateException("no greeting for " + name);
    }

    @PostMapping("/demo/slow")
    public String slow(@RequestBody String name) throws InterruptedException {
        // 2500 ms is longer than the 1 s time-out the tests expect, so the caller gives up before
        // this returns.
        Thread.sleep(2500);
        return greeting(name);
    }

    // Reading and writing happen only with the kd media type; the answer comes back in the codec
    // the request named, as SerializationTest shows by decoding it with that codec.
    @PostMapping(value = "/kd/echo", consumes = "application/xx-kd-serialization", produces = "application/xx-kd-serialization")
    public ArrayList<String> echo(@RequestBody ArrayList<String> values,
            @RequestHeader(value = "codecType", required = false) String codecType, HttpServletResponse response) {
        response.setHeader("codecType", codecType);
        return values;
    }

    @PostMapping(value = "/kd/unwritable", produces = "application/xx-kd-serialization")
    public ArrayList<Object> unwritable() {
        // The plain Object in the list is what SerializationTest expects to fail on writing.
        return new ArrayList<>(Collections.singletonList(new Object()));
    }

    /** the bean method that dispatch calls reach */
    public String greet(String greeting, String name) {
        // Records codecType instead of originalUri, giving for example "/kdDispatchServiceFeign
        // javaobj" for a dispatch call with the default codec.
        seen = request.getServletPath() + " " + request.getHeader("codecType");
        return greeting + ", " + name;
    }

    private String greeting(String name) {
        // A converted call gives, for example, "/kdConverterServiceRequest /demo/greet"; a direct
        // call gives "/demo/hello null".
        seen = request.getServletPath() + " " + request.getHeader("originalUri");
        return "Hello, " + name;
    }

    /** an HttpEntity that asks BosRestTemplate to convert the call */
    public static HttpEntity<Object> converted(Object body, String codecType) {
        HttpHeaders headers = new HttpHeaders();
        // Without this header the library's RestTemplate sends the call unchanged, as
        // RestCallTest.callWithoutTheHeaderGoesOutUnchanged shows.
        headers.set("kdConvertEnable", "true");
        if (codecType != null) {
            // A null codecType leaves the header out, so the default codec is used.
            headers.set("codecType", codecType);
        }
        return new HttpEntity<>(body, headers);
    }

    /** a dispatch call of this bean's greet(greeting, name) in app "demo" */
    public static CommonRpcParam dispatchParam(String greeting, String name) {
        CommonRpcParam param = new CommonRpcParam();
        param.setInterfaceName("kd.bos.service.DispatchService");
        param.setMethodName("invoke");
        // The params are the app, the bean name, the method and its argument array.
        // "testApplication" is the default Spring bean name of this class, so dispatchParam("Hi",
        // "Ann") reaches greet and returns "Hi, Ann".
        param.setParams(new Object[] { "demo", "testApplication", "greet", new Object[] { greeting, name } });
        return param;
    }

    /** a body that the json codec carries as a map */
    public static class Order implements Serializable {
        public String item;
        public int count;

        /**
         * Kept for deserializers that create the object first and then fill its public fields.
         */
        public Order() {
        }

        public Order(String item, int count) {
            this.item = item;
            this.count = count;
        }
    }

    // name is the app resolved by the load balancer, and path is prefixed to every mapping, so
    // greet posts to /ierp/demo/greet.
    @EnableTianShuInvoke
    @FeignClient(name = "demo", path = "/ierp/demo")
    public interface DemoClient {
        @PostMapping("/greet")
        String greet(@RequestBody String name);

        @GetMapping("/hello")
        String hello(@RequestParam("name") String name);

        @PostMapping("/fail")
        String fail(@RequestBody String name);
    }

    // contextId gives this second client of app "demo" its own name, because clients sharing a
    // name would otherwise clash in Spring Cloud OpenFeign.
    @EnableTianShuInvoke
    @FeignClient(name = "demo", contextId = "demoSlow", path = "/ierp/demo")
    public interface SlowClient {
        @PostMapping("/slow")
        String slow(@RequestBody String name);
    }

    // No instance of "nowhere" exists, so each call fails as service unavailable.
    @EnableTianShuInvoke
    @FeignClient(name = "nowhere", path = "/ierp/demo")
    public interface NowhereClient {
        @PostMapping("/greet")
        String greet(@RequestBody String name);
    }

    // Not marked @EnableTianShuInvoke; FeignCallTest expects its calls to reach /demo/head
    // directly, carrying the X-Demo header from ThridHeaders.
    @FeignClient(name = "demo", contextId = "demoDirect", path = "/ierp/demo")
    public interface DirectClient {
        @GetMapping("/head")
        String head();

        @PostMapping("/head")
        String head(@RequestBody String name);
    }

    // Unmarked like DirectClient and pointed at an app with no instance.
    @FeignClient(name = "ghost", path = "/ierp/demo")
    public interface GhostClient {
        @PostMapping("/greet")
        String greet(@RequestBody String name);
    }
}
