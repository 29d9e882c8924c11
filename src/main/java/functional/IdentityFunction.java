/*
 * A shared, stateless function that returns its input as is, null included; the private
 * constructor leaves INSTANCE as the only object, and andThen and compose defer to the interface
 * defaults.
 */
package functional;

import org.apache.commons.lang3.function.FailableFunction;

public final class IdentityFunction implements FailableFunction {
    public static final IdentityFunction INSTANCE = new IdentityFunction();

    private IdentityFunction() {
    }

    @Override
    public FailableFunction andThen(FailableFunction after) {
        return FailableFunction.super.andThen(after);
    }

    @Override
    public final Object apply(Object input) {
        return input;
    }

    @Override
    public FailableFunction compose(FailableFunction before) {
        return FailableFunction.super.compose(before);
    }
}
