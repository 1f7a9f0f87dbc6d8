/*
 * Carries sign-up login parameters as strings; its only constructor is private, so instances come
 * from the nested Builder, whose chained setters each return the builder before build copies every
 * field across.
 */
package com.zenrelix.oauth.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class LoginBySignUpModel implements Serializable {
    private String appid;
    private String code;
    private String phoneCode;
    /**
     * Kept as text rather than a boolean, so the value is whatever string the caller supplied.
     */
    private String isTourist;
    private String deptId;
    private String roleId;

    private LoginBySignUpModel(Builder builder) {
        this.appid = builder.appid;
        this.code = builder.code;
        this.phoneCode = builder.phoneCode;
        this.isTourist = builder.isTourist;
        this.deptId = builder.deptId;
        this.roleId = builder.roleId;
    }

    public static class Builder {
        private String appid;
        private String code;
        private String phoneCode;
        private String isTourist;
        private String deptId;
        private String roleId;

        public Builder appid(String appid) {
            this.appid = appid;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder phoneCode(String phoneCode) {
            this.phoneCode = phoneCode;
            return this;
        }

        public Builder isTourist(String isTourist) {
            this.isTourist = isTourist;
            return this;
        }

        public Builder deptId(String deptId) {
            this.deptId = deptId;
            return this;
        }

        public Builder roleId(String roleId) {
            this.roleId = roleId;
            return this;
        }

        /**
         * Each call yields a new model from the builder's current values, and fields never set
         * stay null.
         */
        public LoginBySignUpModel build() {
            return new LoginBySignUpModel(this);
        }
    }
}
