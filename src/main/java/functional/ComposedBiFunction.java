package functional;

import org.apache.commons.lang3.function.FailableBiFunction;
import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.b;

/**
 * first takes both inputs while second is a one-argument function. Both go to b.d, together with
 * the inputs, on apply.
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
        return b.a(this, after);
    }

    @Override
    public final Object apply(Object input1, Object input2) {
        return b.d(first, second, input1, input2);
    }
}
