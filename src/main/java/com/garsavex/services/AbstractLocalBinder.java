package com.garsavex.services;

import android.os.Binder;

/**
 * 
 * Abstract class which must be implemented by each local binder implementation.
 * It just acts as marker, so that the class name does not need to be predefined. 
 * 
 *
 */
public abstract class AbstractLocalBinder extends Binder {
	
	/**
	 * Marker base; onBind of AbstractService must return a subclass of it.
	 */
	public AbstractLocalBinder() {
		super();
	}

}
