/*
 * Holds social-account unbind details, and the constructor takes type, union id, then name.
 */
package com.zenrelix.oauth.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SocialUnbindModel {
    String socialType;
    String socialUnionid;
    String socialName;
}
