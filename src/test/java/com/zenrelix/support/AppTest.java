package com.zenrelix.support;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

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

    /** POST /api/oauth/Login as the OAuth client admin with the given name/value pairs. */
    protected Map<String, Object> login(String... pairs) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_id", "admin");
        form.add("client_secret", "123456");
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(pairs[i], pairs[i + 1]);
        }
        return rest.postForObject("/api/oauth/Login", form, Map.class);
    }

    /** The token of a successful Login answer. */
    protected static String token(Map<String, Object> loginAnswer) {
        return (String) data(loginAnswer).get("token");
    }

    /** A DingTalk scan login of the user bound to that unionId. */
    protected Map<String, Object> dingScanLogin(String unionId, String... more) {
        String[] pairs = {"grant_type", "DingTalkScan", "ddCorpId", "dingcorp1", "code", Stubs.issue("ding", unionId)};
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return login(all);
    }

    /** GET with the Sa-Token token in the Authorization header (none when null). */
    protected Map<String, Object> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.set("Authorization", token);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("data");
    }
}
