/*
 * Chains two long operators in reverse field order, so each applyAsLong feeds the operand to
 * second and its result to first.
 */
package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;

/**
 * Same shape as ComposedLongOperator, but applyAsLong runs second first, then first. Both
 * operators are final and not null-checked here.
 */
public final class PairedLongOperator implements FailableLongUnaryOperator {
    public final FailableLongUnaryOperator first;
    public final FailableLongUnaryOperator second;

    public PairedLongOperator(FailableLongUnaryOperator first, FailableLongUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator after) {
        return FailableLongUnaryOperator.super.andThen(after);
    }

    @Override
    public final long applyAsLong(long operand) throws Throwable {
        // Example: with second adding 1 and first doubling, operand 3 becomes 4, then 8; an
        // exception from second stops the call before first runs.
        return first.applyAsLong(second.applyAsLong(operand));
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return FailableLongUnaryOperator.super.compose(before);
    }
}
