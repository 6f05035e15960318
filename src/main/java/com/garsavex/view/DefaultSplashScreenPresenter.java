package com.garsavex.view;

import android.view.View;
import android.widget.ImageView;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.Language;

/**
 * The most basic splash screen presenter, which simply provides a default image and a minimum duration.
 */
public class DefaultSplashScreenPresenter implements SplashScreenPresenter {

	@Override
	public void showSplashScreen(View root, Language language) {
		ImageView imageView = (ImageView) root.findViewById(R.id.splash_screen_image);
		// The drawable name is "ic_splash_" plus the language's string form, looked up in the
		// app's package; if none matches the id is 0.
		imageView.setImageResource(root.getResources().getIdentifier("ic_splash_" + language, "drawable", BuildConfig.APPLICATION_ID));
	}

	@Override
	public void removeCallbacks() {
		// Default implementation doesn't need to cleanup, so we do nothing here.
	}

	@Override
	public long getMinimumSplashScreenDurationMilliseconds() {
		// Minimum splash time of 1.5 seconds.
		return 1500;
	}

}
