package kd.bos.mservice.example;

import kd.bos.mservice.provider.ProviderController;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * A host of the library that calls its own app "demo": given --name=X it greets X through the Feign client
 * and through the RestTemplate, printing each answer, and goes on serving.
 */
@SpringBootApplication
@EnableFeignClients
@Import(ProviderController.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner greetings(DemoClient demoClient, RestTemplate restTemplate, Environment environment) {
        return args -> {
            String name = environment.getProperty("name");
            if (name == null) {
                return;
            }
            System.out.println(demoClient.greet(name));
            System.out.println(demoClient.hello(name));
            HttpHeaders headers = new HttpHeaders();
            headers.set("kdConvertEnable", "true");
            System.out.println(restTemplate.postForObject("http://demo/ierp/demo/greet", new HttpEntity<>(name, headers),
                    String.class));
        };
    }
}
