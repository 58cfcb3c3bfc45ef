/*
 * Dictionary lookups on sys_dict_data through MyBatis-Plus lambda queries: value by label, label
 * by value, and entries by type, each sorted by dictSort ascending.
 */
package com.melrelia.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.common.core.domain.entity.SysDictData;
import com.melrelia.common.utils.StringUtils;
import com.melrelia.system.mapper.SysDictDataMapper;
import com.melrelia.system.service.ISysDictDataService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SysDictDataServiceImpl extends ServiceImpl<SysDictDataMapper, SysDictData> implements ISysDictDataService {

    @Override
    public String selectDictValue(String dictType, String dictLabel) {
        // LIMIT 1 keeps one() from failing when duplicates exist and makes the entry with the
        // lowest dictSort win; no match gives null.
        SysDictData data = lambdaQuery().eq(SysDictData::getDictType, dictType)
                .eq(SysDictData::getDictLabel, dictLabel)
                .orderByAsc(SysDictData::getDictSort)
                .last("LIMIT 1").one();
        return data == null ? null : data.getDictValue();
    }

    @Override
    public String selectDictLabel(String dictType, String dictValue) {
        // Same rule in reverse: when two entries share a value, the label of the one with the
        // lower dictSort is returned.
        SysDictData data = lambdaQuery().eq(SysDictData::getDictType, dictType)
                .eq(SysDictData::getDictValue, dictValue)
                .orderByAsc(SysDictData::getDictSort)
                .last("LIMIT 1").one();
        return data == null ? null : data.getDictLabel();
    }

    @Override
    public List<SysDictData> selectDictDataList(SysDictData dictData) {
        // Filters on dictType only when it is non-empty; an empty or null type returns the whole
        // table, unpaged unless startPage ran before.
        return lambdaQuery()
                .eq(StringUtils.isNotEmpty(dictData.getDictType()), SysDictData::getDictType, dictData.getDictType())
                .orderByAsc(SysDictData::getDictSort)
                .list();
    }
}
