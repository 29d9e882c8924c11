package functional;

import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;
import org.apache.commons.lang3.function.j_2;

/**
 * Both operators are fixed at construction, are not checked for null here, and are passed with the
 * operand to j_2.f on every call.
 */
public final class ComposedDoubleOperator implements FailableDoubleUnaryOperator {
    public final FailableDoubleUnaryOperator first;
    public final FailableDoubleUnaryOperator second;

    public ComposedDoubleOperator(FailableDoubleUnaryOperator first, FailableDoubleUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableDoubleUnaryOperator andThen(FailableDoubleUnaryOperator after) {
        return j_2.a(this, after);
    }

    @Override
    public final double applyAsDouble(double operand) {
        return j_2.f(first, second, operand);
    }

    @Override
    public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator before) {
        return j_2.b(this, before);
    }
}
