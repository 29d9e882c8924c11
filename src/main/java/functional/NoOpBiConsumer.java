/*
 * A shared, stateless two-argument consumer whose accept does nothing and throws nothing; the
 * private constructor leaves INSTANCE as the only object.
 */
package functional;

import org.apache.commons.lang3.function.FailableBiConsumer;

public final class NoOpBiConsumer implements FailableBiConsumer {
    public static final NoOpBiConsumer INSTANCE = new NoOpBiConsumer();

    private NoOpBiConsumer() {
    }

    @Override
    public final void accept(Object object, Object object2) {
        
    }

    @Override
    public FailableBiConsumer andThen(FailableBiConsumer after) {
        return FailableBiConsumer.super.andThen(after);
    }
}
