/*
 * Generic CRUD over binding rows, plus a lookup that matches third type, data type and third-party
 * id.
 */
package com.zenrelix.system.message.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.system.message.entity.SynThirdInfoEntity;

import java.util.List;

public interface SynThirdInfoService extends IService<SynThirdInfoEntity> {

    List<SynThirdInfoEntity> getInfoByThirdObjIds(String thirdType, String dataType, String thirdObjectId);
}
