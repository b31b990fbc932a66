// Plain stand-in of the host platform.
package com.kingdee.bos.ctrl.common.util;

public class StreamUtil {
}
