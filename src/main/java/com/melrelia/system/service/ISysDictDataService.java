package com.melrelia.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.common.core.domain.entity.SysDictData;

import java.util.List;

/**
 * 字典数据服务
 */
public interface ISysDictDataService extends IService<SysDictData> {

    /**
     * The value of the entry of dictType with this label, or null.
     */
    String selectDictValue(String dictType, String dictLabel);

    /**
     * The label of the entry of dictType with this value, or null.
     */
    String selectDictLabel(String dictType, String dictValue);

    /**
     * Entries matching every non-null field of the given one (label and value by substring), in dictSort order.
     */
    List<SysDictData> selectDictDataList(SysDictData dictData);
}
