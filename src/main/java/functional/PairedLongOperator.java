package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;
import org.apache.commons.lang3.function.w;

/**
 * Same shape as ComposedLongOperator, but applyAsLong goes through w.g instead of w.f. Both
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
        return w.a(this, after);
    }

    @Override
    public final long applyAsLong(long operand) {
        return w.g(first, second, operand);
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return w.b(this, before);
    }
}
