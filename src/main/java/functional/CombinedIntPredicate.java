package functional;

import org.apache.commons.lang3.function.FailableIntPredicate;

/**
 * Wraps one predicate. test hands it and the value, negated, while and, negate and or each build on
 * this object.
 */
public final class CombinedIntPredicate implements FailableIntPredicate {
    public final FailableIntPredicate first;

    public CombinedIntPredicate(FailableIntPredicate first) {
        this.first = first;
    }

    @Override
    public FailableIntPredicate and(FailableIntPredicate other) {
        return FailableIntPredicate.super.and(other);
    }

    @Override
    public FailableIntPredicate negate() {
        return FailableIntPredicate.super.negate();
    }

    @Override
    public FailableIntPredicate or(FailableIntPredicate other) {
        return FailableIntPredicate.super.or(other);
    }

    @Override
    public final boolean test(int value) throws Throwable {
        return !this.first.test(value);
    }
}
