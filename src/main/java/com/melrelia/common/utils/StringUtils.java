/*
 * Inherits all commons-lang3 StringUtils static methods and adds none.
 */
package com.melrelia.common.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
