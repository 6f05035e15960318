/*
 * Static Android UI helpers with no instances or shared state. They launch app screens by filling
 * Intent extras, build progress dialogs, toasts and a timed network status popup, and supply touch
 * listeners that consume every event. They also read system bar heights from framework dimension
 * resources, recolour selector drawables, capture and blur bitmaps, and search a view tree with a
 * predicate. Both map launchers start from getOpenMapIntent and then add their own display flags.
 * Methods that schedule delayed work create a Handler on the calling thread, so that thread needs
 * a Looper, normally the UI thread.
 */
package com.garsavex.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.LocationMediaGalleryActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.ServerSideChapterGalleryActivity;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.image.RenderScriptManager;
import com.garsavex.models.Chapter;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;

import java.util.List;

public class ViewHelper {

    public static final float TRANSIENT_VIEW_ALPHA = 0.85f;

    /**
     * Delay in milliseconds meant for removeViewBackgroundWithDelay.
     */
    public static final int VIEW_BACKGROUND_REMOVAL_DELAY_DEFAULT = 1000;

    /**
     * Fallback heights in dp, converted to pixels with the display density when the framework
     * dimension resource cannot be found.
     */
    private static final int STATUS_BAR_DEFAULT_HEIGHT_DP = 25;
    private static final int NAVIGATION_BAR_DEFAULT_HEIGHT_DP = 48;

    /**
     * Milliseconds the network state popup stays up before its posted dismiss runs.
     */
    private static final int NETWORK_STATUS_OVERLAY_DISMISS_DELAY = 2800;

    private ViewHelper() {
    }


    /**
     * Builds the dialog but does not show it; the given listener is attached to the negative
     * button, which is labelled with the Cancel string.
     */
    public static ProgressDialog createCancelableProgress(String messageText, DialogInterface.OnClickListener positiveButtonListener, Context context) {
        String title = context.getString(R.string.dialog_wait_title);

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(messageText);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.CANCEL), positiveButtonListener);

        return dialog;
    }

    /**
     * The receiving gallery activity reads the chapter under this extra key, so both sides must
     * use the same key.
     */
    public static void showSSCGallery(Activity activity, ServerSideChapter parentChapter) {
        Intent intent = new Intent();
        intent.setClass(activity, ServerSideChapterGalleryActivity.class);
        intent.putExtra("SSC_Gallery__ParentChapter", parentChapter);
        activity.startActivity(intent);
    }

    /**
     * The same chapter object is stored under both the location key and the parent-chapter key.
     */
    public static void showLocationMediaGallery(Activity activity, ServerSideChapter location) {
        Intent intent = new Intent();
        intent.setClass(activity, LocationMediaGalleryActivity.class);
        intent.putExtra("LocationMediaGallery__Location", location);
        intent.putExtra("LocationMediaGallery__ParentChapter", location);
        activity.startActivity(intent);
    }

    /**
     * Builds the map Intent shared by showRoute and openMap; the tab extra is added only when
     * selectedTabID is not -1, so -1 leaves that extra absent.
     */
    @SuppressWarnings("unchecked")
    public static Intent getOpenMapIntent(Activity activity, Guide guide, ServerSideChapter serverSideChapter, int selectedTabID) {
        Intent intent = new Intent(activity, MapActivity.class);

        List<ServerSideChapter> oldList = null;

        // The child list is read before the chapter goes into the Intent and is written back
        // afterwards when the read succeeded; a failed read or cast is only logged, and the Intent
        // is still built.
        try {
            oldList = (List<ServerSideChapter>) serverSideChapter.getChildChapters();
        } catch (Exception e) {
            TwLog.e(ViewHelper.class, "Fetching ServerSideChapter failed", e);
        }

        intent.putExtra("server_side_chapter", serverSideChapter);
        intent.putExtra("current_guide", guide);
        TwLog.i(ViewHelper.class, "selectedTabID: " + selectedTabID);
        if(selectedTabID != -1){
            intent.putExtra("selectedTab", selectedTabID);
        }

        if (oldList != null)
            serverSideChapter.setChildChapters(oldList);

        return intent;
    }



    /**
     * Always asks the map to show its back button.
     */
    public static void showRoute(Activity fromActivity, Guide guide, ServerSideChapter serverSideChapter, int selectedTabID) {
        Intent i = ViewHelper.getOpenMapIntent(fromActivity, guide, serverSideChapter, selectedTabID);
        i.putExtra("show_back_button", true);
        fromActivity.startActivity(i);
    }

    /**
     * The back button is shown only for the multi-day case; the filter and item-number flags are
     * passed through as given.
     */
    public static void openMap(Activity activity, Guide guide, ServerSideChapter serverSideChapter, boolean isMultiday, boolean hasFilterOptions, boolean showItemNumber, int selectedTabID) {

        Intent i = ViewHelper.getOpenMapIntent(activity, guide, serverSideChapter, selectedTabID);
        i.putExtra("show_back_button", isMultiday);
        i.putExtra("show_filter", hasFilterOptions);
        i.putExtra("show_poi_number", showItemNumber);

        activity.startActivity(i);
    }

    /**
     * The caller decides whether the chapter payload is flagged as Base64-deflated, and the
     * activity reads that flag from the extra.
     */
    public static void showLocationChapter(Activity activity, Chapter chapter, boolean b64deflate) {
        Intent intent = new Intent();
        intent.putExtra("LocationChapterActivity_Chapter", chapter);
        intent.putExtra("LocationChapterActivity_B64_Deflate", b64deflate);
        intent.setClass(activity.getApplicationContext(), LocationChapterActivity.class);
        activity.startActivity(intent);
    }


    public static void showMainActivity(Activity activity, String providerUrl) {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);

        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in the
        // task instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

    }


    /**
     * Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
     */
    public static void setVisibility(View view, boolean visible) {

        if (visible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);

    }

    public static String getCommunicatedLocationNumberFormat(int exactNumber) {
        return String.valueOf(getCommunicatedLocationNumber(exactNumber));
    }

    /**
     * Rounds positive numbers down to a coarser step: 10 to 99 go to the tens, and 100 and above
     * go to the hundreds, while 0 to 9 and negatives are unchanged. Example: 47 gives 40, and 356
     * gives 3.56, truncated to 3, times 100, which is 300; 7 stays 7.
     */
    public static int getCommunicatedLocationNumber(int exactNumber){
        int result = exactNumber;
        if (exactNumber > 0 && exactNumber / 10 >= 1) {
            if (exactNumber / 10 >= 10) {
                result = ((int) ((float) exactNumber / 100)) * 100;
            } else {
                result = ((int) ((float) exactNumber / 10)) * 10;
            }
        }
        return result;
    }

    /**
     * Sizes the bitmap from the measured dimensions, so the view must already be measured; a zero
     * width or height makes Bitmap.createBitmap throw.
     */
    public static Bitmap loadBitmapFromView(View v) {

        Bitmap b = Bitmap.createBitmap(Math.round(v.getMeasuredWidth()), Math.round(v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);

        return b;
    }

    /**
     * Uppercases only the first character and keeps the rest, e.g. "route map" becomes "Route
     * map"; text that StringUtils reports as empty yields an empty string.
     */
    public static String uppercaseFirstCharacter(String text) {
        if (StringUtils.isEmptyString(text))
            return "";
        return Character.toUpperCase(text.charAt(0)) + text.subSequence(1, text.length()).toString();
    }

    /**
     * Pass the previously returned popup back in to reuse it; null creates a focusable,
     * wrap-content window around popupView, whose layout must contain the status text and image
     * views looked up below.
     */
    public static PopupWindow showNetworkStateOverlay(PopupWindow networkStatePopupWindow, WindowManager windowManager, NetworkManagerInterface.Status newState, View popupView, View anchorView) {

        if (networkStatePopupWindow == null)
            networkStatePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        TextView statusText = (TextView) networkStatePopupWindow.getContentView().findViewById(R.id.NetworkStateOverlay__StatusText);
        ImageView statusImage = (ImageView) networkStatePopupWindow.getContentView().findViewById(R.id.NetworkStateOverlay__StatusImage);

        // Any state other than CONNECTED shows the offline text and icon.
        if (newState == NetworkManagerInterface.Status.CONNECTED) {
            statusText.setText(R.string.network_state_overlay_online);
            statusImage.setImageResource(R.drawable.network_overlay_icon_online);
        } else {
            statusText.setText(R.string.network_state_overlay_offline);
            statusImage.setImageResource(R.drawable.network_overlay_icon_offline);
        }

        networkStatePopupWindow.setAnimationStyle(R.style.network_state_overlay_animation);

        // When popupView already belongs to the anchor's window, it is removed through the window
        // manager before the popup is shown again.
        if (popupView.getWindowToken() != null && popupView.getWindowToken().equals(anchorView.getWindowToken()))
            windowManager.removeView(popupView);
        networkStatePopupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // A final copy is needed so the anonymous Runnable can capture it.
        final PopupWindow finalNetworkStatusPopupWindow = networkStatePopupWindow;
        Runnable dismissOverlayRunnable = new Runnable() {

            @Override
            public void run() {
                finalNetworkStatusPopupWindow.dismiss();
            }
        };

        // Each call posts its own dismiss 2800 ms later on the calling thread's Looper, even when
        // the same popup is reused and shown again.
        new Handler().postDelayed(dismissOverlayRunnable, NETWORK_STATUS_OVERLAY_DISMISS_DELAY);

        return networkStatePopupWindow;
    }

    /**
     * Stretches a toast by showing it repeatedly. Durations up to 2000 ms use a short toast, and
     * 2001 to 3500 ms use a long one. Above 3500 ms the toast is shown now and re-shown every 500
     * ms for duration minus 2000 ms. Example: 5000 gives a 3000 ms timer with about six ticks plus
     * one final show.
     */
    public static void showLongToast(Context context, String message, int duration) {

        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        int extraTime = duration - 2000;

        if (duration > 3500) {
            toast.show();
            new CountDownTimer(extraTime, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();

        } else if (duration > 2000) {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } else {
            toast.show();

        }

    }

    /**
     * The wrapped listener is optional and its return value is ignored; the wrapper always returns
     * true, so this view consumes every event.
     */
    public static View.OnTouchListener newBlockingTouchListener(final View.OnTouchListener listener) {
        return new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (listener != null)
                    listener.onTouch(view, event);

                return true; // Prevent other touch listeners from receiving any touch events.
            }

        };
    }

    /**
     * Turns touches into clicks while consuming everything: the view is marked pressed on every
     * event, and onClick runs only on ACTION_UP. The pressed state is cleared on UP or CANCEL, so
     * a cancelled gesture never clicks.
     */
    public static View.OnTouchListener newBlockingTouchListener(final View.OnClickListener listener) {

        return new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                v.setPressed(true);

                if (listener != null && action == MotionEvent.ACTION_UP) {
                    listener.onClick(v);
                }

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    v.setPressed(false);

                return true; // Prevent other touch listeners from receiving any touch events.
            }

        };
    }

    /**
     * Consumes every touch event and does nothing else.
     */
    public static View.OnTouchListener newBlockingTouchListener() {
        return new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true; // Prevent other touch listeners from receiving any touch events.
            }

        };
    }


    /**
     * <p>
     * Removes the background from a specified view after a delay.</br>
     * For specifying the delay time you can use the default constant: <b>
     * VIEW_BACKGROUND_REMOVAL_DELAY_DEFAULT</b> or set a custom one.
     * </p>
     * <p>
     * Note: The background will be removed after a delay in <b>every case</b>
     * , even if it was already removed by someone/thing else.
     * </p>
     */
    public static void removeViewBackgroundWithDelay(final View view, int delayMillis) {
        // The Handler binds to the calling thread's Looper, so the delayed clear runs on that
        // thread; resource id 0 removes the background.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (view != null)
                    view.setBackgroundResource(0);
            }
        }, delayMillis);

    }


    /**
     * True only when the device reports both a Back key and a Home key.
     */
    public static boolean hasPhysicalNavigationKeys() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    /**
     * You should be aware that these methods of getting
     * navigation and status bar heights rely on privates.
     */
    public static int getNavigationBarHeight(Resources resources) {
        // Stays 0 on devices with hardware Back and Home keys.
        int result = 0;

        if (!hasPhysicalNavigationKeys()) {
            int orientation = resources.getConfiguration().orientation;
            String propertyName;
            // Portrait and landscape heights come from separate framework dimension names.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                propertyName = "navigation_bar_height";
            else
                propertyName = "navigation_bar_height_landscape";

            int resourceId = resources.getIdentifier(propertyName, "dimen", "android");
            // getIdentifier returns 0 when the name is absent, which triggers the 48 dp fallback;
            // at density 2.0 that is 96 px.
            if (resourceId > 0)
                result = resources.getDimensionPixelSize(resourceId);
            else
                result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NAVIGATION_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());
        }

        return result;
    }

    public static int getStatusBarHeight(Resources resources) {
        int result = 0;

        // Falls back to 25 dp when the framework dimension is missing, e.g. 75 px at density 3.0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        else
            result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STATUS_BAR_DEFAULT_HEIGHT_DP, resources.getDisplayMetrics());

        return result;
    }

    /**
     * Returns the height of the part of the screen where the app's content is displayed, e.g. the content area's bounds are limited by the dimensions of the display and the status bar.
     */
    public static int getContentAreaHeight(Resources resources) {

        // Only the status bar is subtracted, not any navigation bar; e.g. a 1920 px display minus
        // a 75 px status bar gives 1845.
        return resources.getDisplayMetrics().heightPixels - getStatusBarHeight(resources);
    }

    public static void setSelectorBackgroundColor(View view, int activatedColor) {
        if (view != null) {
            // mutate() gives this view's background its own state, so the recolouring does not
            // reach other views that share the same drawable resource; the view must have a
            // background.
            setSelectorBackgroundColor(view.getBackground().mutate(), activatedColor);
        }
    }

    /**
     * Recolours by drawable type. A GradientDrawable gets a solid fill. In a LayerDrawable, only
     * layers whose id is TintAwareItem_Shape change: bitmaps get a MULTIPLY colour filter and
     * other drawables are handled recursively. Every state child of a StateListDrawable is
     * recoloured, and other types are left unchanged.
     */
    @SuppressWarnings("deprecation")
    public static void setSelectorBackgroundColor(Drawable drawable, int activatedColor) {
        if (drawable != null) {
            if (drawable instanceof GradientDrawable) {
                GradientDrawable shapeDrawable = (GradientDrawable) drawable;

                shapeDrawable.setColor(activatedColor);
            } else if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;

                int layerCount = layerDrawable.getNumberOfLayers();
                // Go through all layers and find the shape.
                for (int i = 0; i < layerCount; i++) {
                    if (layerDrawable.getId(i) == R.id.TintAwareItem_Shape) {
                        Drawable itemDrawable = layerDrawable.getDrawable(i);

                        if (itemDrawable instanceof BitmapDrawable) {
                            itemDrawable.setColorFilter(activatedColor, PorterDuff.Mode.MULTIPLY);
                        } else {
                            setSelectorBackgroundColor(itemDrawable, activatedColor);
                        }
                    }
                }
            } else if (drawable instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) drawable;

                // A StateListDrawable's constant state is a DrawableContainerState whose children
                // hold the per-state drawables; null entries are ignored by the null check at the
                // top of the recursive call.
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                Drawable[] children = drawableContainerState.getChildren();
                for (int i = 0; i < children.length; i++) {
                    Drawable stateDrawable = children[i];

                    setSelectorBackgroundColor(stateDrawable, activatedColor);
                }
            }
        }
    }

    /**
     * Sets a bottom margin of actual height minus the desired height. For example, a 600 px image
     * with a desired 400 px gets a 200 px margin, and a desired height above the actual one gives
     * a negative margin. The layout params must be MarginLayoutParams.
     */
    @SuppressWarnings("deprecation")
    public static void positionImageForParallaxAfterLayout(final ImageView imageView, final int desiredParallaxImageHeight) {
        if (imageView != null) {
            if (imageView.getHeight() != 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, imageView.getHeight() - desiredParallaxImageHeight);
                imageView.setLayoutParams(layoutParams);
            } else {
                ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
                // Wait until the height is non-zero and stable across two layout passes.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Height seen in the previous layout pass; it starts at 0, so the first
                    // non-zero height is only recorded, not applied.
                    int currentHeight = 0;

                    @Override
                    public void onGlobalLayout() {
                        int newHeight = imageView.getHeight();
                        if (newHeight != 0 && newHeight == currentHeight) {
                            // The listener-removal method has a different name before Jelly Bean,
                            // so older versions call the old one.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                            // currentHeight equals newHeight here, since this branch runs only
                            // when they match.
                            layoutParams.setMargins(0, 0, 0, currentHeight - desiredParallaxImageHeight);
                            imageView.setLayoutParams(layoutParams);

                        } else {
                            currentHeight = newHeight;
                        }
                    }

                });
            }
        }
    }

    public static Bitmap getBlurredImage(Bitmap sourceBitmap) {
        return getBlurredImage(sourceBitmap, 4);
    }

    /**
     * Downscales before blurring: the sample size starts at 8 and grows by 2 until both scaled
     * sides are at most 300 px. A 4000x3000 source needs 14, giving 285x214. RenderScript is used
     * once initialized, otherwise FastBlur, and the small result is returned without scaling back
     * up.
     */
    public static Bitmap getBlurredImage(Bitmap sourceBitmap, int blurRadius) {
        long start = System.currentTimeMillis();

        int sampleSize = 8;
        while (sourceBitmap.getWidth() / sampleSize > 300 || sourceBitmap.getHeight() / sampleSize > 300) {
            sampleSize += 2;
        }

        Bitmap scaledSource = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / sampleSize, sourceBitmap.getHeight() / sampleSize, true);

        Bitmap blurredBitmap = null;
        if (RenderScriptManager.isRenderScriptInitialized()) {
            blurredBitmap = RenderScriptManager.blur(scaledSource, blurRadius);
        } else {
            blurredBitmap = FastBlur.apply(scaledSource, blurRadius);
        }

        // The intermediate scaled copy is recycled after blurring; the source bitmap is left as it
        // was.
        scaledSource.recycle();

        TwLog.i(ViewHelper.class, "Blurred " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight() + " bitmap in " + (System.currentTimeMillis() - start) + " ms.");

        return blurredBitmap;
    }

    /**
     * Inflates one row per string with attachToRoot false and then adds it, so rows are appended
     * after any existing children. Ordered lists get 1-based numbers such as "1." and "2."; no
     * strings adds nothing.
     */
    public static void populateBulletList(ViewGroup bulletsContainer, Activity activity, boolean isOrderedList, String... bullets) {
        for (int i = 0, len = bullets.length; i < len; i++) {
            String bulletPoint = bullets[i];

            ViewGroup bulletItemsContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.bullet_list_item, bulletsContainer, false);

            TextView bulletTextView = (TextView) bulletItemsContainer.findViewById(R.id.BulletListItem_Text);
            bulletTextView.setText(bulletPoint);

            if (isOrderedList) {
                TextView bulletNumberView = (TextView) bulletItemsContainer.findViewById(R.id.BulletListItem_Bullet);
                bulletNumberView.setText((i + 1) + ".");
            }

            bulletsContainer.addView(bulletItemsContainer);
        }

    }

    public static int getDrawableIdByName(Resources resources, String drawableName, int fallback) {
        // Looks up the name in the app's package and returns the fallback when it is not found,
        // i.e. when the id is 0.
        int result = resources.getIdentifier(drawableName, "drawable", BuildConfig.APPLICATION_ID);
        if (result == 0)
            result = fallback;
        return result;
    }

    public static int getColorIdByName(Resources resources, String colorName, int fallback) {
        // Same lookup as getDrawableIdByName, but for the color type; 0 means not found.
        int result = resources.getIdentifier(colorName, "color", BuildConfig.APPLICATION_ID);
        if (result == 0)
            result = fallback;
        return result;
    }

    /**
     * Returns an unstarted animator. Revealing makes the view visible first, then grows a circle
     * from the origin from 0 to radius on Lollipop and newer, or fades alpha from 0 to 1 on older
     * versions. Hiding shrinks the circle or fades out, then sets the view GONE when the animation
     * ends.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Animator createCircularRevealWithFadeFallback(final View v, boolean revealStages, int xOrigin, int yOrigin, float radius, int duration) {
        // TargetApi only silences lint; this runtime check decides which animator is built.
        boolean lollipopOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        Animator anim;
        if (revealStages) {
            v.setVisibility(View.VISIBLE);

            if (lollipopOrNewer)
                anim = ViewAnimationUtils.createCircularReveal(v, xOrigin, yOrigin, 0, radius);
            else
                anim = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);

            anim.setInterpolator(new AccelerateInterpolator(2.0f));
        } else {
            if (lollipopOrNewer)
                anim = ViewAnimationUtils.createCircularReveal(v, xOrigin, yOrigin, radius, 0);
            else
                anim = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f);

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                }
            });
            anim.setInterpolator(new DecelerateInterpolator(2.0f));
        }

        anim.setDuration(duration);

        return anim;
    }

    /**
     * Searches depth-first in child order over the descendants of baseView, but not baseView
     * itself, and returns the first match. A matching group is returned before its own children
     * are visited; a null predicate or base gives null.
     */
    public static View findViewByPredicate(Predicate<View> predicate, ViewGroup baseView) {
        if (predicate == null || baseView == null)
            return null;

        for (int i = 0, len = baseView.getChildCount(); i < len; i++) {
            View currentView = baseView.getChildAt(i);

            if (predicate.apply(currentView))
                return currentView;
            else if (currentView instanceof ViewGroup) {
                View foundView = findViewByPredicate(predicate, (ViewGroup) currentView);
                if (foundView != null)
                    return foundView;
            }
        }

        return null;
    }

    /**
     * Adds every match to the caller's resultList, which must be non-null. The descendants of a
     * matching group are not searched, and a null predicate or base adds nothing.
     */
    public static List<View> findViewsByPredicate(Predicate<View> predicate, ViewGroup baseView, List<View> resultList) {
        if (predicate == null || baseView == null)
            return null;

        for (int i = 0, len = baseView.getChildCount(); i < len; i++) {
            View currentView = baseView.getChildAt(i);

            if (predicate.apply(currentView))
                resultList.add(currentView);
            else if (currentView instanceof ViewGroup)
                findViewsByPredicate(predicate, (ViewGroup) currentView, resultList);
        }

        return null;
    }
}
