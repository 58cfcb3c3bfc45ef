// Stand-in for the stacker server's driver (host: the stacker server): one S7 connection to the
// PLC stand-in; state words are read live from it, commands are written to it.
package com.melrelia.wcs.stacker.server;

import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.wcs.stacker.bean.plcpacker.srm.ReadStateDataPacker;
import lombok.Getter;

@Getter
public class StackerDriver {

    private final S7PLC s7PLC;

    private final S7Serializer s7Serializer;

    public StackerDriver(S7PLC s7PLC) {
        this.s7PLC = s7PLC;
        this.s7Serializer = S7Serializer.newInstance(s7PLC);
    }

    public ReadStateDataPacker getReadStateDataPacker() {
        return new ReadStateDataPacker(s7PLC);
    }
}
