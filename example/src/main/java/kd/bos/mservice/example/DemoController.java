/*
 * Serves the two demo greeting routes; the POST route takes the whole request body as the name,
 * while the GET route reads the name query parameter.
 */
package kd.bos.mservice.example;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DemoController {

    @PostMapping("/demo/greet")
    public String greet(@RequestBody String name) {
        return "Hello, " + name + "! (POST)";
    }

    @GetMapping("/demo/hello")
    public String hello(@RequestParam("name") String name) {
        // The suffix shows which route answered, e.g. name=Ann gives "Hello, Ann! (GET)".
        return "Hello, " + name + "! (GET)";
    }
}
