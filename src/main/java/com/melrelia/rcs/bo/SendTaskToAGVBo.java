/*
 * Holds a signal type, which validation limits to 1–20000, and a tray code that must not be null,
 * for an AGV task request; the one-argument constructor sets the tray code to "0".
 */
package com.melrelia.rcs.bo;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.validator.constraints.Range;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendTaskToAGVBo implements Serializable {

    @Range(max = 20000, min = 1, message = "信号范围错误")
    private Integer signalType;

    @NotNull
    private String trayCode;

    public SendTaskToAGVBo(Integer signalType) {
        this.signalType = signalType;
        this.trayCode = "0";
    }
}
