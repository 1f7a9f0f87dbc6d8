/*
 * Spring injects every UserDetailService bean in a map keyed by bean name. getUserDetailService
 * returns the bean with that name, or null when none is registered.
 */
package com.zenrelix.common.auth.granter;

import com.zenrelix.common.auth.service.UserDetailService;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 按 bean 名取 UserDetailService
 */
@Component
public class UserDetailsServiceBuilder {

    private final Map<String, UserDetailService> services;

    public UserDetailsServiceBuilder(Map<String, UserDetailService> services) {
        this.services = services;
    }

    public UserDetailService getUserDetailService(String name) {
        return services.get(name);
    }
}
