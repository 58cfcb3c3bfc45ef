package com.melrelia.common.annotation;

import com.melrelia.common.enums.MaterialRequestEnums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface call whose requests belong to the given request type.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogHistory {

    MaterialRequestEnums requestType();
}
