package com.zenrelix.oauth.service;

public interface ThirdPartyAuthService {

    /**
     * 微信企业号验证
     * @param thirdAuthType 第三方认证类型
     * @param userAccount 用户账户
     * @param verifyCode 验证码
     */
    boolean thirdPartyVerify(String thirdAuthType, String userAccount, String verifyCode);

    /**
     * The provider may pass a null userAccount when the token has no principal.
     */
    boolean rkkjWxworkVerifyCode(String userAccount,String verifyCode);
}
