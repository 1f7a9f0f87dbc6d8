/*
 * Maps placeholder names to values; each {name} in the template content is replaced by its value.
 */
package com.zenrelix.system.msgcenter.model;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * 模板参数
 */
@Data
public class TextMsgKeys implements Serializable {
    private Map<String, String> keys;
}
