/*
 * Plain class holding a String interCode, with no accessors or constructors declared.
 */
package com.melrelia.rcs.domain;

public class TestCancelTaskBo {

    private String interCode;



}
