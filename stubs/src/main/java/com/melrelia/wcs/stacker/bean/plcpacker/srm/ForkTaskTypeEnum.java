// Stand-in for the stacker server's fork task types (host: the stacker server / stacker PLC).
package com.melrelia.wcs.stacker.bean.plcpacker.srm;

public enum ForkTaskTypeEnum {

    move((short) 1),
    done((short) 3);

    private final Short type;

    ForkTaskTypeEnum(Short type) {
        this.type = type;
    }

    public Short getType() {
        return type;
    }
}
