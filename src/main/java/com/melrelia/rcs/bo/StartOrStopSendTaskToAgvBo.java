/*
 * Request body with a single Boolean flag; Lombok generates its accessors.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

@Data
public class StartOrStopSendTaskToAgvBo {

    private Boolean startOrStop;

}
