package functional;

import org.apache.commons.lang3.function.FailableFunction;

/**
 * Same shape as ComposedFunction, but apply runs second first, then first. Both fields are final
 * and not null-checked.
 */
public final class PairedFunction implements FailableFunction {
    public final FailableFunction first;
    public final FailableFunction second;

    public PairedFunction(FailableFunction first, FailableFunction second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableFunction andThen(FailableFunction after) {
        return FailableFunction.super.andThen(after);
    }

    @Override
    public final Object apply(Object input) throws Throwable {
        return first.apply(second.apply(input));
    }

    @Override
    public FailableFunction compose(FailableFunction before) {
        return FailableFunction.super.compose(before);
    }
}
