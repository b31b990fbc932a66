// Plain stand-in of the host platform: an expression kept as text.
package kd.bos.entity.formula;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expression;
    }
}
