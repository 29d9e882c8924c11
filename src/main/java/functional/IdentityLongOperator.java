/*
 * A shared, stateless long operator that returns its operand unchanged, so no arithmetic and no
 * overflow happen; the private constructor leaves INSTANCE as the only object.
 */
package functional;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;

public final class IdentityLongOperator implements FailableLongUnaryOperator {
    public static final IdentityLongOperator INSTANCE = new IdentityLongOperator();

    private IdentityLongOperator() {
    }

    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator after) {
        return FailableLongUnaryOperator.super.andThen(after);
    }

    @Override
    public final long applyAsLong(long operand) {
        return operand;
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator before) {
        return FailableLongUnaryOperator.super.compose(before);
    }
}
