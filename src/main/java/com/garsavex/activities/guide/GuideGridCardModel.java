/*
 * Common type of every grid card, each of which is asked for a GuideDataModel.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

public interface GuideGridCardModel
{
    GuideDataModel getGuideDataModel();
}
