/*
 * Turns a non-negative distance given in any DistanceUnit into text such as "0.3 mi", choosing
 * unit and precision from a list of thresholds. A Builder collects the thresholds, always starting
 * with one at 0.0, and hands the list over once in build. The constructor sorts that list in place
 * by each threshold's value converted to the smallest unit present. format walks that order and
 * uses the first threshold the distance reaches, flooring the number to its decimal places and
 * appending the unit symbol.
 */
package com.garsavex.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DistanceFormatter
{
	/**
	 * Owned by this formatter alone: the Builder drops its reference in build, and the order the
	 * constructor leaves here decides which threshold format picks.
	 */
	private List< DistanceFormatterThreshold > mThresholds;

	private DistanceFormatter( List< DistanceFormatterThreshold > thresholds )
	{
		mThresholds = thresholds;

		// we must sort the thresholds by their values AFTER CONVERSION to the same unit
		Set< DistanceUnit > availableUnits = new HashSet<>();
		for( DistanceFormatterThreshold threshold : thresholds )
		{
			availableUnits.add( threshold.getDistanceUnit() );
		}

		// we are going to convert our values to the smallest unit
		ArrayList< DistanceUnit > availableUnitsBySizeAscending =
			new ArrayList<>( Arrays.asList( DistanceUnit.values() ) );
		// DistanceUnit.values() runs in declaration order from centimetres up to miles, and
		// retainAll keeps that order, so index 0 is the smallest unit any threshold uses. The
		// public Builder constructor always adds a threshold, so this list is never empty; for the
		// US set it starts with FEET.
		availableUnitsBySizeAscending.retainAll( availableUnits );

		// Raw values mix units, so they are compared in one unit: 10 yd becomes 30 ft and 0.25 mi
		// becomes about 1319.9967 ft, so the order follows real length rather than the bare
		// numbers 10 and 0.25.
		Collections.sort( mThresholds,
						  ComparatorFactory.newDoubleComparator(
							  new ThresholdConvertedValueExtractor(
								  availableUnitsBySizeAscending.get( 0 ) ), false ) );
	}

	public String format( double value, DistanceUnit unit )
	{
		// Zero passes this check, and so does NaN, which then fails every >= comparison below and
		// leaves the result null.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Value must be positive!" );
		}

		if( unit == null )
		{
			throw new IllegalArgumentException( "Unit must not be null!" );
		}

		String formatted = null;

		for( DistanceFormatterThreshold threshold : mThresholds )
		{
			// Each threshold is tested in its own unit: 500 m against 0.25 mi gives 500 / 1609.34
			// ≈ 0.3107, which reaches 0.25, and flooring to 1 place yields "0.3 mi". Values are
			// never negative, so ROUND_FLOOR just drops digits: 9.99 yd at 0 places prints "9 yd".
			if( threshold.getDistanceUnit().convert( value, unit ) >= threshold.getValue() )
			{
				BigDecimal bigDecimal =
					BigDecimal.valueOf( threshold.getDistanceUnit().convert( value, unit ) ).setScale(
						threshold.getDecimalPlaces(), BigDecimal.ROUND_FLOOR );
				formatted = bigDecimal.toString() + " " + getUnitSymbol( threshold.getDistanceUnit() );
				break;
			}
		}

		return formatted;
	}

	/**
	 * Covers all seven DistanceUnit constants; the default branch throws for any constant added
	 * later without a case here.
	 */
	private String getUnitSymbol( DistanceUnit unit )
	{
		String s;
		switch( unit )
		{
			case CENTIMETERS:
				s = "cm";
				break;
			case METERS:
				s = "m";
				break;
			case KILOMETERS:
				s = "km";
				break;
			case INCHES:
				s = "in";
				break;
			case FEET:
				s = "ft";
				break;
			case YARDS:
				s = "yd";
				break;
			case MILES:
				s = "mi";
				break;
			default:
				throw new IllegalArgumentException( "Unhandled unit: " + unit );
		}

		return s;
	}

	/**
	 * Only the country part is compared, ignoring case, so any locale with country US gets the
	 * imperial set and every other locale, including one with no country, gets the metric set.
	 */
	public static DistanceFormatter getDefaultForLocale( Locale locale )
	{
		DistanceFormatter.Builder builder;

		if( locale.getCountry().toLowerCase().equals( Locale.US.getCountry().toLowerCase() ) )
		{
			// anything below 10.0 yards is "X feet"
			// anything below 0.25 miles is "X yards"
			// anything below 20.0 miles is "X.X miles"
			// anything above 20.0 miles is "X miles"

			builder = new DistanceFormatter.Builder( DistanceUnit.FEET, 0 ).addThreshold( 10.0, DistanceUnit.YARDS, 0 )
				.addThreshold( 0.25, DistanceUnit.MILES, 1 ).addThreshold( 20.0, DistanceUnit.MILES, 0 );
		}
		else
		{
			// anything below 1.0 kilometers is "X meters"
			// anything below 20.0 kilometers is "X.X kilometers"
			// anything above 20.0 kilometers is "X kilometers"

			builder = new DistanceFormatter.Builder( DistanceUnit.METERS, 0 )
				.addThreshold( 1.0, DistanceUnit.KILOMETERS, 1 ).addThreshold( 20.0, DistanceUnit.KILOMETERS, 0 );
		}

		return builder.build();
	}

	private static class ThresholdConvertedValueExtractor implements DoublePropertyExtractor< DistanceFormatterThreshold >
	{
		private DistanceUnit mSmallestUnit;

		private ThresholdConvertedValueExtractor( DistanceUnit smallestUnit )
		{
			mSmallestUnit = smallestUnit;
		}

		@Override
		public double extract( final DistanceFormatterThreshold object )
		{
			return mSmallestUnit.convert( object.getValue(), object.getDistanceUnit() );
		}
	}

	private static class DistanceFormatterThreshold
	{
		private double mValue;
		private DistanceUnit mDistanceUnit;
		private int mDecimalPlaces;

		/**
		 * Threshold values start at 0 in their own unit and at most 4 decimal places are printed;
		 * the unit is checked for null here, so equals and hashCode use it without a check.
		 */
		private DistanceFormatterThreshold( double value, DistanceUnit distanceUnit, int decimalPlaces )
		{
			if( distanceUnit == null )
			{
				throw new IllegalArgumentException( "Must specify a DistanceUnit for the threshold!" );
			}

			if( value < 0 )
			{
				throw new IllegalArgumentException( "The minimum allowed threshold start value is 0!" );
			}

			if( decimalPlaces < 0 || decimalPlaces > 4 )
			{
				throw new IllegalArgumentException( "The supported number of decimal places is 0..4!" );
			}

			mDistanceUnit = distanceUnit;
			mValue = value;
			mDecimalPlaces = decimalPlaces;
		}

		public DistanceUnit getDistanceUnit()
		{
			return mDistanceUnit;
		}

		public double getValue()
		{
			return mValue;
		}

		public int getDecimalPlaces()
		{
			return mDecimalPlaces;
		}


		@Override
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}
			if( o == null || getClass() != o.getClass() )
			{
				return false;
			}

			DistanceFormatterThreshold threshold = (DistanceFormatterThreshold) o;

			if( Double.compare( threshold.mValue, mValue ) != 0 )
			{
				return false;
			}
			if( mDecimalPlaces != threshold.mDecimalPlaces )
			{
				return false;
			}
			return mDistanceUnit == threshold.mDistanceUnit;
		}

		@Override
		public int hashCode()
		{
			long temp;
			temp = Double.doubleToLongBits( mValue );
			int result = (int) ( temp ^ ( temp >>> 32 ) );
			result = 31 * result + mDistanceUnit.hashCode();
			result = 31 * result + mDecimalPlaces;
			return result;
		}


		@Override
		public String toString()
		{
			return "DistanceFormatterThreshold{" +
				"mValue=" + mValue +
				", mDistanceUnit=" + mDistanceUnit +
				", mDecimalPlaces=" + mDecimalPlaces +
				'}';
		}
	}

	public static class Builder
	{
		private List< DistanceFormatterThreshold > mThresholds;

		private Builder()
		{
			mThresholds = new ArrayList<>();
		}

		/**
		 * At least the first threshold must be defined, otherwise we could receive a distance value which is below
		 * all thresholds.
		 */
		public Builder( DistanceUnit startValueUnit, int decimalPlaces )
		{
			this();
			addThreshold( 0.0, startValueUnit, decimalPlaces );
		}

		/**
		 * Must not be called after build, which nulls the list; thresholds may be added in any
		 * order and unit, since the formatter sorts them.
		 */
		public Builder addThreshold( double value, DistanceUnit unit, int decimalPlaces )
		{
			mThresholds.add( new DistanceFormatterThreshold( value, unit, decimalPlaces ) );
			return this;
		}

		public DistanceFormatter build()
		{
			// A Builder builds once: a second call finds the list already handed to the formatter.
			if( mThresholds == null )
			{
				throw new IllegalStateException( "Already built, please use a new Builder!" );
			}

			DistanceFormatter distanceFormatter = new DistanceFormatter( mThresholds );

			// invalidate this builder
			mThresholds = null;

			return distanceFormatter;
		}
	}
}
