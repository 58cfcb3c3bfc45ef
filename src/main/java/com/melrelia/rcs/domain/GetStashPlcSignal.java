/*
 * Maps buffer-area PLC signals to single bits of Siemens S7 data blocks, so the library's S7
 * serializer can read or write them through these annotated fields. Addresses follow DBn.byte.bit
 * with type BOOL; the first three fields are in DB90 and the rest in DB101.
 */
package com.melrelia.rcs.domain;

import com.github.xingshuangs.iot.protocol.common.enums.EDataType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Variable;
import lombok.Data;

import java.io.Serializable;

/**
 * 获取缓存区plc信号
 */
@Data
public class GetStashPlcSignal implements Serializable {


    private static final long serialVersionUID = 1L;

    @S7Variable(address = "DB90.0.0", type = EDataType.BOOL)
    private Boolean agvAuto;

    @S7Variable(address = "DB90.0.1", type = EDataType.BOOL)
    private Boolean ssx1114Allow;

    @S7Variable(address = "DB90.0.2", type = EDataType.BOOL)
    private Boolean agv1114ReleaseCompleted;
    @S7Variable(address = "DB101.0.3", type = EDataType.BOOL)
    private Boolean ssx1135Allow;

    @S7Variable(address = "DB101.0.4", type = EDataType.BOOL)
    private Boolean agv1135PickUpCompleted;

    @S7Variable(address = "DB101.0.5", type = EDataType.BOOL)
    private Boolean ssx1145Allow;

    @S7Variable(address = "DB101.0.6", type = EDataType.BOOL)
    private Boolean agv1145PickUpCompleted;


    @S7Variable(address = "DB101.0.7", type = EDataType.BOOL)
    private Boolean ssx1155Allow;


    /**
     * Bit 0.7 was the last bit of byte 0, so the next address moves to byte 1, bit 0.
     */
    @S7Variable(address = "DB101.1.0", type = EDataType.BOOL)
    private Boolean agv1155PickUpCompleted;





}
