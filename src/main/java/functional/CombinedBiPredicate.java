package functional;

import org.apache.commons.lang3.function.FailableBiPredicate;

/**
 * Wraps a single predicate. test hands it and both inputs, negated, while and, negate and or wrap
 * this object itself.
 */
public final class CombinedBiPredicate implements FailableBiPredicate {
    public final FailableBiPredicate first;

    public CombinedBiPredicate(FailableBiPredicate first) {
        this.first = first;
    }

    @Override
    public FailableBiPredicate and(FailableBiPredicate other) {
        return FailableBiPredicate.super.and(other);
    }

    @Override
    public FailableBiPredicate negate() {
        return FailableBiPredicate.super.negate();
    }

    @Override
    public FailableBiPredicate or(FailableBiPredicate other) {
        return FailableBiPredicate.super.or(other);
    }

    @Override
    public final boolean test(Object input1, Object input2) throws Throwable {
        return !first.test(input1, input2);
    }
}
