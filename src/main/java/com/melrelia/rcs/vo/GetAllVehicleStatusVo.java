/*
 * Holds one vehicle's status as parsed from the AGV controller's JSON, later copied into stored
 * status rows and big-screen rows. Lombok generates its accessors, builder and constructors.
 */
package com.melrelia.rcs.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetAllVehicleStatusVo {
    private String code;

    private String power;

    private String beginlevel;

    private String endlevel;

    private String angle;

    private Integer x;

    private Integer y;

    private String fault;

    /**
     * Compared with the breakdown enum value to decide whether a status row is stored.
     */
    private String status;


}
