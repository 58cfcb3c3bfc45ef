/*
 * MyBatis-Plus mapper for the wcs_agv_status table, adding a latest-record lookup by code and a
 * native SQL report of daily status-'07' durations per code.
 */
package com.melrelia.rcs.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.melrelia.rcs.domain.WcsAgvStatus;
import com.melrelia.wcs.bo.monitor.DivideNumBo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * AGV状态(WcsAgvStatus)表数据库访问层
 */
@Mapper
public interface WcsAgvStatusMapper extends BaseMapper<WcsAgvStatus> {

    WcsAgvStatus getLastRecord(String code);

    /**
     * The window runs from midnight seven days before today up to, but not including, today's
     * midnight. For each status-'07' row, LEAD takes the next row's time for the same code, and
     * the gap in seconds is summed per code and day. A code's last row in the window has no next
     * row, so SUM ignores its NULL gap. Example: 125 seconds gives FLOOR(125/60)=2 and 125%60=5,
     * so the text reads 2分钟5秒.
     */
    @Select("SELECT\n" +
            "\tcode,\n" +
            "\tDATE( create_time ) AS date,\n" +
            "\tCONCAT(FLOOR(SUM( offline_duration ) / 60),\"分钟\",SUM( offline_duration )%60,\"秒\")  as total_time\n" +
            "FROM\n" +
            "\t(\n" +
            "\tSELECT\n" +
            "\t\tcode,\n" +
            "\t\tcreate_time,\n" +
            "\tIF\n" +
            "\t\t( STATUS = '07', TIMESTAMPDIFF( SECOND, create_time, LEAD( create_time ) OVER ( PARTITION BY CODE ORDER BY create_time )), 0 ) AS offline_duration\n" +
            "\tFROM\n" +
            "\t\twcs_agv_status \n" +
            "\tWHERE\n" +
            "\t\tcreate_time >= DATE_SUB( CURDATE(), INTERVAL 7 DAY ) \n" +
            "\t\tAND create_time < CURDATE() \n" +
            "\t) AS offline_data \n" +
            "GROUP BY\n" +
            "\tcode,\n" +
            "\tDATE( create_time )")
    List<DivideNumBo> getSumByCode();

}
