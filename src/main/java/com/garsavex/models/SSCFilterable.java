/*
 * A filter value with an integer id, plus name and value texts read through a Context.
 */
package com.garsavex.models;

import android.content.Context;

import java.io.Serializable;

public interface SSCFilterable extends Serializable {

    public static final int DEFAULT_FACT_ALL__ID = 0;

    int getId();

    public String getName(Context context);

    public String getValue(Context context);
}
