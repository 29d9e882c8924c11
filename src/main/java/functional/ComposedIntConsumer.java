package functional;

import org.apache.commons.lang3.function.FailableIntConsumer;
import org.apache.commons.lang3.function.l;

/**
 * Both consumers are final, set once, and passed with the value to l.c on every accept. There are
 * no null checks here.
 */
public final class ComposedIntConsumer implements FailableIntConsumer {
    public final FailableIntConsumer first;
    public final FailableIntConsumer second;

    public ComposedIntConsumer(FailableIntConsumer first, FailableIntConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(int value) {
        l.c(this.first, this.second, value);
    }

    @Override
    public FailableIntConsumer andThen(FailableIntConsumer after) {
        return l.a(this, after);
    }
}
