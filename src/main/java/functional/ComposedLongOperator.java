package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;
import org.apache.commons.lang3.function.w;

/**
 * Both operators are fixed at construction, never null-checked here, and passed with the operand
 * to w.f on every applyAsLong call.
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
        return w.a(this, after);
    }

    @Override
    public final long applyAsLong(long operand) {
        return w.f(first, second, operand);
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return w.b(this, before);
    }
}
