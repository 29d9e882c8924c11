package functional;

import org.apache.commons.lang3.function.FailableFunction;

/**
 * Both functions are fixed at construction and passed, with the input, through first, then second, on every apply.
 * Neither is checked for null.
 */
public final class ComposedFunction implements FailableFunction {
    public final FailableFunction first;
    public final FailableFunction second;

    public ComposedFunction(FailableFunction first, FailableFunction second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableFunction andThen(FailableFunction after) {
        return FailableFunction.super.andThen(after);
    }

    @Override
    public final Object apply(Object input) throws Throwable {
        return second.apply(first.apply(input));
    }

    @Override
    public FailableFunction compose(FailableFunction before) {
        return FailableFunction.super.compose(before);
    }
}
