package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.garsavex.R;

/**
 * A fragment to hold a nested fragment or view inside a dialog.
 */
public class ContainerDialogFragment extends DialogFragment implements OnClickListener {

	private OnDismissListener mOnDismissListener;
	private Class<? extends AbstractFragment> mNestedFragmentType;
	private View mNestedView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the nested type, the view and the listener, which are plain
		// fields and are never written to the saved state bundle.
		setRetainInstance(true); // keeps the fields across configuration changes
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only one kind of content may be set; with both, the nested fragment would be added to
		// the same container as the view, so this fails fast instead.
		if(mNestedFragmentType != null && mNestedView != null) {
			throw new IllegalStateException("Both nested view and nested fragment type are set! Use either one or "
					+ "the other, but never both at the same time.");
		}
		
		// inflate dialog
		ViewGroup dialogContainer = (ViewGroup)inflater.inflate(R.layout.container_dialog_fragment, container);
		
		// add nested view
		if(mNestedView != null) {
			ViewGroup nestedViewContainer = (ViewGroup)dialogContainer.findViewById(R.id.ContainerDialogFragment_Nest);
			if(mNestedView.getParent() instanceof ViewGroup) {
				((ViewGroup)mNestedView.getParent()).removeView(mNestedView);
			}
			nestedViewContainer.addView(mNestedView);
		}
		// disable titles and outside touches
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		
		return dialogContainer;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// create nested fragment if one was specified
		if(mNestedFragmentType != null) {
			// get nested fragment
			final String NESTED_FRAGMENT_TAG = mNestedFragmentType.getSimpleName();
			// The child fragment manager re-attaches the nested fragment after a configuration
			// change, so it is looked up by tag before a new one is made; otherwise a second copy
			// would be added.
			final FragmentManager childFm = getChildFragmentManager();
			AbstractFragment nestedFragment = (AbstractFragment)childFm.findFragmentByTag(NESTED_FRAGMENT_TAG);
			// create nested fragment
			if(nestedFragment == null) {
				// newInstance needs a public no-argument constructor; any failure is rethrown as
				// an unchecked exception, so a bad type makes the dialog fail to show.
				try { nestedFragment = mNestedFragmentType.newInstance(); 
				} catch (Exception e) {
					throw new IllegalStateException("Nested fragment could not be instantiated!", e);
				}
				// add fragment
				nestedFragment.setArguments(getArguments());
				childFm.beginTransaction().add(R.id.ContainerDialogFragment_Nest, nestedFragment, NESTED_FRAGMENT_TAG)
					.commit();
				// Running the commit right away lets getNestedFragment find the fragment as soon
				// as this method returns.
				childFm.executePendingTransactions();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results delivered to the dialog are forwarded by hand to the nested fragment, so that
		// fragment sees them too.
		AbstractFragment childFragment = getNestedFragment();
		if(childFragment != null) {
			childFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) { getDialog().cancel(); }

	@Override
	public void onDestroy() {
		// Once the type is cleared, getNestedFragment returns null from here on, even if the child
		// fragment is still attached.
		mNestedFragmentType = null;
		super.onDestroy();
	}
	
	/** @return the nested fragment, or null if no nested fragment type is set */
	public final AbstractFragment getNestedFragment() { 
		return mNestedFragmentType != null? 
					(AbstractFragment)getChildFragmentManager().findFragmentByTag(mNestedFragmentType.getSimpleName()) : 
					null;
	}
	
	/** Sets a nested fragment to contain in this dialog, i.e. in the dialog's content view as a view-element.
	 * @param nestedType class of Fragment to display, must be instantiable by {@link Class#newInstance()}
	 * @param nestedFragmentArguments arguments for the nested fragment to be set on it when it is being instantiated */
	public <T extends AbstractFragment> void setNestedFragmentType(Class<T> nestedType, 
			Bundle nestedFragmentArguments) {
		mNestedFragmentType = nestedType;
		// This replaces the dialog's arguments, so it must be called before the dialog is added to
		// a fragment manager.
		setArguments(nestedFragmentArguments);
	}
	
	/** Sets a nested view to contain in this dialog, i.e. in the dialog's content view as a view-element. */
	public void setNestedView(View nestedView) { mNestedView = nestedView; }
	
	/** Sets a dismiss listener to receive a callback when the dialog gets dismissed. */
	public void setOnDismissListener(OnDismissListener listener) { mOnDismissListener = listener; }

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mOnDismissListener != null) mOnDismissListener.onDismiss(dialog);
	}
}
