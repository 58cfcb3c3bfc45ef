/*
 * Stock-lot service contract. PRE_OCCUPIED is the status createStock gives each new lot; shelving
 * detail and pre-occupation go through preOccupiedStockMergeBox.
 */
package com.melrelia.wms.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.melrelia.wms.domain.BusinInShelfD;
import com.melrelia.wms.domain.StockLot;

public interface IStockLotService extends IService<StockLot> {

    /** 库存状态：预占 */
    int PRE_OCCUPIED = 0;

    /**
     * 记录上架明细并在库位 locationId 预占库存
     */
    void preOccupiedStockMergeBox(Long locationId, BusinInShelfD shelfD, boolean mergeBox);
}
