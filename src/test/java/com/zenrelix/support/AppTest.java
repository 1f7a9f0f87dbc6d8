package com.zenrelix.support;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests: the whole program on a random port, with the stand-ins running.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTest {

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;

    @BeforeAll
    static void startStubs() {
        Stubs.start();
    }

    protected void setConfig(String key, String value) {
        jdbc.update("UPDATE base_sys_config SET key_value = ? WHERE key_name = ?", value, key);
    }
}
