/*
 * Wraps a single Integer, ids, for removing a task; defaults to null.
 */
package com.melrelia.rcs.bo;

import lombok.Data;

@Data
public class RemoveTaskBo {
    private Integer ids;
}
