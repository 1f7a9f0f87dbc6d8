/*
 * Named scan-code states with their int codes. The starting value 0 used by
 * ScanCodeLoginConfigModel has no constant here.
 */
package com.zenrelix.common.auth.consts;

/**
 * 扫码凭证状态：0 待扫码，1 已扫码，Success 已确认登录
 */
public enum ScanCodeTicketStatus {
    Invalid(-1),
    Success(2);

    private final int status;

    ScanCodeTicketStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
