/*
 * Role lookups through MyBatis-Plus. getListByEnCode builds a lambda QueryWrapper with a single
 * equality condition and lists the matching rows.
 */
package com.zenrelix.system.permission.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.system.permission.entity.RoleEntity;
import com.zenrelix.system.permission.mapper.RoleMapper;
import com.zenrelix.system.permission.service.RoleService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl extends ServiceImpl<RoleMapper, RoleEntity> implements RoleService {

    @Override
    public List<RoleEntity> getListByEnCode(String enCode) {
        QueryWrapper<RoleEntity> queryWrapper = new QueryWrapper<>();
        // The match on en_code is exact. No match gives an empty list, and every duplicate is
        // returned.
        queryWrapper.lambda().eq(RoleEntity::getEnCode, enCode);
        return list(queryWrapper);
    }
}
