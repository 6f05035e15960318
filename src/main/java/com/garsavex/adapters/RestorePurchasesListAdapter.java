/*
 * Lists restored purchases and informational text cards in a RecyclerView. getItemViewType derives
 * one of three view types from the model's class; onCreateViewHolder and onBindViewHolder switch
 * on that type. Guide and package purchases share one card layout and holder, which is filled with
 * the purchase name, an optional purchase date and, when the purchase is linked to a user other
 * than mCurrentUserId, a message containing that user's email. The user id is read at bind time,
 * so cards bound before setCurrentUserId is called compare against 0.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;

import java.util.Date;

public class RestorePurchasesListAdapter
    extends BaseRecyclerViewAdapter<RestoredPurchaseCardModel, RecyclerView.ViewHolder> {

  private static final int VIEW_TYPE_GUIDE_RESTORED_PURCHASE = 0;
  private static final int VIEW_TYPE_PACKAGE_RESTORED_PURCHASE = 1;
  private static final int VIEW_TYPE_TEXT_CARD = 2;

  /**
   * Field initializers run after super(activity) returns, so the base class's context lookups are
   * available here.
   */
  private final java.text.DateFormat mDateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
  /**
   * Used as a String.format pattern with the linked user's email as its argument.
   */
  private final String mOtherUserPurchasePrefix = getString(R.string.sync_purchase_linked_to_others_message);

  private long mCurrentUserId;

  public RestorePurchasesListAdapter(Activity activity) {
    super(activity);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;

    // Both purchase types inflate the same card layout; only the binding method differs.
    switch (viewType) {
    case VIEW_TYPE_GUIDE_RESTORED_PURCHASE:
    case VIEW_TYPE_PACKAGE_RESTORED_PURCHASE:
      holder = new RestoredPurchaseCardViewHolder(getLayoutInflater().inflate(R.layout.restored_purchase_card, parent, false));
      break;

    case VIEW_TYPE_TEXT_CARD:
      holder = new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card, parent, false));
      break;

    default:
      // Any type that getItemViewType cannot produce is rejected.
      throw new IllegalArgumentException("Unhandled view type: " + viewType);
    }

    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The type is derived from the model again, so each cast below matches the holder created for
    // it.
    int viewType = getItemViewType(position);

    switch (viewType) {
      case VIEW_TYPE_GUIDE_RESTORED_PURCHASE:
        onBindGuideRestorePurchaseHolder((RestoredPurchaseCardViewHolder) holder, (GuideRestoredPurchaseCardModel) getItem(position));
        break;

      case VIEW_TYPE_PACKAGE_RESTORED_PURCHASE:
        onBindPackageRestorePurchaseHolder((RestoredPurchaseCardViewHolder) holder, (PackageRestoredPurchaseCardModel)getItem(position));
        break;

      case VIEW_TYPE_TEXT_CARD:
        onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel)getItem(position));
        break;

      default:
        throw new IllegalArgumentException("Unhandled view type: " + viewType);
    }
  }

  private void onBindGuideRestorePurchaseHolder(RestoredPurchaseCardViewHolder holder, GuideRestoredPurchaseCardModel guideRestoredPurchaseCardModel) {
    GuideRestoredPurchase purchase = guideRestoredPurchaseCardModel.getGuideRestoredPurchase();
    Date purchaseDate = purchase.getPurchaseDate();

    holder.mTitle.setText(purchase.getName());

    // Both branches set visibility because holders are recycled; a card without a date must not
    // keep another card's date visible.
    if (purchaseDate != null) {
      holder.mSubtitle.setText(mDateFormat.format(purchaseDate));
      holder.mSubtitle.setVisibility(View.VISIBLE);
    } else {
      holder.mSubtitle.setVisibility(View.GONE);
    }

    // The message shows only when the purchase's linked user id differs from the current one, and
    // is hidden otherwise so a recycled holder does not keep it.
    if (purchase.getLinkedUserId() != mCurrentUserId) {
      holder.mMessage.setText(String.format(mOtherUserPurchasePrefix, purchase.getLinkedUserEmail()));
      holder.mMessage.setVisibility(View.VISIBLE);
    } else {
      holder.mMessage.setVisibility(View.GONE);
    }
  }

  /**
   * Same steps as the guide binding, reading the purchase from the package model instead.
   */
  private void onBindPackageRestorePurchaseHolder(RestoredPurchaseCardViewHolder holder, PackageRestoredPurchaseCardModel packageRestoredPurchaseCardModel) {
    PackageRestoredPurchase purchase = packageRestoredPurchaseCardModel.getPackageRestoredPurchase();
    Date purchaseDate = purchase.getPurchaseDate();

    holder.mTitle.setText(purchase.getName());

    if (purchaseDate != null) {
      holder.mSubtitle.setText(mDateFormat.format(purchaseDate));
      holder.mSubtitle.setVisibility(View.VISIBLE);
    } else {
      holder.mSubtitle.setVisibility(View.GONE);
    }

    if (purchase.getLinkedUserId() != mCurrentUserId) {
      holder.mMessage.setText(String.format(mOtherUserPurchasePrefix, purchase.getLinkedUserEmail()));
      holder.mMessage.setVisibility(View.VISIBLE);
    } else {
      holder.mMessage.setVisibility(View.GONE);
    }
  }

  /**
   * Text cards show only their text in a separate layout.
   */
  private void onBindTextCardHolder(TextCardViewHolder holder, TextCardModel textCardModel) {
    holder.mText.setText(textCardModel.getText());
  }

  public void setCurrentUserId(long userId) {
    mCurrentUserId = userId;
  }

  @Override
  public int getItemViewType(int position) {
    RestoredPurchaseCardModel restoredPurchase = getItem(position);
    int type;

    // Model classes are tested in this order, and any other class throws, so every model in the
    // list must be one of these three.
    if (restoredPurchase instanceof TextCardModel) {
      type = VIEW_TYPE_TEXT_CARD;
    } else if (restoredPurchase instanceof GuideRestoredPurchaseCardModel) {
      type = VIEW_TYPE_GUIDE_RESTORED_PURCHASE;
    } else if (restoredPurchase instanceof PackageRestoredPurchaseCardModel) {
      type = VIEW_TYPE_PACKAGE_RESTORED_PURCHASE;
    } else {
      throw new IllegalArgumentException("Unhandled card model class: " + restoredPurchase.getClass().getSimpleName());
    }

    return type;
  }

  /**
   * Caches the three text views of a purchase card so binding does not repeat the view lookups.
   */
  protected static class RestoredPurchaseCardViewHolder extends RecyclerView.ViewHolder {
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mMessage;

    public RestoredPurchaseCardViewHolder(View itemView) {
      super(itemView);

      mTitle = (TextView) itemView.findViewById(R.id.RestorePurchaseItem_Title);
      mSubtitle = (TextView) itemView.findViewById(R.id.RestorePurchaseItem_Subtitle);
      mMessage = (TextView) itemView.findViewById(R.id.RestorePurchaseItem_Message);
    }
  }
}
