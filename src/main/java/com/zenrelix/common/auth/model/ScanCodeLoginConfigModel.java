/*
 * Cached state of a scan-code ticket. status starts at 0, before any scan.
 */
package com.zenrelix.common.auth.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ScanCodeLoginConfigModel implements Serializable {
    private Integer status = 0;
    private String value;
    /** 失效时刻（毫秒） */
    private Long ticketTimeout;
}
