/*
 * Checks a third-party verification code for a product by dispatching on the third-party type and,
 * for the one supported type, sending the code to a configured remote endpoint. thirdPartyVerify
 * rejects blank inputs, then routes to rkkjWxworkVerifyCode, which builds a JSON PUT request from
 * the configured URL plus the product ID and turns the response into a boolean. Blank inputs and
 * client failures surface as LoginException, while unknown types just yield false.
 */
package com.zenrelix.oauth.service.impl;

import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.config.ThirdPartyConfig;
import com.zenrelix.oauth.model.ThirdPartyResponse;
import com.zenrelix.oauth.service.ThirdPartyAuthService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class ThirdPartyAuthServiceImpl implements ThirdPartyAuthService {
    private final ThirdPartyConfig thirdPartyConfig;
    private final RestTemplate restTemplate;

    public ThirdPartyAuthServiceImpl(ThirdPartyConfig thirdPartyConfig, RestTemplate restTemplate) {
        this.thirdPartyConfig = thirdPartyConfig;
        this.restTemplate = restTemplate;
    }

    @Override
    public boolean thirdPartyVerify(String thirdType, String productId, String code) {
        // Checks run in the order type, product, code, so the first blank value decides the
        // message, and no network call happens until all three pass.
        if (StringUtils.isBlank(thirdType)) {
            throw new LoginException("第三方类型不能为空");
        }
        if (StringUtils.isBlank(productId)) {
            throw new LoginException("产品ID不能为空");
        }
        if (StringUtils.isBlank(code)) {
            throw new LoginException("验证码不能为空");
        }

        // Any type other than "rkkjWxwork" returns false without contacting a remote service.
        switch (thirdType) {
            case "rkkjWxwork":
                return rkkjWxworkVerifyCode(productId, code);
            default:
                return false;
        }
    }

    public boolean rkkjWxworkVerifyCode(String productId, String code) {
        // The product ID is appended to the configured URL with no separator, so a base ending in
        // a slash plus an ID of 42 gives ".../42".
        String url = thirdPartyConfig.getRkkjWxworkVerifyCodeUrl() + productId;

        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("code", code);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Map<String, String>> requestEntity = new HttpEntity<>(requestBody, headers);

        try {
            ResponseEntity<ThirdPartyResponse> response = restTemplate.exchange(
                url,
                HttpMethod.PUT,
                requestEntity,
                ThirdPartyResponse.class
            );
            
            // True only for status exactly 200 with a body whose data flag is set; another 2xx
            // status or an empty body gives false.
            return response.getStatusCode() == HttpStatus.OK && 
                   response.getBody() != null && 
                   response.getBody().isData();
        } catch (RestClientException e) {
            // Client errors are rethrown carrying only the original message, so callers see a
            // login failure rather than a network exception.
            throw new LoginException(e.getMessage());
        }
    }
}
