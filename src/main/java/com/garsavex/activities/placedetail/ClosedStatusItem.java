package com.garsavex.activities.placedetail;

/**
 * Represents an form entry that provides information about the current opening status.
 */
public final class ClosedStatusItem extends PoiFeedbackItem {


    /**
     * This value is mirrored as "1"/"0" through setValue, so set it only through setClosed.
     */
    private boolean closed;
    private String reason;

    ClosedStatusItem() {
        // Starts with the value "0", which matches closed being false.
        super(PoiFeedbackItemType.CLOSED_STATUS, "", 0, "0", 0);
    }

    /**
     * @return <code>true</code> if this POI is closed
     */

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isClosed() {
        return closed;
    }

    /**
     * Sets the current closed status.
     * @param closed The current closed status state
     */
    public void setClosed(final boolean closed) {
        this.closed = closed;
        // Keeps the base value in step with the flag.
        setValue(closed ? "1" : "0");
    }

    /**
     * @return The reason for this POI being currently closed. Might be <code>null</code>
     */
    public String getReason() {
        return reason;
    }

    /**
     * Sets the reason for this POI being currently closed.
     * @param reason The reason to set
     */
    public void setReason(final String reason) {
        this.reason = reason;
    }
}
