/*
 * Float counterpart of DoublePropertyExtractor: pulls a single float out of an object.
 */
package com.garsavex.helpers;

public interface FloatPropertyExtractor< T >
{
	float extract( T object );
}
