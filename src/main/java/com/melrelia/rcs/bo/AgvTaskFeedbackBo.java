/*
 * Maps an AGV task feedback JSON message onto fields. Each @JsonProperty binds a capitalised JSON
 * key such as "State" to its lowercase field.
 */
package com.melrelia.rcs.bo;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AgvTaskFeedbackBo {
    @JsonProperty("State")
    private String state;
    @JsonProperty("ErrorCode")
    private String errorCode;
    /**
     * Integer rather than int, so a missing AgvId stays null instead of becoming zero.
     */
    @JsonProperty("AgvId")
    private Integer agvId;
    @JsonProperty("InterCode")
    private String interCode;
    @JsonProperty("PalletCode")
    private String palletCode;
}
