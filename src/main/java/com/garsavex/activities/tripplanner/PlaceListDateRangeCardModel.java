/*
 * Value model for a grid card that shows a start and an end date. Either date may be null, and
 * equals and hashCode compare both dates in a null-safe way.
 */
package com.garsavex.activities.tripplanner;

import java.util.Date;

@SuppressWarnings("ConstantConditions")
class PlaceListDateRangeCardModel implements PlaceListItemGridCardModel
{
    private Date startDate;
    private Date endDate;

    public PlaceListDateRangeCardModel(Date startDate, Date endDate)
    {
        // Both dates are stored by reference, not copied.
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PlaceListDateRangeCardModel that = (PlaceListDateRangeCardModel) o;

        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
        {
            return false;
        }
        return endDate != null ? endDate.equals(that.endDate) : that.endDate == null;
    }

    @Override
    public int hashCode()
    {
        // A null date contributes 0, and the start hash is multiplied by 31 before the end hash is
        // added, so swapping the dates usually changes the hash. The setters change the dates, so
        // a card changed after being put into a hash-based collection gets a new hash.
        int result = startDate != null ? startDate.hashCode() : 0;
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        return result;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public void setDates(Date startDate, Date endDate)
    {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
