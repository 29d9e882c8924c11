/*
 * A shared, stateless double operator that returns its operand unchanged, so chaining it through
 * andThen or compose gives the other operator's results; the private constructor keeps INSTANCE as
 * the only object.
 */
package functional;

import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;

public final class IdentityDoubleOperator implements FailableDoubleUnaryOperator {
    public static final IdentityDoubleOperator INSTANCE = new IdentityDoubleOperator();

    private IdentityDoubleOperator() {
    }

    @Override
    public FailableDoubleUnaryOperator andThen(FailableDoubleUnaryOperator after) {
        return FailableDoubleUnaryOperator.super.andThen(after);
    }

    @Override
    public final double applyAsDouble(double operand) {
        return operand;
    }

    @Override
    public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator before) {
        return FailableDoubleUnaryOperator.super.compose(before);
    }
}
