// Stand-in for the stacker server's state packer (host: the stacker server / stacker PLC).
// State words of fork 1 in DB801: task state DB801.100 (int16), has stock DB801.102.0 (bit),
// scanned bar code DB801.104 (int16).
// A packer bound to a PLC reads the current values on every getter call.
package com.melrelia.wcs.stacker.bean.plcpacker.srm;

import com.github.xingshuangs.iot.protocol.common.enums.EDataType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Variable;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;

import java.util.function.Function;

public class ReadStateDataPacker {

    @S7Variable(address = "DB801.100", type = EDataType.INT16)
    private Short forkTaskState1;

    @S7Variable(address = "DB801.102.0", type = EDataType.BOOL)
    private Boolean forkHaveStock1;

    @S7Variable(address = "DB801.104", type = EDataType.INT16)
    private Short barCode;

    private transient S7PLC source;

    public ReadStateDataPacker() {
    }

    public ReadStateDataPacker(S7PLC source) {
        this.source = source;
    }

    public Short getForkTaskState1() {
        return current().forkTaskState1;
    }

    public Boolean getForkHaveStock1() {
        return current().forkHaveStock1;
    }

    public Short getBarCode() {
        return current().barCode;
    }

    public Object getFieldFromS7PLC(S7PLC s7PLC, Function<ReadStateDataPacker, ?> getter) {
        return getter.apply(S7Serializer.newInstance(s7PLC).read(ReadStateDataPacker.class));
    }

    private ReadStateDataPacker current() {
        return source == null ? this : S7Serializer.newInstance(source).read(ReadStateDataPacker.class);
    }
}
