/*
 * Exposes Spring's BeanUtils statics, such as copyProperties, under this package.
 */
package com.melrelia.common.utils.bean;

public class BeanUtils extends org.springframework.beans.BeanUtils {
}
