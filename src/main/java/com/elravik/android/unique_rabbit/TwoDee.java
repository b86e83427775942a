/*
 * Abstract 2D drawing layer that turns app coordinates into pixels by a fixed scale and spreads
 * surface events to listeners held in arrays, one array each for surface creation, size change,
 * per-frame drawing and a post pass. A subclass feeds it onSurfaceCreated, onSurfaceChanged and
 * onSurfaceDraw. Each onSurfaceDraw wakes a daemon post thread, which then runs the post callbacks
 * off the drawing thread. Images are decoded from resources, flipped or scaled once, handed to the
 * subclass's bindImage and cached by resource and flip flags. drawImage and the polygon methods
 * scale coordinates and call the subclass's native drawing methods; the constructor registers a
 * frame-rate reporter and a throttle, both off until enabled.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.Formatter;
import java.util.TreeMap;

public abstract class TwoDee
{
    /**
     * Receives the context passed to the constructor; a callback registered after the surface
     * exists is also called once right away through post.
     */
    public interface SurfaceCreatedCallback { public void onSurfaceCreated(TwoDee dd, Context c); }
    /**
     * Receives the surface pixel size divided by the scale, in app units.
     */
    public interface SurfaceChangedCallback { public void onSurfaceChanged(float scaled_width, float scaled_height); }
    /**
     * Called once per frame, in registration order, on whatever thread calls onSurfaceDraw.
     */
    public interface SurfaceDrawCallback { public void onSurfaceDraw(TwoDee dd); }
    /**
     * Called on the post thread after a frame's draw callbacks have woken it.
     */
    public interface SurfacePostCallback { public void onSurfacePost(); }
    /**
     * Pixel size of an image, either read from a resource header without decoding pixels or given
     * directly.
     */
    public static class ImageSize
    {
        public final int _width;
        public final int _height;

        public ImageSize(Context context, int resource_id)
        {
            final BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
            // inScaled false reports the resource's own pixel size rather than a density-adjusted
            // one.
            bitmap_options.inScaled = false;
            bitmap_options.inJustDecodeBounds = true; // Don't keep bitmap.
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource_id, bitmap_options); // Just to recycle it.
            if ( bitmap != null ) bitmap.recycle();
            _width = bitmap_options.outWidth;
            _height = bitmap_options.outHeight;
        }

        public ImageSize(int width, int height)
        {
            _width = width;
            _height = height;
        }
    }

    /**
     * The reporter and throttle are registered first, so in each frame they run before any
     * callback added later; the post thread is a daemon so it cannot keep the process alive.
     */
    public TwoDee(Context context, float scale)
    {
        _context = context;
        _scale = scale;
        _report_frames_per_second = new ReportFramesPerSecond();
        addSurfaceDrawCallback(_report_frames_per_second);
        addSurfacePostCallback(_report_frames_per_second);
        _throttle_frames_per_second = new ThrottleFramesPerSecond();
        addSurfaceDrawCallback(_throttle_frames_per_second);
        _surface_post_thread.setDaemon(true);
        _surface_post_thread.start();
    }

    public void logFramesPerSecond(boolean active) { _report_frames_per_second._active = active; }
    public void throttleFramesPerSecond(boolean active) { _throttle_frames_per_second._active = active; }

    /**
     * Runs the task at once on the caller's thread, here still holding the registration lock.
     */
    public void post(Runnable r) { r.run(); }

    public void onPause() { }
    public void onResume() { }
    /**
     * The post thread only checks this flag after its next wakeup, so the notify here lets it run
     * one more post pass and exit.
     */
    public void onDestroy() { _thread_running = false; synchronized (_surface_post_thread) { _surface_post_thread.notify(); } }

    /**
     * The array is replaced rather than changed in place, so a loop that already read the old
     * array keeps a consistent snapshot. Duplicates are ignored by identity. If the surface
     * already exists, the newcomer gets onSurfaceCreated immediately.
     */
    public final synchronized void addSurfaceCreatedCallback(SurfaceCreatedCallback callback)
    {
        final SurfaceCreatedCallback[] callbacks = _surface_created_callbacks;
        for (int i = 0; i < callbacks.length; ++i) if ( callbacks[i] == callback ) return; // Already registered.
        // replace with a new array and a copy of the existing callbacks plus the new one.
        _surface_created_callbacks = new SurfaceCreatedCallback[callbacks.length + 1];
        System.arraycopy(callbacks, 0, _surface_created_callbacks, 0, callbacks.length);
        _surface_created_callbacks[callbacks.length] = callback;
        if ( _surface_created ) {
            final SurfaceCreatedCallback final_callback = callback;
            post(new Runnable() { @Override public void run() { final_callback.onSurfaceCreated(TwoDee.this, _context); } });
        }
    }

    /**
     * Same copy-and-replace scheme; a late registrant receives the current scaled size right away.
     */
    public final synchronized void addSurfaceChangedCallback(SurfaceChangedCallback callback)
    {
        final SurfaceChangedCallback[] callbacks = _surface_changed_callbacks;
        for (int i = 0; i < callbacks.length; ++i) if ( callbacks[i] == callback ) return; // Already registered.
        // replace with a new array and a copy of the existing callbacks plus the new one.
        _surface_changed_callbacks = new SurfaceChangedCallback[callbacks.length + 1];
        System.arraycopy(callbacks, 0, _surface_changed_callbacks, 0, callbacks.length);
        _surface_changed_callbacks[callbacks.length] = callback;
        if ( _surface_created ) {
            final SurfaceChangedCallback final_callback = callback;
            post(new Runnable() { @Override public void run() { final_callback.onSurfaceChanged(_scaled_width, _scaled_height); } });
        }
    }

    /**
     * The new array is filled in tmp before it is published, so onSurfaceDraw, which reads the
     * field without the lock, sees either the old array or the complete new one.
     */
    public final synchronized void addSurfaceDrawCallback(SurfaceDrawCallback callback)
    {
        final SurfaceDrawCallback[] callbacks = _surface_draw_callbacks;
        for (int i = 0; i < callbacks.length; ++i) if ( callbacks[i] == callback ) return; // Already registered.
        // replace with a new array and a copy of the existing callbacks plus the new one.
        final SurfaceDrawCallback[] tmp = new SurfaceDrawCallback[callbacks.length + 1];
        System.arraycopy(callbacks, 0, tmp, 0, callbacks.length);
        tmp[callbacks.length] = callback;
        _surface_draw_callbacks = tmp;
    }

    /**
     * Same as for draw callbacks: the post thread reads this array without the lock, so it is
     * filled before being assigned.
     */
    public final synchronized void addSurfacePostCallback(SurfacePostCallback callback)
    {
        final SurfacePostCallback[] callbacks = _surface_post_callbacks;
        for (int i = 0; i < callbacks.length; ++i) if ( callbacks[i] == callback ) return; // Already registered.
        // replace with a new array and a copy of the existing callbacks plus the new one.
        final SurfacePostCallback[] tmp = new SurfacePostCallback[callbacks.length + 1];
        System.arraycopy(callbacks, 0, tmp, 0, callbacks.length);
        tmp[callbacks.length] = callback;
        _surface_post_callbacks = tmp;
    }

    abstract public View getView();
    /**
     * Clearing the cache makes the next bindImage call decode and bind each image again for the
     * new surface; the flag then makes later registrations fire immediately.
     */
    public final synchronized void onSurfaceCreated()
    {
        Log.i("TwoDee", "onSurfaceCreated");
        _image_ids_cache.clear();
        _surface_created = true;
        for (int i = 0; i < _surface_created_callbacks.length; ++i) _surface_created_callbacks[i].onSurfaceCreated(this, _context);
    }

    /**
     * Example: width 1080 at scale 2 gives a scaled width of 540 app units.
     */
    public final synchronized void onSurfaceChanged(int width, int height)
    {
        Log.i("TwoDee", "onSurfaceChanged(width=" + width + ", height=" + height + ")");
        _scaled_width = width / _scale;
        _scaled_height = height / _scale;
        for (int i = 0; i < _surface_changed_callbacks.length; ++i) _surface_changed_callbacks[i].onSurfaceChanged(_scaled_width, _scaled_height);
    }

    /**
     * Runs the draw callbacks, then notifies the post thread. A notify that arrives while the post
     * thread is still running its callbacks finds no waiter and is dropped, so post passes can be
     * fewer than frames.
     */
    public final void onSurfaceDraw()
    {
        for (int i = 0; i < _surface_draw_callbacks.length; ++i) _surface_draw_callbacks[i].onSurfaceDraw(this);
        synchronized (_surface_post_thread) { _surface_post_thread.notify(); }
    }

    public final void onSurfacePost()
    {
        for (int i = 0; i < _surface_post_callbacks.length; ++i) _surface_post_callbacks[i].onSurfacePost();
    }

    public abstract void setBackgroundColor(int color);

    /**
     * Returns the cached id for the same resource and flips; for example resource 7 with only
     * flip_x has key "7_y". On OutOfMemoryError the load is retried at half the scale, e.g. 2,
     * then 1, then 0.5, which loadBitmap turns into subsampling. IllegalArgumentException gives
     * up, and a null bitmap caches id 0, which drawImage_native treats as no image.
     */
    public final int bindImage(Context context, int resource_id, boolean flip_x, boolean flip_y)
    {
        final String cache_key = resource_id + (flip_x ? "_" : "x") + (flip_y ? "_" : "y");
        if ( ! _image_ids_cache.containsKey(cache_key) ) {
            Bitmap bitmap = null;
            // The loop ends only on success, a null result or IllegalArgumentException; it keeps
            // halving scale while memory runs out.
            for (float scale = _scale;;) {
                try {
                    bitmap = loadBitmap(context, resource_id, scale, flip_x, flip_y);
                    break;
                } catch (OutOfMemoryError e) {
                    Log.i("TwoDee", "Image " + resource_id + " subsampling");
                    scale /= 2.f;
                } catch (IllegalArgumentException e) {
                    Log.e("TwoDee", "consuming IllegalArgumentException, skipping image " + resource_id);
                    break;
                }
            }
            final int image_id = ( bitmap != null ? bindImage(bitmap) : 0 );
            _image_ids_cache.put(cache_key, image_id);
            return image_id;
        } else return _image_ids_cache.get(cache_key);
    }

    /**
     * Decodes a resource and applies flips and scale in one matrix pass. Example: scale 0.3 gives
     * inSampleSize 3, so the decoder returns a third-size image and scale becomes 0.9 for the
     * matrix. At scale 2 inSampleSize is 1 and the matrix doubles the image.
     */
    private static Bitmap loadBitmap(Context context, int resource_id, float scale, boolean flip_x, boolean flip_y)
    {
        final BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
        // ARGB_4444 uses half the memory of ARGB_8888 per pixel at the cost of colour depth.
        bitmap_options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        bitmap_options.inScaled = false;
        // Below scale 1 the decoder subsamples, e.g. scale 0.25 decodes every 4th pixel and leaves
        // scale 1 for the matrix.
        bitmap_options.inSampleSize = Math.max(1, (int) (1 / scale));
        scale *= bitmap_options.inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource_id, bitmap_options);
        if ( bitmap == null ) return null; // Undecodable data; bindImage yields id 0.
        if ( bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 ) throw new RuntimeException("decoded zero sized bitmap, resource=" + resource_id + " scale=" + scale);
        if ( flip_x || flip_y || scale != 1.f ) {
            final Matrix matrix = new Matrix();
            matrix.setScale((flip_x ? -scale : scale), (flip_y ? -scale : scale));
            // A negative x scale mirrors pixels into negative x; postTranslate shifts them right
            // by the scaled width.
            if ( flip_x ) matrix.postTranslate(bitmap.getWidth() * scale, 0);
            final Bitmap flipped_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Only the transformed copy is returned, so the decoded source is freed here.
            bitmap.recycle();
            bitmap = flipped_bitmap;
        }
        return bitmap;
    }

    abstract int bindImage(Bitmap bitmap);
    /**
     * Converts app units to pixels. width and height are ints, so the compound multiply truncates:
     * width 3 at scale 1.5 becomes 4, and a size that ends up 0 draws nothing.
     */
    public final void drawImage(int image_id, float x, float y, int width, int height)
    {
        final float scale = _scale;
        x *= scale;
        y *= scale;
        width *= scale;
        height *= scale;
        if ( width == 0 || height == 0 ) return;
        drawImage_native(image_id, x, y, width, height);
    }
    abstract protected void drawImage_native(int image_id, float x, float y, int width, int height);

    // Polygon rendering. Use reset, addPolygon as many times as needed to define shape, then call fillPolygon.
    public static final int MAX_POLYGON_SIDES = 16;
    /**
     * x,y pairs already in pixels; room for at most MAX_POLYGON_SIDES vertices.
     */
    private final float[] _polygon_floats = new float[MAX_POLYGON_SIDES*2];
    private int _polygon_sides = 0;
    public final void resetPolygon() { _polygon_sides = 0; }
    /**
     * Call after resetPolygon; each call uses the next pair of slots, so the vertex count must
     * stay within MAX_POLYGON_SIDES.
     */
    public final void addPolygon(float x, float y)
    {
        _polygon_floats[_polygon_sides*2] = x * _scale;
        _polygon_floats[_polygon_sides*2+1] = y * _scale;
        ++_polygon_sides;
    }
    /**
     * The whole buffer is passed with the count; pairs beyond _polygon_sides are leftovers from
     * earlier shapes.
     */
    public final void fillPolygon(int color) { fillPolygon_native(_polygon_floats, _polygon_sides, color); }
    abstract protected void fillPolygon_native(float[] vertices, int num_sides, int color);

    /**
     * Four corners in order around the rectangle, built in the shared polygon buffer, so this must
     * not be called between another shape's addPolygon and fillPolygon.
     */
    public final void fillRect(float x, float y, float width, float height, int color)
    {
        resetPolygon();
        addPolygon(x, y);
        addPolygon(x + width, y);
        addPolygon(x + width, y + height);
        addPolygon(x, y + height);
        fillPolygon(color);
    }

    /**
     * App-unit size, set by onSurfaceChanged and handed to late SurfaceChangedCallback
     * registrants.
     */
    private float _scaled_width = 0;
    private float _scaled_height = 0;
    private final Context _context;
    private final float _scale;

    /**
     * Key is the resource id plus two flip marks; value is the bound image id, or 0 when loading
     * failed.
     */
    private final TreeMap<String, Integer> _image_ids_cache = new TreeMap<String, Integer>();

    private SurfaceCreatedCallback[] _surface_created_callbacks = new SurfaceCreatedCallback[0];
    private SurfaceChangedCallback[] _surface_changed_callbacks = new SurfaceChangedCallback[0];
    private SurfaceDrawCallback[] _surface_draw_callbacks = new SurfaceDrawCallback[0];
    private SurfacePostCallback[] _surface_post_callbacks = new SurfacePostCallback[0];
    /**
     * Set by onSurfaceCreated; while true, newly registered created and changed callbacks fire at
     * once.
     */
    private boolean _surface_created = false;

    // Report frames per second for both draw and post thread. Turn on by calling: dd.logFramesPerSecond(true);
    public static class ReportFramesPerSecond implements SurfaceDrawCallback, SurfacePostCallback
    {
        private static final int REPORT_INTERVAL_MSECS = 15000;
        private final StringBuilder _string_builder = new StringBuilder(40);
        private final Formatter _formatter = new Formatter(_string_builder);
        /**
         * Set by logFramesPerSecond; read on the drawing thread and the post thread.
         */
        private boolean _active = false;
        private int _draw_count = 0;
        private int _post_count = 0;
        private long _last_report_time = 0;

        @Override public void onSurfaceDraw(TwoDee dd)
        {
            if ( _active ) ++_draw_count;
        }

        /**
         * The first pass after activation only starts a window, since _last_report_time is 0.
         * Example: after 16000 ms, 480 draws and 320 posts log draw=30.00 post=20.00; both counts
         * then restart.
         */
        @Override public void onSurfacePost()
        {
            if ( _active ) {
                ++_post_count;
                final long now = SystemClock.uptimeMillis();
                final long msecs = now - _last_report_time;
                if ( msecs > REPORT_INTERVAL_MSECS ) {
                    if ( _last_report_time != 0 ) {
                        final float draw_fps = _draw_count * 1000f / msecs;
                        final float post_fps = _post_count * 1000f / msecs;
                        _string_builder.setLength(0);
                        _string_builder.append("Frames per second:");
                        // The Formatter writes into _string_builder, so both are reused for every
                        // report.
                        _string_builder.append(" draw="); _formatter.format("%5.2f", draw_fps);
                        _string_builder.append(" post="); _formatter.format("%5.2f", post_fps);
                        Log.i("TwoDee", _string_builder.toString());
                    }
                    _draw_count = 0;
                    _post_count = 0;
                    _last_report_time = now;
                }
            }
        }
    }

    // Throttle frames per second to desired rate. Turn on by calling: dd.throttleFramesPerSecond(true);
    public static class ThrottleFramesPerSecond implements SurfaceDrawCallback
    {
        private static final int THROTTLE_FRAME_RATE = 30;
        /**
         * Integer division: 1000 / 30 is 33 ms per frame.
         */
        private static final int THROTTLE_MAX_MSECS = 1000 / THROTTLE_FRAME_RATE;
        private static final int THROTTLE_MIN_MSECS = 2;
        private long _last_draw_time = 0;
        private boolean _active = false;

        /**
         * Sleeps so frames start about 33 ms apart: if 20 ms passed since the last call it sleeps
         * 13, if 40 passed it still sleeps the 2 ms minimum. It runs on the drawing thread,
         * delaying the rest of that frame's callbacks.
         */
        @Override public void onSurfaceDraw(TwoDee dd)
        {
            if ( _active ) {
                final long now = SystemClock.uptimeMillis();
                final int msecs = (int) (now - _last_draw_time);
                try { Thread.sleep(Math.max(THROTTLE_MAX_MSECS - msecs, THROTTLE_MIN_MSECS)); } catch (InterruptedException e) { }
                _last_draw_time = now;
            }
        }
    }

    private ReportFramesPerSecond _report_frames_per_second = null;
    private ThrottleFramesPerSecond _throttle_frames_per_second = null;
    private boolean _thread_running = true;
    /**
     * Waits for each notify from onSurfaceDraw or onDestroy, then runs one post pass;
     * _thread_running is checked only between passes.
     */
    private final Thread _surface_post_thread = new Thread()
    {
        @Override public void run()
        {
            while ( _thread_running ) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Log.w("TwoDee", "post thread interrupted");
                    }
                }
                onSurfacePost();
            }
        }
    };
}
