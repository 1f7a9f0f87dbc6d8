/*
 * Status codes a login ticket can carry. getStatus gives the int that LoginTicketModel stores, and
 * that model starts at UnLogin (0).
 */
package com.zenrelix.common.auth.consts;

/**
 * 登录票据状态
 */
public enum LoginTicketStatus {
    Invalid(-1),
    UnLogin(0),
    UnBind(1),
    UnBindMes(2),
    Multitenancy(3);

    private final int status;

    LoginTicketStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
