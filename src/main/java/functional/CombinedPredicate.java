package functional;

import org.apache.commons.lang3.function.FailablePredicate;

/**
 * Wraps one predicate. test passes it and the input, negated, while and, negate and or build on
 * this object.
 */
public final class CombinedPredicate implements FailablePredicate {
    public final FailablePredicate first;

    public CombinedPredicate(FailablePredicate first) {
        this.first = first;
    }

    @Override
    public FailablePredicate and(FailablePredicate other) {
        return FailablePredicate.super.and(other);
    }

    @Override
    public FailablePredicate negate() {
        return FailablePredicate.super.negate();
    }

    @Override
    public FailablePredicate or(FailablePredicate other) {
        return FailablePredicate.super.or(other);
    }

    @Override
    public final boolean test(Object input) throws Throwable {
        return !this.first.test(input);
    }
}
