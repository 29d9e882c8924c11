package functional;

import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.commons.lang3.function.a0;

/**
 * Wraps one predicate. test passes it and the input to a0.j, while and, negate and or build on
 * this object.
 */
public final class CombinedPredicate implements FailablePredicate {
    public final FailablePredicate first;

    public CombinedPredicate(FailablePredicate first) {
        this.first = first;
    }

    @Override
    public FailablePredicate and(FailablePredicate other) {
        return a0.a(this, other);
    }

    @Override
    public FailablePredicate negate() {
        return a0.b(this);
    }

    @Override
    public FailablePredicate or(FailablePredicate other) {
        return a0.c(this, other);
    }

    @Override
    public final boolean test(Object input) {
        return a0.j(this.first, input);
    }
}
