/*
 * Wraps one GuideDataModel as a grid card. Filter strings come from the wrapped model, and
 * equality and hash code depend only on that model, with null allowed, so two cards for equal
 * guides compare equal.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

public class GuideCardModel implements GuideGridCardModel, FilterHelper.Filterable
{
    private final GuideDataModel mGuideDataModel;

    public GuideCardModel(GuideDataModel guideDataModel)
    {
        mGuideDataModel = guideDataModel;
    }

    @Override
    public GuideDataModel getGuideDataModel()
    {
        return mGuideDataModel;
    }

    @Override
    public String getFilterString()
    {
        return mGuideDataModel.getFilterString();
    }

    @Override
    public String getSecondaryFilterString()
    {
        return mGuideDataModel.getSecondaryFilterString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing classes means an instance of a subclass never equals a GuideCardModel.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        GuideCardModel that = (GuideCardModel) o;

        if (mGuideDataModel != null ? !mGuideDataModel.equals(that.mGuideDataModel) : that.mGuideDataModel != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return mGuideDataModel != null ? mGuideDataModel.hashCode() : 0;
    }
}
