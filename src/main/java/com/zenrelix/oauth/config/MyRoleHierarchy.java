/*
 * Replaces role-hierarchy expansion with a cache lookup: for the current caller it reads an
 * interface-permission set and a role set from the cache and returns their union as authorities.
 * The passed-in authorities only decide whether the shared admin entries are used; they are not
 * returned. The component also registers the HTTP firewall bean.
 */
package com.zenrelix.oauth.config;

import com.zenrelix.common.util.CacheKeyUtil;
import com.zenrelix.common.util.CacheUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.stereotype.Component;

/**
 * 重写身份权限
 */
@Component
public class MyRoleHierarchy implements RoleHierarchy {

    @Autowired
    private CacheUtil cacheUtil;
    @Autowired
    private CacheKeyUtil cacheKeyUtil;

    /**
     * Marker authority. When it is a caller's only authority, the caller reads the cache entries
     * stored under "admin" instead of under their own name.
     */
    public static final SimpleGrantedAuthority adminAuth =
            new SimpleGrantedAuthority("isAdmin");

    /**
     * Without an Authentication in the security context this returns an empty list. With one, the
     * result comes only from the cache.
     */
    @Override
    public Collection<? extends GrantedAuthority> getReachableGrantedAuthorities(Collection<? extends GrantedAuthority> authorities) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            // Admin mode needs exactly one authority equal to "isAdmin". Holding "isAdmin" along
            // with any other authority falls back to the caller's own name.
            boolean isAdmin = (authorities.size() == 1 && authorities.contains(adminAuth));
            // Example: for caller "alice" who is not admin, and prefix P from getUserAuthorize,
            // the keys are "authorize_:" + P + "authority_alice" and "authorize_:" + P +
            // "role_alice".
            String interfacePermissionKey = "authorize_:" + cacheKeyUtil.getUserAuthorize() + "authority_" + (isAdmin ? "admin" : authentication.getName());
            String rolesKey = "authorize_:" + cacheKeyUtil.getUserAuthorize() + "role_" + (isAdmin ? "admin" : authentication.getName());
            // A missing permission set becomes an empty set, and a missing role set adds nothing,
            // so an uncached user ends up with no authorities.
            Set<Object> permissions = Optional.ofNullable(cacheUtil.getSet(interfacePermissionKey)).orElse(new HashSet<>());
            permissions.addAll(Optional.ofNullable(cacheUtil.getSet(rolesKey)).orElse(Collections.emptySet()));
            // Every cached element becomes an authority through toString. Collecting into a set
            // drops a name found in both the permission and role sets.
            Set<GrantedAuthority> permissionList = permissions.stream()
                    .map(s -> new SimpleGrantedAuthority(s.toString()))
                    .collect(Collectors.toSet());
            return permissionList;
        }
        return Collections.emptyList();
    }

    /**
     * Registers DefaultHttpFirewall as the HttpFirewall used by the security filter chain.
     */
    @Bean
    public HttpFirewall httpFirewall() {
        return new DefaultHttpFirewall();
    }

}
