package functional;

import org.apache.commons.lang3.function.FailableBiConsumer;

/**
 * Both consumers are fixed at construction and handed, with both arguments, in turn on each
 * accept. There are no null checks here.
 */
public final class ComposedBiConsumer implements FailableBiConsumer {
    public final FailableBiConsumer first;
    public final FailableBiConsumer second;

    public ComposedBiConsumer(FailableBiConsumer first, FailableBiConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object t, Object t2) throws Throwable {
        first.accept(t, t2);
        second.accept(t, t2);
    }

    @Override
    public FailableBiConsumer andThen(FailableBiConsumer after) {
        return FailableBiConsumer.super.andThen(after);
    }
}
