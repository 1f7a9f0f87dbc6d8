/*
 * Resolves the platform user for a login by account name. On the auto-register path it builds and
 * saves a new user when no user has that account. Both loadUserEntity overloads start from
 * userService.getUserByAccount. The one-argument form only fails on a miss, while the two-argument
 * form fills a UserEntity field by field and calls the private helpers for its description and
 * organization. For SMS-code logins the organization comes from ensureExternalUserOrganizeId,
 * which looks up an external-user company organization and creates it when none is found.
 */
package com.zenrelix.oauth.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.PhoneUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.zenrelix.common.auth.service.UserDetailService;
import com.zenrelix.common.base.DeleteMarkEnum;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.RandomUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.msgcenter.util.EmailUtil;
import com.zenrelix.system.permission.entity.OrganizeEntity;
import com.zenrelix.system.permission.entity.RoleEntity;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.model.organize.OrganizePropertyJsonModel;
import com.zenrelix.system.permission.service.OrganizeService;
import com.zenrelix.system.permission.service.RoleService;
import com.zenrelix.system.permission.service.UserService;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取用户账号信息
 *
 */
@Service("USERDETAIL_UserAccount")
public class UserDetailsByUserAccountServiceImpl implements UserDetailService {

    /**
     * Organization enCode used both to find and to create the external-user organization, so both
     * steps must agree on it.
     */
    private static final String EXTERNAL_USER_ORG_CODE = "EXTERNAL_USER";

    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private OrganizeService organizeService;

    @Override
    public UserEntity loadUserEntity(UserInfo userInfo) throws LoginException {
        // Lookup by account only; a miss throws LoginException with LOG101 and nothing is created
        // on this path.
        UserEntity userEntity = userService.getUserByAccount(userInfo.getUserAccount());
        if (userEntity == null) {
            throw new LoginException(MsgCode.LOG101.get());
        }
        return userEntity;
    }

    @Override
    public UserEntity loadUserEntity(UserInfo userInfo, Integer enableAutoRegister) {
        UserEntity userEntity = userService.getUserByAccount(userInfo.getUserAccount());
        if (userEntity == null) {
            // Only the value 1 enables creation: null fails the nonNull check, and 0 or 2 become
            // "0" or "2" and fall through to LOG003.
            if (Objects.nonNull(enableAutoRegister) && "1".equals(String.valueOf(enableAutoRegister))) {
                // 自动创建用户
                userEntity = new UserEntity();
                userEntity.setId(RandomUtil.uuId());
                userEntity.setAccount(userInfo.getUserAccount());
                userEntity.setCode(null);
                // With no user name, the last six characters of the new id become the real name,
                // e.g. an id ending in "4f9e21" gives "4f9e21".
                if (StringUtils.isEmpty(userInfo.getUserName())) {
                    // 未设定用户名时，取id的后6位作为名称
                    userEntity.setRealName(StringUtils.right(userEntity.getId(), 6));
                } else {
                    userEntity.setRealName(userInfo.getUserName());
                }
                // account = 用户名，号码或者邮箱
                // 判断 userAccount 是手机号码还是邮箱
                if (PhoneUtil.isMobile(userInfo.getUserAccount())) {
                    userEntity.setMobilePhone(userInfo.getUserAccount());
                }
                userEntity.setTelePhone(null);
                if (EmailUtil.isEmail(userInfo.getUserAccount())) {
                    userEntity.setEmail(userInfo.getUserAccount());
                }
                // The first role with enCode SimpleUser is assigned; an empty result leaves roleId
                // unset.
                List<RoleEntity> roleList = roleService.getListByEnCode("SimpleUser");
                if (CollectionUtil.isNotEmpty(roleList)) {
                    userEntity.setRoleId(roleList.get(0).getId());
                }
                userEntity.setHeadIcon("/api/file/Image/userAvatar/001.png");
                userEntity.setGender(3);
                userEntity.setEnabledMark(1);
                userEntity.setDeleteMark(DeleteMarkEnum.NOT_DELETE.getCode());
                userEntity.setSortCode(0l);
                // The secret key must be set before the default password is generated, because
                // getDefaultPassword takes it as its input.
                userEntity.setSecretkey(RandomUtil.uuId());
                userEntity.setIsAdministrator(0);
                // 生成默认密码
                userEntity.setPassword(userService.getDefaultPassword(userEntity.getSecretkey()));
                // 来源备注
                userEntity.setDescription(buildAutoCreateDescription(userInfo));
                // 短信验证码登录时归属到【外部用户】组织，其余归属默认组织
                userEntity.setOrganizeId(resolveDefaultOrganizeId(userInfo));
                // 创建用户
                userService.saveOrUpdateCommon(userEntity.getId(), userEntity);
                userService.save(userEntity);
            } else {
                throw new LoginException(MsgCode.LOG003.get());
            }
        }
        return userEntity;
    }

    /**
     * Only the exact, case-sensitive grant type SmsCode selects the external-user organization;
     * any other type, or a null userInfo, gets the fixed organization id "1".
     */
    private String resolveDefaultOrganizeId(UserInfo userInfo) {
        if (userInfo != null && "SmsCode".equals(userInfo.getGrantType())) {
            return ensureExternalUserOrganizeId();
        }
        return "1";
    }

    private String ensureExternalUserOrganizeId() {
        QueryWrapper<OrganizeEntity> queryWrapper = new QueryWrapper<>();
        // Matches on enCode, company category and a not-deleted mark, so a deleted external-user
        // organization is not reused and a new one is created instead.
        queryWrapper.lambda()
                .eq(OrganizeEntity::getEnCode, EXTERNAL_USER_ORG_CODE)
                .eq(OrganizeEntity::getCategory, "company")
                .eq(OrganizeEntity::getDeleteMark, DeleteMarkEnum.NOT_DELETE.getCode());
        List<OrganizeEntity> existingList = organizeService.list(queryWrapper);
        // The first match with a non-empty id is reused, so repeated SMS-code registrations share
        // one organization.
        if (CollectionUtil.isNotEmpty(existingList) && StringUtils.isNotEmpty(existingList.get(0).getId())) {
            return existingList.get(0).getId();
        }
        OrganizeEntity entity = new OrganizeEntity();
        entity.setFullName("外部用户");
        entity.setParentId("-1");
        entity.setEnCode(EXTERNAL_USER_ORG_CODE);
        entity.setCategory("company");
        entity.setEnabledMark(1);
        entity.setSortCode(999999L);
        entity.setPropertyJson(JsonUtil.getObjectToString(OrganizePropertyJsonModel.defaultValue()));
        try {
            organizeService.create(entity);
            OrganizeEntity organizeEntity = new OrganizeEntity();
            // After create, the entity's id is written into its own organizeId field through a
            // second update.
            organizeEntity.setOrganizeId(entity.getId());
            organizeService.update(entity.getId(), organizeEntity);
        } catch (Exception e) {
            List<OrganizeEntity> latestList = organizeService.list(queryWrapper);
            if (CollectionUtil.isNotEmpty(latestList) && StringUtils.isNotEmpty(latestList.get(0).getId())) {
                return latestList.get(0).getId();
            }
            throw new LoginException("创建【外部用户】组织失败");
        }
        return entity.getId();
    }

    /**
     * Returns the largest int value; the user-id implementation returns 1 instead.
     */
    public int getOrder() {
        return Integer.MAX_VALUE;
    }

    private String buildAutoCreateDescription(UserInfo userInfo) {
        String source = resolveAutoCreateSource(userInfo);
        return "【" + source + "自动创建】";
    }

    /**
     * Maps the grant type to a source label, e.g. "WeCom" yields "【企业微信自动创建】", an unknown "Foo"
     * yields "【Foo自动创建】", and a null or empty type yields "【系统自动创建】".
     */
    private String resolveAutoCreateSource(UserInfo userInfo) {
        if (userInfo == null || StringUtils.isEmpty(userInfo.getGrantType())) {
            return "系统";
        }
        switch (userInfo.getGrantType()) {
            case "SmsCode":
                return "短信验证码";
            case "WeCom":
                return "企业微信";
            case "DingTalkScan":
                return "钉钉扫码";
            case "DingTalkH5":
                return "钉钉H5";
            case "password":
                return "账号密码";
            default:
                return userInfo.getGrantType();
        }
    }

}
