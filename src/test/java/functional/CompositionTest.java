/*
 * Checks, under Robolectric, three things: the order in which the composed function and operator
 * classes apply their parts, what the predicate wrappers answer, and that Verify accepts the app's
 * signing certificate only when it is in the given list.
 */
package functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.apache.commons.lang3.function.FailableFunction;
import org.apache.commons.lang3.function.FailablePredicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velvaro.mdviewer.util.Verify;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
    private final FailableFunction<Integer, Integer, RuntimeException> plusOne = x -> x + 1;
    private final FailableFunction<Integer, Integer, RuntimeException> twice = x -> x * 2;

    @Test
    @SuppressWarnings("unchecked")
    public void composedFunctionsApplyInOrder() throws Throwable {
        // The test expects ComposedFunction to run first then second, (3+1)*2 = 8, and
        // PairedFunction to run second then first, 3*2+1 = 7.
        assertEquals(8, new ComposedFunction(plusOne, twice).apply(3));
        assertEquals(7, new PairedFunction(plusOne, twice).apply(3));
        // andThen adds plusOne afterwards: 8+1 = 9.
        assertEquals(9, new ComposedFunction(plusOne, twice).andThen(plusOne).apply(3));
        // The first operator gives (2+1)*2 = 6. compose runs x-1 first, so 1 becomes 0, then 0*2+1
        // = 1, and 6-1 = 5.
        assertEquals(5, new ComposedLongOperator(x -> x + 1, x -> x * 2).applyAsLong(2L)
                - new PairedLongOperator(x -> x + 1, x -> x * 2).compose(x -> x - 1).applyAsLong(1L));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void predicatesNegateAndCombine() throws Throwable {
        FailablePredicate<Integer, RuntimeException> even = x -> x % 2 == 0;
        CombinedPredicate odd = new CombinedPredicate(even);
        // The test expects the wrapper to answer the opposite of even. odd(3) is true, so and with
        // 3 > 5 is false, while or with 6 > 5 is true.
        assertTrue(odd.test(3));
        assertFalse(odd.negate().test(3));
        assertFalse(odd.and(x -> (Integer) x > 5).test(3));
        assertTrue(odd.or(x -> (Integer) x > 5).test(6));
        // The int wrapper is expected to negate as well: -1 > 0 is false, so test answers true.
        assertTrue(new CombinedIntPredicate(x -> x > 0).test(-1));
    }

    @Test
    public void verifyFailsForACertificateNotListed() {
        Context context = RuntimeEnvironment.getApplication();
        // The package is given a single signature, hex 0a0b. A list that holds it is valid, and a
        // list without it is not.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("0a0b")};
        assertTrue(new Verify(context).checkSignatures(new String[] {"0c0d", "0a0b"}).isValid());
        assertFalse(new Verify(context).checkSignatures(new String[] {"0c0d"}).isValid());
    }
}
