package functional;

import org.apache.commons.lang3.function.FailableBiPredicate;
import org.apache.commons.lang3.function.c;

/**
 * Wraps a single predicate. test hands it and both inputs to c.g, while and, negate and or wrap
 * this object itself.
 */
public final class CombinedBiPredicate implements FailableBiPredicate {
    public final FailableBiPredicate first;

    public CombinedBiPredicate(FailableBiPredicate first) {
        this.first = first;
    }

    @Override
    public FailableBiPredicate and(FailableBiPredicate other) {
        return c.a(this, other);
    }

    @Override
    public FailableBiPredicate negate() {
        return c.b(this);
    }

    @Override
    public FailableBiPredicate or(FailableBiPredicate other) {
        return c.c(this, other);
    }

    @Override
    public final boolean test(Object input1, Object input2) {
        return c.g(first, input1, input2);
    }
}
