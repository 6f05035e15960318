package com.garsavex.activities.guide;

/**
 * Type of card model representing restored purchases.
 */
public interface RestoredPurchaseCardModel {
}
