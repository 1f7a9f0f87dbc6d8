/*
 * Extends the parent login configuration with redirect details and a list of third-party login
 * entries of caller-chosen type T, and its equality and hash code also cover the parent's fields.
 */
package com.zenrelix.oauth.model;

import com.zenrelix.common.model.login.LoginConfigModelParent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class LoginConfigModel<T> extends LoginConfigModelParent {

    @Schema(description = "是否跳转")
    private boolean redirect = false;

    @Schema(description = "跳转URL地址")
    private String url;

    @Schema(description = "跳转登录轮询票据")
    private String ticketParams;

    @Schema(description = "第三方登录列表")
    List<T> socialsList;
}
