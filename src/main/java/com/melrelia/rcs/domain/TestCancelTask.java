/*
 * Holds one Integer interCode, with Lombok-generated accessors and both an empty and a full
 * constructor.
 */
package com.melrelia.rcs.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TestCancelTask {


    private Integer interCode;


}
