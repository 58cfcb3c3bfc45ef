/*
 * Records a put-away detail row for a location and books a matching stock-lot row in PRE_OCCUPIED
 * status for the same box, container, goods, batch, consignor and quality status. Both inserts
 * share one transaction, so an exception rolls back both.
 */
package com.melrelia.wms.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wms.domain.BusinInShelfD;
import com.melrelia.wms.domain.StockLot;
import com.melrelia.wms.mapper.BusinInShelfDMapper;
import com.melrelia.wms.mapper.StockLotMapper;
import com.melrelia.wms.service.IStockLotService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.math.BigDecimal;
import java.util.Date;

@Service
@RequiredArgsConstructor
public class StockLotServiceImpl extends ServiceImpl<StockLotMapper, StockLot> implements IStockLotService {

    private final BusinInShelfDMapper businInShelfDMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void preOccupiedStockMergeBox(Long locationId, BusinInShelfD shelfD, boolean mergeBox) {
        Date now = new Date();
        // Clearing the id makes the insert create a new row with a freshly generated id. The
        // caller's shelfD object is changed in place.
        shelfD.setId(null);
        shelfD.setLocationId(locationId);
        shelfD.setCreateTime(now);
        businInShelfDMapper.insert(shelfD);

        // A missing quantity is booked as zero rather than null.
        BigDecimal qty = shelfD.getQty() == null ? BigDecimal.ZERO : shelfD.getQty();
        StockLot stockLot = new StockLot();
        stockLot.setBoxId(shelfD.getBoxId());
        stockLot.setContainerId(shelfD.getContainerId());
        stockLot.setGoodId(shelfD.getGoodId());
        stockLot.setBatchId(shelfD.getBatchId());
        stockLot.setLocationId(locationId);
        stockLot.setQty(qty);
        stockLot.setStockStatus(PRE_OCCUPIED);
        stockLot.setConsignorId(shelfD.getConsignorId());
        stockLot.setQualityStatus(shelfD.getQualityStatus());
        stockLot.setCreateTime(now);
        save(stockLot);
    }
}
