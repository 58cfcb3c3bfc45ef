/*
 * Polls the PLC once per run. It opens an S7 connection to an S1200-type PLC at the configured IP
 * and reads the GetStashPlcSignal structure in one pass through the serializer. For each of three
 * allow flags that is true, it asks the task service to send a task carrying the matching OUT_AREA
 * signal value. Any exception is logged rather than thrown out of run(), and the connection is
 * closed in finally.
 */
package com.melrelia.rcs.runnable;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.serializer.S7Serializer;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.melrelia.rcs.bo.SendTaskToAGVBo;
import com.melrelia.rcs.domain.GetStashPlcSignal;
import com.melrelia.rcs.enums.SignalTypeEnum;
import com.melrelia.rcs.properties.PlcProperties;
import com.melrelia.rcs.service.IWcsAgvTaskInfoService;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ReadEnterStashSignalRunnable implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(ReadEnterStashSignalRunnable.class);
    
    private PlcProperties plcProperties;

    private IWcsAgvTaskInfoService wcsAgvTaskInfoService;

    @Override
    public void run() {
        System.out.println("读取plc信号");
        // Declared outside the try so finally can close it when the read or a sendTask call fails;
        // it stays null if the constructor itself throws.
        S7PLC s7PLC = null;
        try {
            //******************** 创建PLC对象 ********************
            s7PLC = new S7PLC(EPlcType.S1200, plcProperties.getIp());
            //创建序列化对象
            S7Serializer s7Serializer = S7Serializer.newInstance(s7PLC);
            //读取数据
            GetStashPlcSignal getPlcSignal = s7Serializer.read(GetStashPlcSignal.class);
            // The three checks are independent, so one run can send tasks for any or all of the
            // three areas, in order 1, 2, 3.
            if (getPlcSignal.getSsx1135Allow()) {
                wcsAgvTaskInfoService.sendTask(new SendTaskToAGVBo(SignalTypeEnum.OUT_AREA1.getValue()));
            }
            if (getPlcSignal.getSsx1145Allow()) {
                wcsAgvTaskInfoService.sendTask(new SendTaskToAGVBo(SignalTypeEnum.OUT_AREA2.getValue()));
            }
            if (getPlcSignal.getSsx1155Allow()) {
                wcsAgvTaskInfoService.sendTask(new SendTaskToAGVBo(SignalTypeEnum.OUT_AREA3.getValue()));
            }
        } catch (Exception e) {
            log.error("AGV模块wcs获取plc信号异常", e);
        } finally {
            //******************** 断开连接 ********************
            if (s7PLC != null) {
                s7PLC.close();
            }
        }
    }
}
