/*
 * Declares a Feign client for the service named demo, rooted at /ierp/demo; greet posts the name
 * as the request body and hello sends it as the name query parameter.
 */
package kd.bos.mservice.example;

import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@EnableTianShuInvoke
@FeignClient(name = "demo", path = "/ierp/demo")
public interface DemoClient {

    @PostMapping("/greet")
    String greet(@RequestBody String name);

    @GetMapping("/hello")
    String hello(@RequestParam("name") String name);
}
