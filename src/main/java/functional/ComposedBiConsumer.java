package functional;

import org.apache.commons.lang3.function.FailableBiConsumer;
import org.apache.commons.lang3.function.a_2;

/**
 * Both consumers are fixed at construction and handed, with both arguments, to a_2.d on each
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
    public final void accept(Object t, Object t2) {
        a_2.d(first, second, t, t2);
    }

    @Override
    public FailableBiConsumer andThen(FailableBiConsumer after) {
        return a_2.a(this, after);
    }
}
