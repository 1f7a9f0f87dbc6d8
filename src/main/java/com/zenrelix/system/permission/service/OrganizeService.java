/*
 * Organization service over MyBatis-Plus IService. In OrganizeServiceImpl, create replaces any id
 * it is given, and update puts the id argument onto the entity.
 */
package com.zenrelix.system.permission.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.system.permission.entity.OrganizeEntity;

public interface OrganizeService extends IService<OrganizeEntity> {

    OrganizeEntity getInfo(String id);

    /**
     * 新建组织，给出主键
     */
    void create(OrganizeEntity entity);

    /**
     * 修改其中非空的字段
     */
    boolean update(String id, OrganizeEntity entity);
}
