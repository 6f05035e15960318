/*
 * Converts lengths between seven units declared from smallest (centimetres) to largest (miles).
 * Each constant overrides every to* method and convert, and target.convert(value, source) simply
 * calls source.toTarget(value). Conversions to a unit declared earlier multiply through
 * convertClamped, which rounds to 4 decimal places and clamps huge inputs. Conversions to a unit
 * declared later divide by a per-constant factor with no rounding.
 */
package com.garsavex.helpers;

public enum DistanceUnit
{
	/**
	 * As the smallest unit, every conversion here divides, so no result is rounded or clamped.
	 */
	CENTIMETERS
		{
			@Override
			public double toCentimeters( double value )
			{
				return value;
			}

			@Override
			public double toInches( double value )
			{
				return value / CENTIMETERS_PER_INCH;
			}

			@Override
			public double toFeet( double value )
			{
				return value / CENTIMETERS_PER_FOOT;
			}

			@Override
			public double toMeters( double value )
			{
				return value / CENTIMETERS_PER_METER;
			}

			@Override
			public double toYards( double value )
			{
				return value / CENTIMETERS_PER_YARD;
			}

			@Override
			public double toKilometers( double value )
			{
				return value / CENTIMETERS_PER_KILOMETER;
			}

			@Override
			public double toMiles( double value )
			{
				return value / CENTIMETERS_PER_MILE;
			}

			// Example: CENTIMETERS.convert(2, INCHES) calls INCHES.toCentimeters(2), giving 5.08.
			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toCentimeters( value );
			}
		},

	/**
	 * Only the conversion to centimetres is to a smaller unit; feet, yards, metres, kilometres and
	 * miles are all larger, so those divide.
	 */
	INCHES
		{
			private static final double INCHES_PER_FOOT = 12;
			private static final double INCHES_PER_YARD = 36;
			// These factors and their copies in the larger constants follow the shared centimetre
			// table: 100 / 2.54 gives 39.37007874015748 inches per metre, and 160934 / 2.54 gives
			// the inches per mile.
			private static final double INCHES_PER_METER = 39.37007874015748;
			private static final double INCHES_PER_KILOMETER = 39370.07874015748;
			private static final double INCHES_PER_MILE = 63359.84251968504;

			@Override
			public double toCentimeters( double value )
			{
				// Example: 10 in becomes round(25.4 / 0.0001) × 0.0001 = 25.4 cm.
				return convertClamped( value, CENTIMETERS_PER_INCH, 7.077532027016991E307 );
			}

			@Override
			public double toInches( double value )
			{
				return value;
			}

			@Override
			public double toFeet( double value )
			{
				return value / INCHES_PER_FOOT;
			}

			@Override
			public double toYards( double value )
			{
				return value / INCHES_PER_YARD;
			}

			@Override
			public double toMeters( double value )
			{
				return value / INCHES_PER_METER;
			}

			@Override
			public double toKilometers( double value )
			{
				return value / INCHES_PER_KILOMETER;
			}

			@Override
			public double toMiles( double value )
			{
				return value / INCHES_PER_MILE;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toInches( value );
			}
		},

	FEET
		{
			private static final double INCHES_PER_FOOT = 12;
			private static final double FEET_PER_YARD = 3;
			private static final double FEET_PER_METER = 3.2808398950131235;
			private static final double FEET_PER_KILOMETER = 3280.839895013123;
			private static final double FEET_PER_MILE = 5279.98687664042;

			@Override
			public double toCentimeters( double value )
			{
				return convertClamped( value, CENTIMETERS_PER_FOOT, 5.897943355847492E306 );
			}

			@Override
			public double toInches( double value )
			{
				return convertClamped( value, INCHES_PER_FOOT, 1.4980776123852632E307 );
			}

			@Override
			public double toFeet( double value )
			{
				return value;
			}

			@Override
			public double toYards( double value )
			{
				// Plain division, e.g. 30 ft / 3 = 10 yd, with no rounding.
				return value / FEET_PER_YARD;
			}

			@Override
			public double toMeters( double value )
			{
				return value / FEET_PER_METER;
			}

			@Override
			public double toKilometers( double value )
			{
				return value / FEET_PER_KILOMETER;
			}

			@Override
			public double toMiles( double value )
			{
				return value / FEET_PER_MILE;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toFeet( value );
			}
		},

	YARDS
		{
			private static final double INCHES_PER_YARD = 36;
			private static final double FEET_PER_YARD = 3;
			private static final double YARDS_PER_METER = 1.0936132983377078;
			private static final double YARDS_PER_KILOMETER = 1093.6132983377079;
			private static final double YARDS_PER_MILE = 1759.9956255468067;

			@Override
			public double toCentimeters( double value )
			{
				return convertClamped( value, CENTIMETERS_PER_YARD, 1.965981118615831E306 );
			}

			@Override
			public double toInches( double value )
			{
				return convertClamped( value, INCHES_PER_YARD, 4.9935920412842106E306 );
			}

			@Override
			public double toFeet( double value )
			{
				return convertClamped( value, FEET_PER_YARD, 5.992310449541053E307 );
			}

			@Override
			public double toYards( double value )
			{
				return value;
			}

			@Override
			public double toMeters( double value )
			{
				return value / YARDS_PER_METER;
			}

			@Override
			public double toKilometers( double value )
			{
				return value / YARDS_PER_KILOMETER;
			}

			@Override
			public double toMiles( double value )
			{
				return value / YARDS_PER_MILE;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toYards( value );
			}
		},

	/**
	 * Metres come after yards in the declaration order because a yard is 0.9144 m, so
	 * METERS.toYards multiplies through convertClamped while YARDS.toMeters divides.
	 */
	METERS
		{
			private static final double INCHES_PER_METER = 39.37007874015748;
			private static final double FEET_PER_METER = 3.2808398950131235;
			private static final double YARDS_PER_METER = 1.0936132983377078;
			private static final double METERS_PER_KILOMETER = 1000;
			// Must stay equal to CENTIMETERS_PER_MILE / 100 and to KILOMETERS_PER_MILE × 1000;
			// changing the mile length means changing every *_PER_MILE constant together.
			private static final double METERS_PER_MILE = 1609.34;

			@Override
			public double toCentimeters( double value )
			{
				return convertClamped( value, CENTIMETERS_PER_METER, 1.7976931348623156E306 );
			}

			@Override
			public double toInches( double value )
			{
				return convertClamped( value, INCHES_PER_METER, 4.5661405625502816E306 );
			}

			@Override
			public double toFeet( double value )
			{
				return convertClamped( value, FEET_PER_METER, 5.479368675060338E307 );
			}

			@Override
			public double toYards( double value )
			{
				return convertClamped( value, YARDS_PER_METER, 1.6438106025181014E308 );
			}

			@Override
			public double toMeters( double value )
			{
				return value;
			}

			@Override
			public double toKilometers( double value )
			{
				return value / METERS_PER_KILOMETER;
			}

			@Override
			public double toMiles( double value )
			{
				return value / METERS_PER_MILE;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				// Example: METERS.convert(2, KILOMETERS) calls KILOMETERS.toMeters(2) = 2000,
				// while KILOMETERS.convert(2000, METERS) calls METERS.toKilometers(2000) = 2 by
				// plain division.
				return sourceUnit.toMeters( value );
			}
		},

	KILOMETERS
		{
			private static final double INCHES_PER_KILOMETER = 39370.07874015748;
			private static final double FEET_PER_KILOMETER = 3280.839895013123;
			private static final double YARDS_PER_KILOMETER = 1093.6132983377079;
			private static final double METERS_PER_KILOMETER = 1000;
			private static final double KILOMETERS_PER_MILE = 1.60934;

			@Override
			public double toCentimeters( double value )
			{
				return convertClamped( value, CENTIMETERS_PER_KILOMETER, 1.7976931348623158E303 );
			}

			@Override
			public double toInches( double value )
			{
				return convertClamped( value, INCHES_PER_KILOMETER, 4.566140562550282E303 );
			}

			@Override
			public double toFeet( double value )
			{
				return convertClamped( value, FEET_PER_KILOMETER, 5.479368675060339E304 );
			}

			@Override
			public double toYards( double value )
			{
				return convertClamped( value, YARDS_PER_KILOMETER, 1.6438106025181013E305 );
			}

			@Override
			public double toMeters( double value )
			{
				return convertClamped( value, METERS_PER_KILOMETER, 1.7976931348623156E305 );
			}

			@Override
			public double toKilometers( double value )
			{
				return value;
			}

			@Override
			public double toMiles( double value )
			{
				return value / KILOMETERS_PER_MILE;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toKilometers( value );
			}
		},

	/**
	 * As the largest unit, every MILES conversion multiplies through convertClamped, so all its
	 * results are rounded to 4 places.
	 */
	MILES
		{
			private static final double INCHES_PER_MILE = 63359.84251968504;
			private static final double FEET_PER_MILE = 5279.98687664042;
			private static final double YARDS_PER_MILE = 1759.9956255468067;
			private static final double METERS_PER_MILE = 1609.34;
			private static final double KILOMETERS_PER_MILE = 1.60934;

			@Override
			public double toCentimeters( double value )
			{
				return convertClamped( value, CENTIMETERS_PER_MILE, 1.1170375028659673E303 );
			}

			@Override
			public double toInches( double value )
			{
				return convertClamped( value, INCHES_PER_MILE, 2.837275257279557E303 );
			}

			@Override
			public double toFeet( double value )
			{
				return convertClamped( value, FEET_PER_MILE, 3.4047303087354683E304 );
			}

			@Override
			public double toYards( double value )
			{
				return convertClamped( value, YARDS_PER_MILE, 1.0214190926206405E305 );
			}

			@Override
			public double toMeters( double value )
			{
				return convertClamped( value, METERS_PER_MILE, 1.1170375028659673E305 );
			}

			@Override
			public double toKilometers( double value )
			{
				// The 4-place rounding shows here: 1 mi gives 1.60934 / 0.0001 = 16093.4, rounded
				// to 16093, so 1.6093 km, whereas KILOMETERS.toMiles divides and keeps full
				// precision.
				return convertClamped( value, KILOMETERS_PER_MILE, 1.1170375028659671E308 );
			}

			@Override
			public double toMiles( double value )
			{
				return value;
			}

			@Override
			public double convert( double value, DistanceUnit sourceUnit )
			{
				return sourceUnit.toMiles( value );
			}
		};

	/**
	 * Each unit's length in centimetres: CENTIMETERS divides by these, and the other constants'
	 * toCentimeters multiply by them.
	 */
	private static final double CENTIMETERS_PER_CENTIMETER = 1;
	private static final double CENTIMETERS_PER_INCH = 2.54;
	private static final double CENTIMETERS_PER_FOOT = 30.48;
	private static final double CENTIMETERS_PER_YARD = 91.44;
	private static final double CENTIMETERS_PER_METER = 100;
	private static final double CENTIMETERS_PER_KILOMETER = 100000;
	private static final double CENTIMETERS_PER_MILE = 160934;

	static final double MAX = Double.MAX_VALUE;

	// multiplies and rounds to 4 decimal places, clamping values whose product would overflow
	static double convertClamped( double value, double factor, double maximum )
	{
		// Each caller passes a maximum that, times its factor, comes to about Double.MAX_VALUE
		// (METERS.toCentimeters: 1.7976931348623156E306 × 100), so larger inputs return
		// ±Double.MAX_VALUE instead of an infinite product.
		if( value > maximum )
		{
			return Double.MAX_VALUE;
		}
		else if( value < -maximum )
		{
			return -Double.MAX_VALUE;
		}
		// Dividing by 0.0001, rounding to a long and multiplying back keeps 4 decimal places: 3 ft
		// × 30.48 = 91.44 → 914400 → 91.44 cm.
		return Math.round( value * factor / 0.0001 ) * 0.0001;
	}

	//
	// Handy methods
	//

	public double convert( double value, DistanceUnit sourceUnit )
	{
		// Every constant overrides all eight of these methods, so a body like this runs only if a
		// new constant omits one, and the error then appears at call time, not at compile time.
		throw new AbstractMethodError();
	}

	public double toCentimeters( double value )
	{
		throw new AbstractMethodError();
	}

	public double toInches( double value )
	{
		throw new AbstractMethodError();
	}

	public double toFeet( double value )
	{
		throw new AbstractMethodError();
	}

	public double toYards( double value )
	{
		throw new AbstractMethodError();
	}

	public double toMeters( double value )
	{
		throw new AbstractMethodError();
	}

	public double toKilometers( double value )
	{
		throw new AbstractMethodError();
	}

	public double toMiles( double value )
	{
		throw new AbstractMethodError();
	}
}
