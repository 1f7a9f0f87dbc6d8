package com.zenrelix.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenrelix.support.AppTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigHandlersTest extends AppTest {

    @Test
    void systemAddressIsTheSeededOne() {
        Map<?, ?> pc = rest.getForObject("/api/oauth/getSystemAddress/pc", Map.class);
        Map<?, ?> app = rest.getForObject("/api/oauth/getSystemAddress/app", Map.class);
        assertThat(pc.get("msg")).isEqualTo("http://localhost:8080/index");
        assertThat(app.get("msg")).isEqualTo("http://localhost:8081/app/index");
    }
}
