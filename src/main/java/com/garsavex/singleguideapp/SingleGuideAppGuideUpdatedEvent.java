/*
 * Carries the updated guide; it is posted sticky on EventBus after a successful background update.
 */
package com.garsavex.singleguideapp;

import com.garsavex.models.Guide;

public class SingleGuideAppGuideUpdatedEvent {

	private Guide mGuide;

	public SingleGuideAppGuideUpdatedEvent(Guide aGuide) {
		mGuide = aGuide;
	}

	public Guide getGuide() {
		return mGuide;
	}

}
