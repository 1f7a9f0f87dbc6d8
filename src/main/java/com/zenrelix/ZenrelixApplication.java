/*
 * Starts the Spring application, registers every interface under any com.zenrelix.**.mapper
 * package as a MyBatis mapper, and provides one shared RestTemplate for outgoing HTTP calls.
 */
package com.zenrelix;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * 登录与授权服务
 */
@SpringBootApplication
@MapperScan("com.zenrelix.**.mapper")
public class ZenrelixApplication {

    public static void main(String[] args) {
        SpringApplication.run(ZenrelixApplication.class, args);
    }

    /**
     * LoginSatokenService receives this RestTemplate through its constructor and uses it to ask
     * the tenant service which tenant owns an account.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
