package functional;

import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.k;

/**
 * Same shape as ComposedFunction, but apply goes through k.f instead of k.e. Both fields are final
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
        return k.a(this, after);
    }

    @Override
    public final Object apply(Object input) {
        return k.f(first, second, input);
    }

    @Override
    public FailableFunction compose(FailableFunction before) {
        return k.b(this, before);
    }
}
