/*
 * A shared, stateless int consumer whose accept ignores the value and throws nothing; the private
 * constructor leaves INSTANCE as the only object.
 */
package functional;

import org.apache.commons.lang3.function.FailableIntConsumer;

public final class NoOpIntConsumer implements FailableIntConsumer {
    public static final NoOpIntConsumer INSTANCE = new NoOpIntConsumer();

    private NoOpIntConsumer() {
    }

    @Override
    public final void accept(int value) {
        
    }

    @Override
    public FailableIntConsumer andThen(FailableIntConsumer after) {
        return FailableIntConsumer.super.andThen(after);
    }
}
