/*
 * Plays a short full-screen intro animation and a howl sound, then closes itself. onCreate hides
 * the background, moon, wolf head and wolf body. After a delay it moves them offscreen and starts
 * five ObjectAnimators, which it keeps in mAnimatorSet. Once the animators other than the head
 * turn have ended, a HowlTask loads the sound off the main thread and plays it. When the sound
 * completes, the task replays the same animators in reverse at half their times and then finishes
 * the activity, holding both the activity and the list only through weak references.
 */
package com.garsavex.activities.developer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class HowlActivity extends AbstractFragmentActivity {
    /**
     * Filled inside the delayed runnable in onCreate and handed to HowlTask, which reverses these
     * same animators after the sound; null until that runnable has run.
     */
    private List<ObjectAnimator> mAnimatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howl);
        ActivityHelper.lockOrientation(this);

        final View background = findViewById(R.id.background);
        final ImageView moon = (ImageView) findViewById(R.id.moon);
        final ImageView head = (ImageView) findViewById(R.id.wolf_head);
        final ImageView body = (ImageView) findViewById(R.id.wolf_body);

        // If any of the four views is missing from the layout, nothing is scheduled, so no
        // animation, no sound and no automatic finish happen.
        if (background == null || moon == null || body == null || head == null) return;

        // All four start fully transparent; each animator below fades its view in to alpha 1.
        background.setAlpha(0.f);
        moon.setAlpha(0.f);
        body.setAlpha(0.f);
        head.setAlpha(0.f);

        // The 500 ms delay lets layout run first, so getHeight and getWidth below return measured
        // sizes instead of 0.
        head.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips everything if the activity was torn down during the delay.
                if (getSupportFragmentManager().isDestroyed()) return;

                setStatusBarColor(0xff000000);

                int h = head.getHeight(); int w = head.getWidth();
                // Pivot X equals the full width (for w = 120, 120 * 2 / 2 = 120), so the head
                // turns around its right edge, two thirds of the way down.
                head.setPivotX(w * 2 / 2); head.setPivotY(h * 2 / 3);
                head.setRotation(-45.f);
                // Head and body are pushed down by twice the head height. Their animators below
                // read the translation after this shift, so subtracting h * 2 brings them back to
                // where they started. The moon goes up by its own height and returns to 0.
                head.setTranslationY(head.getTranslationY() + h * 2);
                body.setTranslationY(body.getTranslationY() + h * 2);
                moon.setTranslationY(moon.getTranslationY() - moon.getHeight());

                ObjectAnimator backgroundAnimation = ViewPropertyObjectAnimator.animate(background)
                        .alpha(1.f).setDuration(700L).setInterpolator(new AccelerateDecelerateInterpolator()).get();

                ObjectAnimator bodyBackAnimation = ViewPropertyObjectAnimator.animate(body)
                        .alpha(1.f).translationY(body.getTranslationY() - h * 2).setDuration(700L)
                        .setStartDelay(350L).setInterpolator(new DecelerateInterpolator()).get();

                ObjectAnimator headBackAnimation = ViewPropertyObjectAnimator.animate(head)
                        .alpha(1.f).translationY(head.getTranslationY() - h * 2).setDuration(700L)
                        .setStartDelay(350L).setInterpolator(new DecelerateInterpolator()).get();

                ObjectAnimator moonAnimation = ViewPropertyObjectAnimator.animate(moon)
                        .alpha(1.f).translationY(0.f).setDuration(700L).setStartDelay(500L)
                        .setInterpolator(new DecelerateInterpolator()).get();

                // Starts 1400 ms in and turns the head from -45 to 0 degrees over 1000 ms, so it
                // ends at 2400 ms.
                ObjectAnimator headForwardAnimation = ViewPropertyObjectAnimator.animate(head)
                        .rotation(0.f).setStartDelay(1400L).setDuration(1000L)
                        .setInterpolator(new DecelerateInterpolator()).get();

                mAnimatorSet = Arrays.asList(backgroundAnimation, bodyBackAnimation, headBackAnimation,
                        moonAnimation, headForwardAnimation);

                // Longest start delay plus duration, skipping the head turn: background 0+700,
                // body and head 350+700, moon 500+700. The result is 1200 ms, so the sound begins
                // while the head is still turning.
                long totalRunningTime = -Long.MAX_VALUE;
                for(ObjectAnimator animation : mAnimatorSet) {
                    if (!animation.equals(headForwardAnimation)) {
                        totalRunningTime = Math.max(animation.getStartDelay() + animation.getDuration(), totalRunningTime);
                    }
                    animation.start();
                }

                final long totalRunningTimeCache = totalRunningTime;

                // Posted on the head view with the computed delay, so the task starts once the
                // entrance animations other than the head turn have ended.
                head.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new HowlTask(HowlActivity.this, mAnimatorSet)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, totalRunningTimeCache);
            }
        }, 500L);
    }

    /**
     * Only starts this activity from the given one.
     */
    public static void howl(Activity activity) {
        activity.startActivity(new Intent(activity, HowlActivity.class));
    }

    /**
     * Static, so it keeps no implicit reference to the activity; both references are weak so a
     * closed activity can be collected while the sound loads.
     */
    private final static class HowlTask extends AsyncTask<Void, Void, MediaPlayer> {

        private final WeakReference<Activity> activity;
        private final WeakReference<List<ObjectAnimator>> animatorSet;

        HowlTask(Activity activity, List<ObjectAnimator> animatorSet) {
            this.activity = new WeakReference<>(activity);
            this.animatorSet = new WeakReference<>(animatorSet);
        }

        @Override
        protected MediaPlayer doInBackground(Void... params) {
            // Null once the activity is collected; onPostExecute then gets null and nothing plays.
            Activity currentActivity = activity.get();
            if (currentActivity == null) return null;
            // Uses the application context so the player does not hold the activity;
            // MediaPlayer.create also returns null when it cannot prepare the resource.
            return MediaPlayer.create(currentActivity.getApplicationContext(), R.raw.au_wolf_howl);
        }

        @Override
        protected void onPostExecute(MediaPlayer mediaPlayer) {
            if (mediaPlayer == null) return;

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player before the reverse animation; mp must not be used after
                    // this.
                    mp.release();

                    List<ObjectAnimator> animators = animatorSet.get();
                    if (animators != null) {
                        long totalRunningTime = -Long.MAX_VALUE;
                        for (ObjectAnimator anim : animators) {
                            // Halves each duration and delay before reversing, and this time the
                            // head turn is counted: background 0+350, body and head 175+350, moon
                            // 250+350, head turn 700+500. That gives 1200 ms, so finish is posted
                            // at 350 + 1200 = 1550 ms.
                            anim.setDuration(anim.getDuration()/2);
                            anim.setStartDelay(anim.getStartDelay()/2);
                            totalRunningTime = Math.max(anim.getStartDelay() + anim.getDuration(), totalRunningTime);
                            anim.reverse();
                        }

                        final long totalRunnigTimeCache = totalRunningTime;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Activity aActivity = HowlTask.this.activity.get();
                                // The activity may already be gone, and then there is nothing to
                                // finish.
                                if (aActivity != null)aActivity.finish();
                            }
                        }, 350L + totalRunnigTimeCache);
                    }
                }
            });
            mediaPlayer.start();
        }
    }
}
