// Stand-in for the stacker server (the host program that commands the stacker machines).
// Every connection key (e.g. "10.11.19.41") gets a driver talking S7 to the PLC stand-in at
// the setting stacker.plc-ip; the keys themselves are never connected to.
package com.melrelia.wcs.stacker.server;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class StackerServer {

    private static final Map<String, StackerProtocol> PROTOCOLS = new ConcurrentHashMap<>();

    private static volatile String plcIp = "127.0.0.1";

    @Value("${stacker.plc-ip:127.0.0.1}")
    public void setPlcIp(String ip) {
        plcIp = ip;
    }

    public static StackerProtocol getStackerProtocol(String ip) {
        return PROTOCOLS.computeIfAbsent(ip, key -> new StackerProtocol(new StackerDriver(new S7PLC(EPlcType.S1200, plcIp))));
    }
}
