// Stand-in for the stacker server's per-stacker protocol object (host: the stacker server).
package com.melrelia.wcs.stacker.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StackerProtocol {

    private final StackerDriver stackerDriver;
}
