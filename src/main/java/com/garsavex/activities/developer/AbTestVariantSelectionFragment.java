/*
 * Lists every A/B test key with its current variant and lets the user override the variant from a
 * spinner dialog. onCreate builds the adapter and takes one ordered snapshot of all keys and their
 * allowed variants. onCreateView wires the list and fills it. A tap on a card comes back through
 * onItemPrimaryAction with a position, which indexes that same snapshot. Confirming a different
 * choice writes an override to AbTestingConfig and rebuilds the card models, so each card's
 * subtitle reflects the override.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.google.AbTestingConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbTestVariantSelectionFragment extends AbstractFragment
		implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

	private TextView                                               mEmptyMessage;
	private Spinner                                                mSelectionSpinner;
	private AbTestVariantListCardModelAdapter                      mAdapter;
	/**
	 * Ordered snapshot of key to allowed variants. List positions here match adapter positions,
	 * because refreshViews adds exactly one model per entry in this order.
	 */
	private List<Map.Entry<String, List<String>>>                  mAllKeysAndValues;

	@Override
	protected int getContentViewResourceId ()
	{
		return R.layout.fragment_ab_test_variant_selection;
	}

	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		mAdapter = new AbTestVariantListCardModelAdapter( getActivity() );

		mAdapter.setOnItemPrimaryActionListener( this );
		mAdapter.setHasStableIds( true );

		// Copying the entry set into a list fixes an order that positions can index. The snapshot
		// is taken once, so keys that appear in the config later are not shown until the fragment
		// is created again.
		mAllKeysAndValues = new ArrayList<Map.Entry<String, List<String>>>(
			AbTestingConfig.get().getAllKeysAndValues().entrySet() );
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		mContentView = super.onCreateView( inflater, container, savedInstanceState );

		// The spinner comes from a separate dialog layout and is not attached to the content view.
		// Its parent is handed to the prompt dialog on each tap, and the same spinner is reused
		// for every key.
		View content = inflater.inflate( R.layout.dialog_single_spinner, container, false );
		mSelectionSpinner = (Spinner)content.findViewById( R.id.Dialog_Spinner1 );

		mEmptyMessage = (TextView)findViewById( R.id.empty_message );

		RecyclerView recyclerView = (RecyclerView)findViewById( R.id.recycler_view );

		recyclerView.setHasFixedSize( true );
		recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
		recyclerView.setItemAnimator( new DefaultItemAnimator() );
		recyclerView.setAdapter( mAdapter );

		// Runs only after mAdapter and mEmptyMessage are assigned, since refreshViews uses both.
		refreshViews();

		return mContentView;
	}

	@Override
	public void onDestroyView ()
	{
		// Only view references are dropped. mAdapter and the snapshot live from onCreate and
		// survive view recreation.
		mSelectionSpinner = null;
		mEmptyMessage = null;

		super.onDestroyView();
	}

	/**
	 * Rebuilds every card model from the snapshot, reading the variant live from the config so
	 * that overrides appear. The empty message shows only when the snapshot has no keys.
	 */
	private void refreshViews ()
	{
		AbTestingConfig config = AbTestingConfig.get();

		List<AbTestVariantListCardModel> items = new ArrayList<>();
		for( Map.Entry<String, List<String>> e : mAllKeysAndValues ) {
			// The variant may be null or empty; the adapter then shows "Not set".
			items.add( new AbTestVariantCardModel( e.getKey(), config.getVariant( e.getKey() ) ) );
		}

		mAdapter.setDataSource( items );
		mAdapter.notifyDataSetChanged();

		mEmptyMessage.setVisibility( mAllKeysAndValues.isEmpty() ? View.VISIBLE : View.GONE );
	}

	@Override
	public void onItemPrimaryAction ( int position )
	{
		final AbTestingConfig config = AbTestingConfig.get();
		final Map.Entry<String, List<String>> entry = mAllKeysAndValues.get( position );
		List<String> variants = entry.getValue();
		final String currentValue = config.getVariant( entry.getKey() );

		mSelectionSpinner.setAdapter( new ArrayAdapter<String>( getActivity(), R.layout.simple_spinner_item_light, variants ) );
		// If the current variant is not one of the choices, indexOf gives -1. Passing false
		// selects without animation.
		mSelectionSpinner.setSelection( variants.indexOf( currentValue ), false );

		// The dialog shows the root of the inflated dialog layout, which holds the spinner.
		// Positive is "Apply", negative is "Cancel", and only the positive button acts.
		getDialogManager()
			.showPromptUser( entry.getKey(), null, (ViewGroup)mSelectionSpinner.getParent(), "Apply", "Cancel", null )
			.setOnClickListener( new DialogInterface.OnClickListener() {
				@Override
				public void onClick ( DialogInterface dialogInterface, int button )
				{
					if( button == DialogInterface.BUTTON_POSITIVE ) {
						String selection = (String)mSelectionSpinner.getSelectedItem();

						// Compares against the value captured when the dialog opened. A null
						// current value never equals a selection, so in that case the choice is
						// always written.
						if( !selection.equals( currentValue ) ) {
							config.setOverride( entry.getKey(), selection );
							refreshViews();
						}
					}
				}
			} );
	}

	/**
	 * Marker type for the adapter's items; refreshViews only ever adds AbTestVariantCardModel
	 * instances.
	 */
	private interface AbTestVariantListCardModel
	{}

	private static final class AbTestVariantCardViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView title;
		private final TextView subtitle;
		private final View     primaryTapDetector;

		AbTestVariantCardViewHolder ( View itemView )
		{
			super( itemView );

			title = (TextView)itemView.findViewById( R.id.title );
			subtitle = (TextView)itemView.findViewById( R.id.subtitle );
			primaryTapDetector = itemView.findViewById( R.id.primary_tap_detector );
		}
	}

	private static final class AbTestVariantListCardModelAdapter
			extends BaseRecyclerViewAdapter<AbTestVariantListCardModel, RecyclerView.ViewHolder>
	{
		AbTestVariantListCardModelAdapter ( Activity activity )
		{
			super( activity );
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder ( ViewGroup parent, int viewType )
		{
			View view = getLayoutInflater()
				.inflate( R.layout.ab_test_variant_card, parent, false );

			AbTestVariantCardViewHolder holder = new AbTestVariantCardViewHolder( view );

			// Taps on the detector view are routed as primary actions to the listener set in
			// onCreate, which is the fragment.
			listenForItemPrimaryActionClick( holder.primaryTapDetector, holder );

			return holder;
		}

		@Override
		public void onBindViewHolder ( RecyclerView.ViewHolder holder, int position )
		{
			// The cast holds because refreshViews only adds AbTestVariantCardModel items.
			AbTestVariantCardModel model = (AbTestVariantCardModel) getItem( position );
			AbTestVariantCardViewHolder viewHolder = (AbTestVariantCardViewHolder)holder;

			viewHolder.title.setText( model.key );
			viewHolder.subtitle.setText(
					(model.value != null && !model.value.isEmpty()) ? model.value : "Not set" );

		}
	}

	private static final class AbTestVariantCardModel implements AbTestVariantListCardModel
	{
		private final String key;
		private final String value;

		private AbTestVariantCardModel ( String key, String value )
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals ( Object o )
		{
			if( this == o ) {
				return true;
			}
			if( o == null || getClass() != o.getClass() ) {
				return false;
			}

			AbTestVariantCardModel that = (AbTestVariantCardModel)o;

			// Equality and hash use the key only, so two models with the same key but different
			// variants compare equal.
			return key.equals( that.key );

		}

		@Override
		public int hashCode ()
		{
			return key.hashCode();
		}
	}
}
