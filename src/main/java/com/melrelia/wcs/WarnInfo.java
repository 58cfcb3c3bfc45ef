/*
 * Process-wide warning store in one static map; ConcurrentHashMap rejects null keys and values.
 */
package com.melrelia.wcs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WarnInfo {

    /**
     * 告警信息：key 为托盘码/任务号，value 为按时间顺序记录的告警
     */
    public static Map<String, List<String>> warnInfoMap = new ConcurrentHashMap<>();
}
