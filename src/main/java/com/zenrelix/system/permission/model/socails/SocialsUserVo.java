/*
 * One login entry as SocialsUserController.getLoginList builds it from the socialsLogin setting.
 */
package com.zenrelix.system.permission.model.socails;

import java.io.Serializable;

import lombok.Data;

/**
 * 第三方登录入口
 */
@Data
public class SocialsUserVo implements Serializable {
    private String enname;
    private String name;
    /** 发起登录的地址，以票据参数名结尾，其后接票据 */
    private String renderUrl;
}
