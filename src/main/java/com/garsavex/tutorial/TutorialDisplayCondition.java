/*
 * One extra limit on a tutorial: the key and value name what is counted, and the cap says how many
 * times it may be shown.
 */
package com.garsavex.tutorial;

public interface TutorialDisplayCondition {

    String getKey();

    String getValue();

    int getMaxDisplayCount();
}
