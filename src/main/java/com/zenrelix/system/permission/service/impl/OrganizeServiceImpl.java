/*
 * Organization service backed by MyBatis-Plus. getInfo and update delegate to the by-id methods,
 * and create sets a new key and a default delete mark before it inserts.
 */
package com.zenrelix.system.permission.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.common.base.DeleteMarkEnum;
import com.zenrelix.common.util.RandomUtil;
import com.zenrelix.system.permission.entity.OrganizeEntity;
import com.zenrelix.system.permission.mapper.OrganizeMapper;
import com.zenrelix.system.permission.service.OrganizeService;

import org.springframework.stereotype.Service;

@Service
public class OrganizeServiceImpl extends ServiceImpl<OrganizeMapper, OrganizeEntity> implements OrganizeService {

    @Override
    public OrganizeEntity getInfo(String id) {
        return getById(id);
    }

    @Override
    public void create(OrganizeEntity entity) {
        // Any id already on the entity is overwritten.
        entity.setId(RandomUtil.uuId());
        // A delete mark given by the caller is kept; only null falls back to not-deleted.
        if (entity.getDeleteMark() == null) {
            entity.setDeleteMark(DeleteMarkEnum.NOT_DELETE.getCode());
        }
        save(entity);
    }

    @Override
    public boolean update(String id, OrganizeEntity entity) {
        entity.setId(id);
        // Returns false when no row has that id.
        return updateById(entity);
    }
}
