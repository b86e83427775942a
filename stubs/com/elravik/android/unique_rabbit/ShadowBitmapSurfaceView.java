package com.elravik.android.unique_rabbit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface under Robolectric, whose own SurfaceView holder never creates a
 * surface and hands out no canvas. When the view is attached this one creates a bitmap surface of
 * the display's size and tells the holder's callbacks (surfaceCreated, surfaceChanged). Its
 * lockCanvas hands out a Canvas over that bitmap once per frame that the host asks for through
 * frame(), and otherwise returns null after a short wait, so a render loop neither spins a core
 * nor blocks its own shutdown.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
  private final BitmapHolder _holder = new BitmapHolder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return _holder;
  }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
    _holder.create(metrics.widthPixels, metrics.heightPixels);
  }

  public BitmapHolder getBitmapHolder() {
    return _holder;
  }

  public static class BitmapHolder extends FakeSurfaceHolder {
    private static final long WAIT_MSECS = 1000;
    private Bitmap _bitmap = null;
    private int _requested = 0;
    private int _drawn = 0;
    private long _last_lock = 0;
    private final int[] _posts = new int[1];
    private Thread _post_thread = null;
    private final TwoDee.SurfacePostCallback _counter = new TwoDee.SurfacePostCallback() {
      @Override public void onSurfacePost() {
        synchronized (_posts) { _posts[0]++; _posts.notifyAll(); }
      }
    };

    void create(int width, int height) {
      _bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      for (Callback callback : getCallbacks()) {
        callback.surfaceCreated(this);
        callback.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
      }
    }

    public Bitmap getBitmap() {
      return _bitmap;
    }

    @Override
    public synchronized Canvas lockCanvas() {
      _last_lock = System.currentTimeMillis();
      if (_requested == _drawn) {
        try { wait(10); } catch (InterruptedException e) { return null; }
      }
      return (_requested > _drawn && _bitmap != null) ? new Canvas(_bitmap) : null;
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
      _drawn = _requested;
      notifyAll();
    }

    /**
     * Whether a render loop asks for canvases (it does every 10 ms unless paused or stopped),
     * allowing it a short while to show up.
     */
    private synchronized boolean rendering() {
      long deadline = System.currentTimeMillis() + 300;
      while (System.currentTimeMillis() - _last_lock >= 100) {
        if (System.currentTimeMillis() > deadline) {
          return false;
        }
        try { wait(10); } catch (InterruptedException e) { return false; }
      }
      return true;
    }

    /**
     * Draws one frame at the current clock and waits until the TwoDee post pass that it starts
     * has run; does nothing where no render loop is running.
     */
    public void frame() {
      if (!rendering()) {
        return;
      }
      if (_post_thread == null) {
        _post_thread = postThread();
      }
      Thread post_thread = _post_thread;
      awaitWaiting(post_thread);
      int posts;
      synchronized (_posts) {
        posts = _posts[0];
      }
      long deadline = System.currentTimeMillis() + WAIT_MSECS;
      synchronized (this) {
        _requested++;
        notifyAll();
        while (_drawn < _requested && System.currentTimeMillis() < deadline) {
          try { wait(10); } catch (InterruptedException e) { return; }
        }
      }
      synchronized (_posts) {
        while (_posts[0] == posts && System.currentTimeMillis() < deadline) {
          try { _posts.wait(10); } catch (InterruptedException e) { return; }
        }
      }
      awaitWaiting(post_thread);
    }

    private static void awaitWaiting(Thread thread) {
      long deadline = System.currentTimeMillis() + WAIT_MSECS;
      while (thread != null && thread.getState() != Thread.State.WAITING && thread.isAlive()
          && System.currentTimeMillis() < deadline) {
        Thread.yield();
      }
    }

    /**
     * The post thread of the TwoDee that draws on this holder, once a post callback that counts
     * its passes is registered there.
     */
    private Thread postThread() {
      for (Callback callback : getCallbacks()) {
        if (callback instanceof TwoDee) {
          TwoDee dd = (TwoDee) callback;
          dd.addSurfacePostCallback(_counter);
          try {
            Field field = TwoDee.class.getDeclaredField("_surface_post_thread");
            field.setAccessible(true);
            return (Thread) field.get(dd);
          } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
          }
        }
      }
      return null;
    }
  }
}
