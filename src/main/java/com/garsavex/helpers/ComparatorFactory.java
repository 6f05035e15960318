/*
 * Builds Comparator instances that order objects by one property pulled out through an extractor,
 * in ascending or descending order. The string and date variants share NullSafeObjectComparator,
 * which deals with null objects and null property values before handing the rest to a
 * type-specific compareNonNull. The numeric and boolean variants compare primitive values
 * directly. Each returned comparator keeps its extractor and direction as captured state, so it
 * can be reused across sorts.
 */
package com.garsavex.helpers;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ComparatorFactory
{
    private ComparatorFactory()
    {
        // Throwing here also stops instantiation through reflection, not just from outside the
        // class.
        throw new IllegalAccessError("Factory class, instantiation not allowed!");
    }

    public static <T> Comparator<T> newLocaleSensitiveStringComparator(ObjectPropertyExtractor<T, String> objectPropertyExtractor, Locale locale, boolean ascending)
    {
        // A new Collator is created for each comparator and captured by it. SECONDARY strength
        // makes accent differences count but ignores case, so "a" equals "A" while "a" and "á"
        // still differ.
        final Collator collator = Collator.getInstance(locale);
        collator.setStrength(Collator.SECONDARY);

        return new NullSafeObjectComparator<T, String>(objectPropertyExtractor, ascending) {
            @Override
            public int compareNonNull(String lhs, String rhs)
            {
                return collator.compare(lhs, rhs);
            }
        };
    }

    public static <T> Comparator<T> newIntegerComparator(final IntegerPropertyExtractor<T> extractor, final boolean ascending)
    {
        return new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs)
            {
                int lhsVal = extractor.extract(lhs);
                int rhsVal = extractor.extract(rhs);

                // Compared, not subtracted: a difference overflows for the extremes that callers
                // use for missing values.
                int compare = lhsVal < rhsVal ? -1 : (lhsVal == rhsVal ? 0 : 1);
                // Negating is exact here because compare is only -1, 0 or 1.
                return ascending ? compare : -compare;
            }
        };
    }

    public static <T> Comparator<T> newFloatComparator(final FloatPropertyExtractor<T> extractor, final boolean ascending)
    {
        return new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs)
            {
                // Float.compare gives a total order that a plain < check would not: NaN ranks
                // above every other value and -0.0 below 0.0.
                int compare = Float.compare(extractor.extract(lhs), extractor.extract(rhs));

                return (ascending ? 1 : -1) * compare;
            }
        };
    }

    public static <T> Comparator<T> newDoubleComparator(final DoublePropertyExtractor<T> extractor, final boolean ascending)
    {
        return new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs)
            {
                int compare = Double.compare(extractor.extract(lhs), extractor.extract(rhs));

                return (ascending ? 1 : -1) * compare;
            }
        };
    }

    public static <T> Comparator<T> newBooleanComparator(final BooleanPropertyExtractor<T> extractor, final boolean ascending)
    {
        return new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs)
            {
                boolean lhsValue = extractor.extract(lhs);
                boolean rhsValue = extractor.extract(rhs);

                int result;

                // Equal values give 0. Otherwise true ranks before false, so an ascending sort
                // puts true first and a descending one puts false first.
                if ((lhsValue && rhsValue) || (!lhsValue && !rhsValue))
                {
                    result = 0;
                }
                else if (lhsValue)
                {
                    result = -1;
                }
                else
                {
                    result = 1;
                }

                return result * (ascending ? 1 : -1);
            }
        };
    }

    public static <T> Comparator<T> newDateComparator(final ObjectPropertyExtractor<T, Date> objectPropertyExtractor, boolean ascending)
    {
        return new NullSafeObjectComparator<T, Date>(objectPropertyExtractor, ascending){
            @Override
            public int compareNonNull(Date lhs, Date rhs)
            {
                return lhs.compareTo(rhs);
            }
        };
    }


    /**
     * Nulls always sort last, whichever direction is chosen, for both null objects and null
     * extracted values. The direction factor only touches the compareNonNull result. For example,
     * ["b", null, "a"] sorts ascending to a, b, null and descending to b, a, null.
     */
    private static abstract class NullSafeObjectComparator<S, T> implements Comparator<S>
    {
        private ObjectPropertyExtractor<S, T> mObjectPropertyExtractor;
        private boolean mAscending;

        public NullSafeObjectComparator(ObjectPropertyExtractor<S, T> objectPropertyExtractor, boolean ascending)
        {
            mObjectPropertyExtractor = objectPropertyExtractor;
            mAscending = ascending;
        }

        @Override
        public int compare(S lhs, S rhs)
        {
            int result = 0;

            if (lhs != null && rhs != null)
            {
                // The extractor is only called on non-null objects, so it need not check its
                // argument.
                T lhsValue = mObjectPropertyExtractor.extract(lhs);
                T rhsValue = mObjectPropertyExtractor.extract(rhs);

                if (lhsValue != null && rhsValue != null)
                {
                    result = compareNonNull(lhsValue, rhsValue) * (mAscending ? 1 : -1);
                }
                else
                {
                    // A warning is logged on every comparison that meets a null, which can mean
                    // many lines during a single sort.
                    TwLog.w(getClass(), "Trying to compare values where one or both are null! Left hand side: " + lhsValue + ". Right hand side: " + rhsValue);

                    if (lhsValue != null || rhsValue != null)
                    {
                        result = lhsValue == null ? 1 : -1;
                    }
                    else
                    {
                        // both nulls
                        result = 0;
                    }
                }
            }
            else
            {
                TwLog.w(getClass(), "Trying to compare objects where one or both are null! Left hand side: " + lhs + ". Right hand side: " + rhs);

                if (lhs != null || rhs != null)
                {
                    result = lhs == null ? 1 : -1;
                }
                else
                {
                    // both nulls
                    result = 0;
                }
            }

            return result;
        }

        /**
         * Receives two non-null values and returns their natural order; the caller applies the
         * direction.
         */
        public abstract int compareNonNull(T lhs, T rhs);
    }
}
