package functional;

import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.k;

/**
 * Both functions are fixed at construction and passed, with the input, to k.e on every apply.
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
        return k.a(this, after);
    }

    @Override
    public final Object apply(Object input) {
        return k.e(first, second, input);
    }

    @Override
    public FailableFunction compose(FailableFunction before) {
        return k.b(this, before);
    }
}
