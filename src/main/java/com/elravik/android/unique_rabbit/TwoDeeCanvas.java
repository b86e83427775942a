/*
 * Implements the drawing layer with a SurfaceView whose Canvas is drawn on a dedicated render
 * thread. Surface holder events feed the base class: creation starts the render thread, a change
 * records the pixel size, and destruction stops and joins it. Each render loop pass locks the
 * canvas, calls draw, which fills the background and runs the frame's draw callbacks, then posts
 * it. Bitmaps are kept in a list whose index plus one is the image id, and y is flipped so callers
 * place things from the bottom edge.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

public class TwoDeeCanvas extends TwoDee implements SurfaceHolder.Callback
{
    @Override public View getView() { return _view; }

    @Override public void onPause() // Stop render loop.
    {
        Log.i("TwoDeeCanvas", "onPause");
        super.onPause();
        if ( _render_thread != null ) _render_thread.onPause();
    }

    @Override public void onResume() // Restart any threads we might have paused.
    {
        Log.i("TwoDeeCanvas", "onResume");
        super.onResume();
        if ( _render_thread != null ) _render_thread.onResume();
    }

    /**
     * The render thread is joined before the bitmaps are recycled, so no frame is still drawing
     * one of them.
     */
    @Override public void onDestroy()
    {
        Log.i("TwoDeeCanvas", "onDestroy");
        super.onDestroy();
        stopRenderThread();
        for (Bitmap bitmap : _bitmaps) bitmap.recycle();
        _bitmaps.clear();
    }

    /**
     * The holder calls back into this object, which drives the whole surface lifecycle.
     */
    public TwoDeeCanvas(Context context, float scale)
    {
        super(context, scale);
        _view = new SurfaceView(context);
        _view.getHolder().addCallback(this);
        _background_color.setStyle(Paint.Style.FILL);
        _path.setFillType(Path.FillType.WINDING);
        _path_color.setStyle(Paint.Style.FILL);
    }

    /**
     * Base creation callbacks run before the render thread exists, so they can bind images ahead
     * of the first frame.
     */
    @Override public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i("TwoDeeCanvas", "onSurfaceCreated");
        super.onSurfaceCreated();
        _render_thread = new MyRenderThread(this);
        _render_thread.start();
    }

    /**
     * Synchronized with draw, so the size fields change only between frames.
     */
    @Override public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.i("TwoDeeCanvas", "onSurfaceChanged(width=" + width + ", height=" + height + ")");
        _screen_height = height;
        _screen_size.set(0, 0, width, height);
        super.onSurfaceChanged(width, height);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i("TwoDeeCanvas", "onSurfaceDestroyed");
        stopRenderThread();
    }

    /**
     * finish also wakes a paused loop; join then waits for the current frame to be posted, so the
     * surface is no longer locked when this returns.
     */
    private void stopRenderThread()
    {
        if ( _render_thread != null ) {
            _render_thread.finish();
            try {
                _render_thread.join();
                Log.w("TwoDeeCanvas", "render thread exited");
            } catch (InterruptedException e) {
                Log.w("TwoDeeCanvas", "render thread join interrupted");
            }
            _render_thread = null;
        }
    }

    /**
     * Runs on the render thread. _canvas is only valid for the duration of this call. Synchronized
     * with surfaceChanged, so a frame sees the old or the new size, never a mix.
     */
    public synchronized void draw(Canvas canvas)
    {
        canvas.drawRect(_screen_size, _background_color);
        _canvas = canvas;
        super.onSurfaceDraw();
        _canvas = null;
    }

    /**
     * The first bitmap bound gets id 1 and is stored at index 0.
     */
    @Override public int bindImage(Bitmap bitmap)
    {
        _bitmaps.add(bitmap);
        return _bitmaps.size(); // Yes, zero is not a valid image id.
    }

    @Override public void setBackgroundColor(int color)
    {
        _background_color.setColor(color);
    }

    /**
     * Example: screen height 800, y 100 and height 50 give a canvas top of 650, so the image spans
     * 650 to 700 measured from the top.
     */
    @Override protected void drawImage_native(int image_id, float x, float y, int width, int height)
    {
        if ( image_id == 0 ) return; // No image bound.
        y = _screen_height - (height + y); // Flip to canvas coordinates, origin at top.
        final Bitmap bitmap = _bitmaps.get(image_id - 1);
        _bitmap_src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        _bitmap_dst.set(x, y, x + width, y + height);
        _canvas.drawBitmap(bitmap, _bitmap_src, _bitmap_dst, null);
    }

    /**
     * Needs at least one vertex, since vertices[0] and vertices[1] are read; each y is flipped
     * against the screen height, and filling the path closes it.
     */
    @Override protected void fillPolygon_native(float[] vertices, int num_sides, int color)
    {
        _path_color.setColor(color);
        // Use persistent path but note we have to rewind it for reuse.
        final Path path = _path;
        final int screen_height = _screen_height;
        path.rewind();
        path.moveTo(vertices[0], screen_height - vertices[1]);
        for (int i = 2; i < num_sides*2; i += 2) path.lineTo(vertices[i], screen_height - vertices[i+1]);
        _canvas.drawPath(path, _path_color);
    }

    private final SurfaceView _view;
    private MyRenderThread _render_thread;
    private int _screen_height = 0;
    private Canvas _canvas = null; // Set and reset during draw call.

    private final ArrayList<Bitmap> _bitmaps = new ArrayList<Bitmap>();

    private final Rect _screen_size = new Rect(); // Used to fill the background.
    private final Paint _background_color = new Paint();
    private final Rect _bitmap_src = new Rect();
    private final RectF _bitmap_dst = new RectF();
    private final Path _path = new Path();
    private final Paint _path_color = new Paint();

    /**
     * finish, onPause and onResume change state under the thread's own lock and notifyAll to wake
     * a waiting loop.
     */
    private static class MyRenderThread extends Thread
    {
        private boolean _alive = true;
        private boolean _paused = false;
        private final TwoDeeCanvas _dd;
        private final SurfaceHolder _surface_holder;

        public MyRenderThread(TwoDeeCanvas dd)
        {
            _dd = dd;
            _surface_holder = dd._view.getHolder();
        }

        public synchronized void finish()
        {
            Log.i("TwoDeeCanvas", "render thread finish");
            _alive = false;
            notifyAll();
        }

        public synchronized void onPause()
        {
            Log.i("TwoDeeCanvas", "render thread pause");
            _paused = true;
            notifyAll();
        }

        public synchronized void onResume()
        {
            Log.i("TwoDeeCanvas", "render thread resume");
            _paused = false;
            notifyAll();
        }

        @Override public void run()
        {
            Log.i("TwoDeeCanvas", "render thread started");
            // A paused loop goes back to the top after each wakeup, so finish ends it and resume
            // returns to drawing.
            while ( _alive ) {
                synchronized (this) {
                    if ( _paused ) {
                        try {
                            Log.i("TwoDeeCanvas", "render thread waiting for resume");
                            wait();
                        } catch (InterruptedException e) {
                            Log.w("TwoDeeCanvas", "render thread wait interrupted");
                        }
                        Log.i("TwoDeeCanvas", "render thread notified");
                        continue;
                    }
                }
                Canvas canvas = _surface_holder.lockCanvas();
                // Assume canvas will be null during transitional states.
                if ( canvas != null ) {
                    _dd.draw(canvas);
                    // Every non-null lockCanvas is paired with unlockCanvasAndPost, which shows
                    // the frame and releases the surface.
                    _surface_holder.unlockCanvasAndPost(canvas);
                }
            }
            Log.i("TwoDeeCanvas", "render thread finished");
        }
    }
}
