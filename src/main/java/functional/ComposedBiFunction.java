package functional;

import org.apache.commons.lang3.function.FailableBiFunction;
import org.apache.commons.lang3.function.FailableFunction;

/**
 * first takes both inputs while second is a one-argument function. on apply, second gets
 * first's result.
 */
public final class ComposedBiFunction implements FailableBiFunction {
    public final FailableBiFunction first;
    public final FailableFunction second;

    public ComposedBiFunction(FailableBiFunction first, FailableFunction second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public FailableBiFunction andThen(FailableFunction after) {
        return FailableBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(Object input1, Object input2) throws Throwable {
        return second.apply(first.apply(input1, input2));
    }
}
