/*
 * A shared, stateless two-argument function that ignores its second input and returns the first
 * unchanged; the private constructor leaves INSTANCE as the only object.
 */
package functional;

import org.apache.commons.lang3.function.FailableBiFunction;
import org.apache.commons.lang3.function.FailableFunction;

public final class FirstArgBiFunction implements FailableBiFunction {
    public static final FirstArgBiFunction INSTANCE = new FirstArgBiFunction();

    private FirstArgBiFunction() {
    }

    @Override
    public FailableBiFunction andThen(FailableFunction after) {
        return FailableBiFunction.super.andThen(after);
    }

    @Override
    public final Object apply(Object input1, Object input2) {
        return input1;
    }
}
