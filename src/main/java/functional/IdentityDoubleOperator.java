package functional;

import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;
import org.apache.commons.lang3.function.j_2;

/**
 * Stateless singleton. The private constructor makes INSTANCE the only instance, so it can be
 * shared and compared by reference.
 */
public final class IdentityDoubleOperator implements FailableDoubleUnaryOperator {
    public static final IdentityDoubleOperator INSTANCE = new IdentityDoubleOperator();

    private IdentityDoubleOperator() {
    }

    @Override
    public FailableDoubleUnaryOperator andThen(FailableDoubleUnaryOperator after) {
        return j_2.a(this, after);
    }

    @Override
    public final double applyAsDouble(double operand) {
        return j_2.g(operand);
    }

    @Override
    public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator before) {
        return j_2.b(this, before);
    }
}
