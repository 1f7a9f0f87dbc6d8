/*
 * Stores and reads users through MyBatis-Plus. create fills in the key, a fresh secret key, the
 * password hash, status marks and a timestamp, then inserts the row. Passwords are stored as the
 * MD5 of the lowercased password joined to the lowercased secret key. getDefaultPassword builds
 * the same form from the defaultPassword setting after first hashing that setting.
 */
package com.zenrelix.system.permission.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.common.base.DeleteMarkEnum;
import com.zenrelix.common.util.Md5Util;
import com.zenrelix.common.util.RandomUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.mapper.UserMapper;
import com.zenrelix.system.permission.service.UserService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl extends ServiceImpl<UserMapper, UserEntity> implements UserService {

    private final SysConfigService sysConfigService;

    public UserServiceImpl(SysConfigService sysConfigService) {
        this.sysConfigService = sysConfigService;
    }

    @Override
    public UserEntity getUserByAccount(String account) {
        QueryWrapper<UserEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(UserEntity::getAccount, account);
        // The false flag makes getOne return the first of several matches instead of throwing, so
        // duplicate accounts do not fail here.
        return getOne(queryWrapper, false);
    }

    @Override
    public UserEntity getInfo(String id) {
        return id == null ? null : getById(id);
    }

    @Override
    public void create(UserEntity entity) {
        entity.setId(RandomUtil.uuId());
        // The secret key is set before the password because the password hash uses it.
        entity.setSecretkey(RandomUtil.uuId());
        if (StringUtils.isBlank(entity.getPassword())) {
            entity.setPassword(getDefaultPassword(entity.getSecretkey()));
        } else {
            // For password p and key k the stored value is MD5(lower(p) + lower(k)). Because of
            // the lowercasing, uppercase and lowercase hex input store the same value.
            entity.setPassword(Md5Util.getStringMd5(entity.getPassword().toLowerCase() + entity.getSecretkey().toLowerCase()));
        }
        entity.setEnabledMark(1);
        entity.setDeleteMark(DeleteMarkEnum.NOT_DELETE.getCode());
        entity.setLogErrorCount(0);
        // This is called before save, so the id is looked up before the insert; a miss sets
        // creatorTime.
        saveOrUpdateCommon(entity.getId(), entity);
        save(entity);
    }

    @Override
    public String getDefaultPassword(String secretkey) {
        SysConfigEntity config = sysConfigService.getConfigByKeyName("defaultPassword");
        // The value becomes MD5(lower(MD5(setting)) + lower(k)).
        String defaultPassword = Md5Util.getStringMd5(config.getKeyValue());
        return Md5Util.getStringMd5(defaultPassword.toLowerCase() + secretkey.toLowerCase());
    }

    @Override
    public void saveOrUpdateCommon(String id, UserEntity entity) {
        if (getInfo(id) == null) {
            entity.setCreatorTime(new Date());
        } else {
            entity.setLastModifyTime(new Date());
        }
    }
}
