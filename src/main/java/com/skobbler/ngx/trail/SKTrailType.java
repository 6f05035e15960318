package com.skobbler.ngx.trail;

import java.util.Arrays;

/**
 * This class contains the visual description regarding how a trail should draw.<br>
 * The description of a trail includes the following: <br>
    * the dotted property - Defines if the trail should appear as a dashed/dotted line, or as a filled line
    * the color - Defines the color of the line using a 4 float array as [R, G, B, A], where each value should be in [0.0 - 1.0]
    * the size
    * the pedestrian trail enabling (send trail point information to navigation engine as pedestrian)
    * smooth level to apply on the trail
 */
public class SKTrailType {

    /**
     * Define if the trail should appear as a dashed/dotted line, or as a filled line
     */
    private boolean dotted;

    /**
     * The color of the line using a 4 float array as [R, G, B, A], where each value should be in [0.0 - 1.0]
     */
    private float[] color = {1.0f, 0.0f, 0.0f, 1.0f};

    /**
     * The size of the trail
     */
    private int size = 5;

    /**
     * Enable trail points to be sent to the navigation engine as pedestrians
     */
    private boolean pedestrianTrailEnabled = false;


    /**
     * The smoothing level to apply to the trail. If pedestrian trail is enabled, then all trail points will be match to the road network
     */
    private int smoothLevel = 0;

    /**
     * Defines how a trail should be displayed
     */
    public SKTrailType() {
    }

    /**
     * Defines how a trail should be displayed
     *
     * @param isDotted     if the trail should be displayed as a dotted line
     * @param color        the color of the trail(if <code>null</code> the default color of the trail will be used)
     * @param trailWidthPx the width of the trail in pixels
     */
    public SKTrailType(boolean isDotted, float[] color, int trailWidthPx) {
        // The width is stored as given, with no range check.
        dotted = isDotted;
        this.size = trailWidthPx;
        // If color is null, the default stays: opaque red {1, 0, 0, 1}.
        if (color != null) {
            // The array is copied, so later changes to the caller's array do not change this
            // trail. Its length is not checked, so an array of any length is kept.
            this.color = Arrays.copyOf(color, color.length);
        }
    }

    /**
     * Method to get if the trail should be displayed as dotted
     *
     * @return true if the trail should be displayed as a dotted line, false if displayed as a filled line
     */
    public boolean isDotted() {
        return dotted;
    }

    /**
     * Set the trail as a dotted line
     *
     * @param dotted set if the trail will be dotted
     */
    public void setDotted(boolean dotted) {
        this.dotted = dotted;
    }

    /**
     * Get the color of the trail as a 4 float array as [R, G, B, A], where each value should be in [0.0 - 1.0]
     *
     * @return the color of the trail
     */
    public float[] getColor() {
        return color;
    }

    /**
     * Set the color of the trail using 4 float array as [R, G, B, A], where each value should be in [0.0 - 1.0]
     *
     * @param color <code>float</code> array describing color
     */
    public void setColor(float[] color) {
        // A null color is ignored and the previous color stays.
        if (color != null) {
            this.color = Arrays.copyOf(color, color.length);
        }
    }

    /**
     * Get the trail width
     *
     * @return the trail width
     */
    public int getSize() {
        return size;
    }

    /**
     * Method to set the trail width in pixels
     *
     * @param size the trail width in pixels
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Sets the trail as pedestrian trail, meaning that all trail points will be sent to the navigation engine as pedestrian. If this property is not used,
     * it is automatically disabled. In this case, car navigation engine is calculating the route. If this property is used, then trail points information
     * for pedestrian navigation engine (walk, run, etc.) will be send, and also was not send any longer trail points to car navigation engine
     *
     * @param value       true to enable the pedestrian trail, false to disable it
     * @param smoothLevel the smooth level to apply on the trail. The maximum number for smoothing points is 10. A number between [0 - 10] has to be specified.
     *                    All trail points will match to road network and check for longitude, latitude and altitude
     */
    public void setPedestrianTrailEnabled(boolean value, int smoothLevel) {
        // The flag is stored whatever its value, and the smooth level below is stored even when
        // the pedestrian trail is disabled.
        pedestrianTrailEnabled = value;
        // The level is clamped to [0, 10] before it is stored. For example, 15 becomes 10 and -3
        // becomes 0.
        if (smoothLevel > 10) {
            smoothLevel = 10;
        } else if (smoothLevel < 0) {
            smoothLevel = 0;
        }
        this.smoothLevel = smoothLevel;
    }

    /**
     * Gets the smooth level to apply on the trail
     *
     * @return the smooth level
     */
    public int getSmoothLevel() {
        return smoothLevel;
    }

    /**
     * Verifies if the trail points are sent to the navigation engine as pedestrian
     *
     * @return true if the pedestrian trail is enabled, false if not
     */
    public boolean isPedestrianTrailEnabled() {
        return pedestrianTrailEnabled;
    }


    /**
     * Printable object
     *
     * @return SKTrailType
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SKTrailType{");
        sb.append("dotted=").append(dotted);
        // Arrays.toString prints the values, e.g. "[1.0, 0.0, 0.0, 1.0]", rather than the array
        // reference.
        sb.append(", color=").append(Arrays.toString(color));
        sb.append(", size=").append(size);
        sb.append(", pedestrianTrail=").append(pedestrianTrailEnabled);
        sb.append(", smoothLevel=").append(smoothLevel);
        sb.append('}');
        return sb.toString();
    }
}
