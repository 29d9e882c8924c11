package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;
import org.apache.commons.lang3.function.w;

/**
 * Stateless singleton. The private constructor keeps INSTANCE the only instance, so it can be
 * shared and compared by reference.
 */
public final class IdentityLongOperator implements FailableLongUnaryOperator {
    public static final IdentityLongOperator INSTANCE = new IdentityLongOperator();

    private IdentityLongOperator() {
    }

    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator after) {
        return w.a(this, after);
    }

    @Override
    public final long applyAsLong(long operand) {
        return w.e(operand);
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return w.b(this, before);
    }
}
