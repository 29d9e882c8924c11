package functional;

import org.apache.commons.lang3.function.FailableDoubleUnaryOperator;

/**
 * Both operators are fixed at construction, are not checked for null here, and are passed with the
 * operand through first, then second, on every call.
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
        return FailableDoubleUnaryOperator.super.andThen(after);
    }

    @Override
    public final double applyAsDouble(double operand) throws Throwable {
        return second.applyAsDouble(first.applyAsDouble(operand));
    }

    @Override
    public FailableDoubleUnaryOperator compose(FailableDoubleUnaryOperator before) {
        return FailableDoubleUnaryOperator.super.compose(before);
    }
}
