/*
 * Pulls a single double out of an object, such as a threshold's converted length for sorting.
 */
package com.garsavex.helpers;

public interface DoublePropertyExtractor< T >
{
	double extract( T object );
}
