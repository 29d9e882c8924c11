package functional;

import org.apache.commons.lang3.function.FailableIntPredicate;
import org.apache.commons.lang3.function.n;

/**
 * Wraps one predicate. test hands it and the value to n.k, while and, negate and or each build on
 * this object.
 */
public final class CombinedIntPredicate implements FailableIntPredicate {
    public final FailableIntPredicate first;

    public CombinedIntPredicate(FailableIntPredicate first) {
        this.first = first;
    }

    @Override
    public FailableIntPredicate and(FailableIntPredicate other) {
        return n.a(this, other);
    }

    @Override
    public FailableIntPredicate negate() {
        return n.b(this);
    }

    @Override
    public FailableIntPredicate or(FailableIntPredicate other) {
        return n.c(this, other);
    }

    @Override
    public final boolean test(int value) {
        return n.k(this.first, value);
    }
}
