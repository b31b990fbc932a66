// Plain stand-in of the host platform.
package kd.bos.entity.formula;

public class BOSExpression {
}
