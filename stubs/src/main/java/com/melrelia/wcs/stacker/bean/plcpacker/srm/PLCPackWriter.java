// Stand-in for the stacker server's command packer (host: the stacker server / stacker PLC).
// Command words in DB801 from byte 200 (int16 each, task message string at 216);
// S7Serializer.write skips fields left null.
package com.melrelia.wcs.stacker.bean.plcpacker.srm;

import com.github.xingshuangs.iot.protocol.common.enums.EDataType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Variable;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PLCPackWriter {

    @S7Variable(address = "DB801.200", type = EDataType.INT16)
    private Short target;

    @S7Variable(address = "DB801.202", type = EDataType.INT16)
    private Short forkTaskType1;

    @S7Variable(address = "DB801.204", type = EDataType.INT16)
    private Short forkTaskGetX1;

    @S7Variable(address = "DB801.206", type = EDataType.INT16)
    private Short forkTaskGetY1;

    @S7Variable(address = "DB801.208", type = EDataType.INT16)
    private Short forkTaskGetZ1;

    @S7Variable(address = "DB801.210", type = EDataType.INT16)
    private Short stackIndex1;

    @S7Variable(address = "DB801.212", type = EDataType.UINT16)
    private Integer forkTaskCode1;

    @S7Variable(address = "DB801.214", type = EDataType.INT16)
    private Short taskType1;

    @S7Variable(address = "DB801.216", type = EDataType.STRING, count = 40)
    private String taskMessage;
}
