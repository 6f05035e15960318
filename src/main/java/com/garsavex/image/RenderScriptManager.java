package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.garsavex.helpers.TwLog;

/**
 * Class RenderScriptManager - initializes and provides support for the use of
 * RenderScript-Intrinsics. The RenderScript initialization and further API calls (e.g. blur)
 * should not be called on the UI thread as the API is blocking until a GPU or CPU resource
 * has been acquired for RenderScript use.
 * It is possible but not recommended to call the blur-API on the UI thread i.e. when you have
 * a selected Bitmap at hand and want to display it blurred in your view after the selection
 * has been done.
 * Do NOT call setRenderScript() on the UI thread.
 */
public final class RenderScriptManager {
    // members
    private static volatile RenderScript mRenderScript;
    private static volatile ScriptIntrinsicBlur mScriptIntrinsicBlur;
    private static volatile boolean mRenderScriptInitialized;


    /**
     * For the performance reasons do not use this method - use initialize() instead.
     * @see initialize(Context context)
     *
     * @param renderScript  instance of RenderScript
     */
    private static synchronized void setRenderScript(RenderScript renderScript) {
        mRenderScript = renderScript;
    }

    private static synchronized void setScriptIntrinsicBlur(ScriptIntrinsicBlur scriptIntrinsicBlur) {
        mScriptIntrinsicBlur = scriptIntrinsicBlur;
    }

    private static synchronized void setRenderScriptInitialized(boolean renderScriptInitialized) {
        mRenderScriptInitialized = renderScriptInitialized;
    }


    /**
     * Takes care of initializing the RenderScript framework. As initializing is an expensive
     * operation, we create an AsyncTask with a background thread to prevent the UI thread
     * from being blocked.
     * Do NOT, call this method on the UI thread i.e. in onCreate(), onResume()
     *
     * @param context   current context in order to access a valid RenderScript context
     */
    public static void initialize(Context context) {
        // Runs on the shared thread pool so it does not queue behind other AsyncTasks on the
        // default serial executor; returns before initialization completes.
        new InitializeRenderScript()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Use this method to check whether the RenderScript-API is initialized.
     * Always call this method first, before using the RenderScript-API.
     *
     * @return  true if RenderScript and ScriptIntrinsicBlur have been initialized
     *          false otherwise
     */
    public static boolean isRenderScriptInitialized() {
        return mRenderScriptInitialized;
    }

    /**
     * Apply blur to a selected Bitmap. Do NOT call this method before ensuring the successful
     * initialization of the RenderScript-API with isRenderScriptInitialized()
     * Do NOT, call this method on the UI thread i.e. in onCreate(), onResume()
     *
     * @param buffer    Bitmap whose pixel-data will be blurred
     * @param radius    radius (in pixels) being used for the bluring
     * @return          Bitmap representing the blurred outout of the buffer
     * @throws IllegalStateException when trying to blur a Bitmap without a successfull
     *                               initialization of the RenderScript-API
     */
    public static Bitmap blur(Bitmap buffer, int radius) {
        // The flag is set only after both the RenderScript context and the blur script exist, so
        // passing this check means neither field is null.
        if (!mRenderScriptInitialized) {
            throw new IllegalStateException("RenderScript not initialized, always call " +
                    "isRenderScriptInitialized before attempting any other API calls!");
        }
        // The script instance is shared, so radius, input and output are set per call; concurrent
        // calls on different threads can interleave these steps.
        mScriptIntrinsicBlur.setRadius(radius);
        final Bitmap output = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The input allocation is created with the given bitmap's own config while the script was
        // created for U8_4 elements, so the input is expected to be ARGB_8888.
        final Allocation inAlloc = Allocation.createFromBitmap(mRenderScript, buffer,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE);
        final Allocation outAlloc = Allocation.createFromBitmap(mRenderScript, output);

        mScriptIntrinsicBlur.setInput(inAlloc);
        mScriptIntrinsicBlur.forEach(outAlloc);
        // forEach writes into the allocation, not the bitmap; without this copy the returned
        // bitmap stays empty.
        outAlloc.copyTo(output);
        return output;
    }


    /**
     * The call to RenderScript.create() is blocking until a GPU or CPU resource has been acquired.
     * To avoid blocking the UI thread we have to offload into an AsyncTask.
     */
    private static class InitializeRenderScript extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... context) {
            // Reset first so that a repeated initialize() reports not-initialized while the new
            // context is being built, and stays false if creation throws.
            setRenderScriptInitialized(false);
            try {
                setRenderScript(RenderScript.create(context[0]));
                // Reads mRenderScript right after setting it on the same thread, so it sees the
                // newly created context.
                setScriptIntrinsicBlur(ScriptIntrinsicBlur.create(mRenderScript,
                        Element.U8_4(mRenderScript)));
                // Set last: the flag is the publication point that blur() relies on for both
                // fields.
                setRenderScriptInitialized(true);
            } catch (Exception e) {
                // Failure is only logged; callers learn of it through isRenderScriptInitialized()
                // staying false.
                TwLog.w(getClass(), "Could not initialize RenderScript!", e);
            }
            return null;
        }
    }

}
