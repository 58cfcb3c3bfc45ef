/*
 * Spring service over stations that builds a list query from whichever fields of an example
 * BaseStation are filled in.
 */
package com.melrelia.wcs.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.melrelia.wcs.domain.BaseStation;
import com.melrelia.wcs.mapper.BaseStationMapper;
import com.melrelia.wcs.service.IBaseStationService;
import org.springframework.util.StringUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BaseStationServiceImpl extends ServiceImpl<BaseStationMapper, BaseStation> implements IBaseStationService {

    @Override
    public List<BaseStation> selectBaseStationList(BaseStation s) {
        // Each condition applies only when its field is set. String fields must contain
        // non-whitespace text, while the type, lock flag and status only need to be non-null. All
        // applied conditions are joined with AND. For example, an example with stationType 1 and a
        // blank stationCode filters by type alone. When no field is set, every station is
        // returned. Results are always ordered by ascending id. The argument itself must not be
        // null.
        return lambdaQuery()
                .eq(StringUtils.hasText(s.getStationNo()), BaseStation::getStationNo, s.getStationNo())
                .eq(StringUtils.hasText(s.getStationCode()), BaseStation::getStationCode, s.getStationCode())
                .eq(StringUtils.hasText(s.getStationNum()), BaseStation::getStationNum, s.getStationNum())
                .eq(StringUtils.hasText(s.getStationArea()), BaseStation::getStationArea, s.getStationArea())
                .eq(StringUtils.hasText(s.getCheckArea()), BaseStation::getCheckArea, s.getCheckArea())
                .eq(StringUtils.hasText(s.getStationRow()), BaseStation::getStationRow, s.getStationRow())
                .eq(StringUtils.hasText(s.getLocationCode()), BaseStation::getLocationCode, s.getLocationCode())
                .eq(s.getStationType() != null, BaseStation::getStationType, s.getStationType())
                .eq(s.getLockFlag() != null, BaseStation::getLockFlag, s.getLockFlag())
                .eq(s.getStatus() != null, BaseStation::getStatus, s.getStatus())
                .orderByAsc(BaseStation::getId)
                .list();
    }
}
