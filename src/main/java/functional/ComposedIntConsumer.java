package functional;

import org.apache.commons.lang3.function.FailableIntConsumer;

/**
 * Both consumers are final, set once, and passed with the value to each in turn on every accept. There are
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
    public final void accept(int value) throws Throwable {
        this.first.accept(value);
        this.second.accept(value);
    }

    @Override
    public FailableIntConsumer andThen(FailableIntConsumer after) {
        return FailableIntConsumer.super.andThen(after);
    }
}
