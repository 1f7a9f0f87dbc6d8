/*
 * Finishes a CAS single sign-on: it takes the user name from the CAS assertion held in the HTTP
 * session and calls the OAuth2 TokenEndpoint directly with a "CasLogin" grant request. It then
 * redirects the browser to the system address configured for the given terminal, with the
 * application id and the token in the query string. The CAS client filter must have stored the
 * assertion in the session before this handler runs.
 */
package com.zenrelix.oauth.controller;

import cn.hutool.core.net.URLEncodeUtil;

import com.zenrelix.common.annotation.NotCheckLogin;
import com.zenrelix.common.exception.BaseException;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.method.cas.token.CasAuthenticationToken;
import com.zenrelix.system.base.service.SysConfigService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.endpoint.TokenEndpoint;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Cas统一登录
 *
 */
@Controller
@RequestMapping("/api/cas")
public class CasLoginController {

    @Autowired
    private TokenEndpoint tokenEndpoint;

    @Autowired
    private SysConfigService sysConfigService;

    @NotCheckLogin
    @RequestMapping("/casLogin/{terminal}/{applicationId}")
    public String casTest(HttpSession session, @PathVariable String terminal, @PathVariable String applicationId) throws BaseException {
        // The assertion is read from the session attribute the CAS client sets after ticket
        // validation. This handler does not validate any ticket itself.
        Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
        //AttributePrincipal中的name属性就是cas中login输入的用户名
        AttributePrincipal principal = assertion.getPrincipal();
        String loginName = principal.getName();

        // The token request carries the CAS login name as "account" and grant_type "CasLogin". The
        // composite granter routes it to the granter that handles that grant type, which needs no
        // password.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("account", loginName);
        parameters.put("client_id", "admin");
        parameters.put("client_secret", "<client_secret>");
        parameters.put("scope", "all");
        parameters.put("origin","CasLogin");
        parameters.put("grant_type", "CasLogin");
        OAuth2AccessToken oAuth2AccessToken;
        try {
            // postAccessToken needs an Authentication principal whose name is the client id. The
            // token names client "admin" to match the client_id parameter.
            CasAuthenticationToken casAuthenticationToken = new CasAuthenticationToken("admin", null);
            oAuth2AccessToken = tokenEndpoint.postAccessToken(casAuthenticationToken, parameters).getBody();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in token issuance, including an unknown account, surfaces as a
            // LoginException carrying the original message.
            throw new LoginException(e.getMessage());
        }
        String systemAddress = sysConfigService.getSystemAddress(terminal);
        if(StringUtils.isEmpty(applicationId)){
            applicationId = "all";
        }
        // Example: with applicationId "all", token type "bearer" and value "abc", the query is
        // "?applicationId=all&token=bearer%20abc". The space inside the token is percent-encoded.
        return "redirect:"+ systemAddress + "?applicationId=" + URLEncodeUtil.encodeAll(applicationId) + "&token=" + URLEncodeUtil.encodeAll(oAuth2AccessToken.getTokenType() + " " + oAuth2AccessToken.getValue());
    }
}
