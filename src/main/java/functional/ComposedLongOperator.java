package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;

/**
 * Both operators are fixed at construction, never null-checked here, and passed with the operand
 * through first, then second, on every applyAsLong call.
 */
public final class ComposedLongOperator implements FailableLongUnaryOperator {
    public final FailableLongUnaryOperator first;
    public final FailableLongUnaryOperator second;

    public ComposedLongOperator(FailableLongUnaryOperator first, FailableLongUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator after) {
        return FailableLongUnaryOperator.super.andThen(after);
    }

    @Override
    public final long applyAsLong(long operand) throws Throwable {
        return second.applyAsLong(first.applyAsLong(operand));
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return FailableLongUnaryOperator.super.compose(before);
    }
}
