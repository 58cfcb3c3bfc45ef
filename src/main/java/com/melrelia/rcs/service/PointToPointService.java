/*
 * Contract for looking up stations within a named area, returning a Result.
 */
package com.melrelia.rcs.service;

import com.melrelia.common.core.domain.Result;

public interface PointToPointService {

    Result queryStationByArea(String areaName);
}
