package com.garsavex.map;

/**
 * Use this class to smoothen the rotating behaviour of the line-of-sight-compass.
 * 
 */
public final class CompassSmoother {

	/**
	 * The weight (in percent) for the old value when adapting to a new value.
	 */
	private static final double WEIGHT_OLD_VALUE = 95d;

	/**
	 * The weight (in percent) for the new value when adapting to a new value.
	 */
	private static final double WEIGHT_NEW_VALUE = 100d - WEIGHT_OLD_VALUE;

	/**
	 * The current, smoothed value after averaging. Will be initialized automatically.
	 */
	private double currValue = Double.MAX_VALUE;

	/**
	 * The {@code #MOTION_THRESHOLD} is a distance value specifying after which value the newly added
	 * {@code newValue} influences the current, smoothed value stronger. Basically the {@code newValue}
	 * will be multiplied with the {@code MOTION_THRESHOLD}.
	 */
	private static final double MOTION_THRESHOLD = 8d;

	/**
	 * The raster specifies the values in degree after which the current value will be adapted to a new
	 * value.
	 */
	private static final double RASTER = 1;

	/**
	 * Averages the new value with the current, to smoothen fast value changes. This is especially handy
	 * when using sensors which tend to jitter strongly.
	 * 
	 * @param newValue
	 *          The new value obtained from e.g. a sensor.
	 * @return The averaged/smoothed value.
	 */
	public double average(double newValue) {
		// Double.MAX_VALUE marks "no value yet", so the first reading is returned unchanged. A
		// real reading equal to Double.MAX_VALUE would reset the smoother again.
		if (currValue == Double.MAX_VALUE) {
			// Initialize the current value if not already done:
			currValue = newValue;
			return newValue;
		}

		double diff = Math.abs(currValue - newValue);
		// Headings that lie more than 180 apart are closer the other way round. For example, 170
		// and -170 are 340 apart directly but only 20 across the wrap, so the shorter distance is
		// used.
		if (diff > 180) {
			diff = 360 - diff;
			// The new value is shifted by a full turn before averaging, so both values sit next to
			// each other rather than at opposite ends of the range. The result is then wrapped back.
			double curr = currValue;
			double target = newValue + (newValue < currValue ? 360 : -360);
			curr = adapt(diff, curr, target);
			currValue = curr > 180 ? curr - 360 : (curr < -180 ? curr + 360 : curr);
		} else {
			currValue = adapt(diff, currValue, newValue);
		}
		return currValue;
	}

	/**
	 * Adapts the current value to the new value by taking the new value incrementally into account. That
	 * means: If the new value is exceeding a certain threshold in contrast to the current value, the new
	 * value will influence the current value stronger (see {@link #MOTION_THRESHOLD}). If the difference
	 * is smaller than the {@link #RASTER}, it will be ignored.
	 * 
	 * @param diff
	 *          The difference between both values.
	 * @param currValue
	 *          The current value that will be adapted.
	 * @param newValue
	 *          The new value to adapt to.
	 * @return The new current value, that now incorporates the new value.
	 */
	private double adapt(double diff, double currValue, double newValue) {
		if (diff > MOTION_THRESHOLD) {
			// The new value gets the weight 5 * 8 = 40 against 95 for the old value, so each step
			// moves about 30% of the way. Below the threshold it moves only 5%.
			currValue = (WEIGHT_OLD_VALUE * currValue + WEIGHT_NEW_VALUE * newValue * MOTION_THRESHOLD)
					/ (WEIGHT_OLD_VALUE + WEIGHT_NEW_VALUE * MOTION_THRESHOLD);
		} else if (diff > RASTER) {
			// Differences of RASTER or less leave the value untouched, which keeps small jitter
			// from moving the compass.
			currValue = (WEIGHT_OLD_VALUE * currValue + WEIGHT_NEW_VALUE * newValue)
					/ (WEIGHT_OLD_VALUE + WEIGHT_NEW_VALUE);
		}
		return currValue;
	}

	/**
	 * Translate a negative degree value to a standard, positive one.
	 * 
	 * @param value
	 *          The value to translate.
	 * @return The translated value.
	 */
	private double translateToPositive(double value) {
		// Reflects values across +90 or -90, so 170 becomes 10 and -170 becomes -10. Values
		// between -90 and 90 pass through unchanged.
		if (value > 90) {
			value = 90 - (value - 90);
		} else if (value < -90) {
			value = -90 - (value + 90);
		}
		return value;
	}

	/**
	 * Translate a negative, normalized degree value to the positive, corresponding standard degree
	 * value.
	 * 
	 * @param value
	 *          The value to translate.
	 * @return The translated value.
	 */
	private double translateToNegative(double value) {
		// Maps a mirrored value back. 10 becomes 170 and -10 becomes -170. Exactly 0 stays 0, not
		// 180.
		if (value > 0) {
			value = 90 + (90 - value);
		} else if (value < 0) {
			value = -90 + (-90 - value);
		}
		return value;
	}

}
