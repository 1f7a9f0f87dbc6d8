package com.zenrelix.oauth.service;

import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.base.systemconfig.SysConfigCropModel;
import com.zenrelix.common.exception.BaseException;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginForm;
import com.zenrelix.common.model.login.PcUserVO;
import com.zenrelix.oauth.model.LoginBySignUpModel;
import com.zenrelix.system.permission.entity.UserEntity;

import java.util.Map;

/**
 * 登录接口
 */
public interface LoginService {

    /**
     * 验证租户
     * @param loginForm 登录参数
     * @return
     * @throws LoginException
     */
    UserInfo checkTenant(LoginForm loginForm) throws LoginException;

    /**
     * 获取用户
     * @param userInfo 存放用户信息工具类
     * @param userEntity 用户实体
     * @param baseSystemInfo 系统信息
     * @return 存放用户信息工具类
     * @throws LoginException
     */
    UserInfo userInfo(UserInfo userInfo, UserEntity userEntity, BaseSystemInfo baseSystemInfo) throws LoginException;

    /**
     * 判断用户是否已存在
     * @param userEntity 用户实体
     * @param baseSystemInfo 系统信息
     * @throws LoginException
     */
    void isExistUser(UserEntity userEntity, BaseSystemInfo baseSystemInfo) throws LoginException;

    /**
     * 登录处理流程
     * @param userEntity 用户实体
     * @return 存放用户信息工具类
     * @throws LoginException
     */
    UserInfo loginProcess(UserEntity userEntity) throws LoginException;

    /**
     * 更新登录时间
     * @param userEntityId
     * @throws LoginException
     */
    void loginUpdateUser(String userEntityId) throws LoginException;

    /**
     * 信息
     * @return
     * @throws BaseException
     */
    PcUserVO getCurrentUser(String tenantId, String token) throws BaseException;

    /**
     * 企业微信获取账号
     * @param code 授权码
     * @param corpId 企业ID
     * @return token
     * @throws LoginException
     */
    String getAccountByQywechat(String code, String corpId) throws LoginException;

    /**
     * 钉钉登陆
     * @param code 授权码
     * @param cropModel 三方配置对象
     * @return token
     * @throws LoginException
     */
    String getAccountByDingCode(String code, SysConfigCropModel cropModel) throws LoginException;

    /**
     * App扫描登陆二维码
     * @param code 授权码
     * @return 成功：code 失败：msg
     */
    Map<String, String> getAccountByDingCodeH5(String code, SysConfigCropModel cropModel) throws LoginException;

    /**
     * 扫码登陆
     * @param code 授权码
     * @return
     * @throws LoginException
     */
    Map<String, String> getAccountByDingCodeScan(String code, SysConfigCropModel cropModel)throws LoginException;

    /**
     * 微信小程序 一键登录/手机号注册
     *
     * @param loginModel
     * @return
     */
    String getAccountByWxMiniappCode(LoginBySignUpModel loginModel)throws LoginException;
}
