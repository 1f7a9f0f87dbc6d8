/*
 * Cached state of a login ticket. status holds a LoginTicketStatus code starting at UnLogin (0),
 * and chained setters return the model.
 */
package com.zenrelix.common.auth.model;

import com.zenrelix.common.auth.consts.LoginTicketStatus;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginTicketModel implements Serializable {
    private int status = LoginTicketStatus.UnLogin.getStatus();
    private String value;
    /** 失效时刻（毫秒） */
    private Long ticketTimeout;
}
