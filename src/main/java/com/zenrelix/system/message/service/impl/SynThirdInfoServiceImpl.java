/*
 * Implements the binding lookup as one MyBatis-Plus query; all other operations come from
 * ServiceImpl.
 */
package com.zenrelix.system.message.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.system.message.entity.SynThirdInfoEntity;
import com.zenrelix.system.message.mapper.SynThirdInfoMapper;
import com.zenrelix.system.message.service.SynThirdInfoService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SynThirdInfoServiceImpl extends ServiceImpl<SynThirdInfoMapper, SynThirdInfoEntity> implements SynThirdInfoService {

    @Override
    public List<SynThirdInfoEntity> getInfoByThirdObjIds(String thirdType, String dataType, String thirdObjectId) {
        QueryWrapper<SynThirdInfoEntity> queryWrapper = new QueryWrapper<>();
        // The three equalities are joined with AND, and every matching row is returned, so the
        // list may be empty or hold duplicates; boundAccount uses only the first.
        queryWrapper.lambda().eq(SynThirdInfoEntity::getThirdType, thirdType)
                .eq(SynThirdInfoEntity::getDataType, dataType)
                .eq(SynThirdInfoEntity::getThirdObjectId, thirdObjectId);
        return list(queryWrapper);
    }
}
