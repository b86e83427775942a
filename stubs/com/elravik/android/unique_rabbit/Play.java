package com.elravik.android.unique_rabbit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the phone around the app under Robolectric: a launcher that starts UniqueRabbit in
 * a landscape display, plays the activity manager's hand-over (starts each activity that the app
 * starts, delivers a finished activity's result to its caller and resumes it) and takes the
 * user's input as steps. After each step it prints the screen's name and the texts it shows.
 *
 * mvn -q test -Dtest=Play -Dsteps="click splash_button_id_new_game; wait 1000"
 *
 * Steps, separated by ';':
 *   click ID              click the view with that id name, in the open dialog or the screen
 *   row N                 pick row N (counted from 1) of the screen's list
 *   menu ID               choose that options-menu item
 *   key NAME              press and release KEYCODE_NAME (hold NAME, release NAME: one of the two)
 *   touch X Y, lift X Y   put a finger down at, or lift it from, pixel X Y
 *   back                  the Back key
 *   wait MS               let MS ms of game time pass, a frame each 16 ms
 *   recreate              recreate the screen, as on rotation
 *   screen off, screen on the power button: the screen pauses and stops, then restarts and resumes
 *   screenshot FILE       save what the screen shows as a PNG
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
  public static final int FRAME_MSECS = 16;
  private static final long SETTLE_MSECS = 20000;

  private static class Screen {
    ActivityController<? extends Activity> _controller;
    int _request_code;
    boolean _stopped = false;
  }

  private final ArrayDeque<Screen> _screens = new ArrayDeque<Screen>();
  private PrintStream _out = System.out;

  @Test
  public void play() {
    ShadowLog.stream = System.out;
    start();
    for (String step : System.getProperty("steps", "").split(";")) {
      if (!step.trim().isEmpty()) {
        step(step);
      }
    }
  }

  public Play quiet() {
    _out = null;
    return this;
  }

  public Play start() {
    push(Robolectric.buildActivity(UniqueRabbit.class), -1);
    settle();
    print("start");
    return this;
  }

  public Play steps(String... lines) {
    for (String line : lines) {
      step(line);
    }
    return this;
  }

  public Play step(String line) {
    String[] w = line.trim().split("\\s+");
    switch (w[0]) {
      case "click": click(w[1]); break;
      case "row": row(Integer.parseInt(w[1])); break;
      case "menu": menu(w[1]); break;
      case "key": key(w[1], KeyEvent.ACTION_DOWN); key(w[1], KeyEvent.ACTION_UP); break;
      case "hold": key(w[1], KeyEvent.ACTION_DOWN); break;
      case "release": key(w[1], KeyEvent.ACTION_UP); break;
      case "touch": touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
      case "lift": touch(MotionEvent.ACTION_UP, Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
      case "back": key("BACK", KeyEvent.ACTION_DOWN); key("BACK", KeyEvent.ACTION_UP); break;
      case "wait": pass(Integer.parseInt(w[1])); break;
      case "recreate": _screens.peek()._controller.recreate(); break;
      case "screen": if (w[1].equals("off")) _screens.peek()._controller.pause().stop(); else _screens.peek()._controller.restart().resume(); break;
      case "screenshot": screenshot(w[1]); break;
      default: throw new IllegalArgumentException("unknown step: " + line);
    }
    settle();
    print(line.trim());
    return this;
  }

  public Activity top() {
    return _screens.peek()._controller.get();
  }

  /**
   * The top screen's open dialog, or null.
   */
  public Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog == null || !dialog.isShowing()) {
      return null;
    }
    Context context = dialog.getContext();
    while (context instanceof ContextWrapper && context != top()) {
      context = ((ContextWrapper) context).getBaseContext();
    }
    return context == top() ? dialog : null;
  }

  /**
   * The bitmap surface of the top screen, or null where it has none.
   */
  public ShadowBitmapSurfaceView.BitmapHolder surface() {
    SurfaceView view = find(top().getWindow().getDecorView(), SurfaceView.class);
    return view == null ? null : ((ShadowBitmapSurfaceView) Shadow.extract(view)).getBitmapHolder();
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private View view(String id_name) {
    int id = top().getResources().getIdentifier(id_name, "id", top().getPackageName());
    if (id == 0) {
      id = top().getResources().getIdentifier(id_name, "id", "android");
    }
    Dialog dialog = dialog();
    View view = dialog != null ? dialog.findViewById(id) : top().findViewById(id);
    if (view == null || !view.isShown()) {
      throw new IllegalStateException("no view " + id_name + " shows on " + top().getClass().getSimpleName());
    }
    return view;
  }

  private void click(String id_name) {
    view(id_name).performClick();
  }

  private void row(int n) {
    ListView list = (ListView) view("list");
    ListAdapter adapter = list.getAdapter();
    int position = n - 1;
    if (!adapter.isEnabled(position)) {
      say("row " + n + " can't be picked");
      return;
    }
    list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
  }

  private void menu(String id_name) {
    Activity activity = top();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    MenuItem item = menu.findItem(activity.getResources().getIdentifier(id_name, "id", activity.getPackageName()));
    if (item == null) {
      throw new IllegalStateException("no menu item " + id_name);
    }
    say("menu " + item.getTitle() + (activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) ? "" : " not handled"));
  }

  private void key(String name, int action) {
    long now = SystemClock.uptimeMillis();
    KeyEvent event = new KeyEvent(now, now, action, KeyEvent.keyCodeFromString("KEYCODE_" + name), 0);
    Dialog dialog = dialog();
    if (dialog != null) {
      dialog.dispatchKeyEvent(event);
    } else {
      top().dispatchKeyEvent(event);
    }
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    Dialog dialog = dialog();
    if (dialog != null) {
      dialog.dispatchTouchEvent(event);
    } else {
      top().dispatchTouchEvent(event);
    }
    event.recycle();
  }

  /**
   * Moves the clock a frame at a time; where the top screen renders, each step draws one frame and
   * runs the game's post pass on it.
   */
  public void pass(int msecs) {
    for (int t = 0; t < msecs; t += FRAME_MSECS) {
      shadowOf(Looper.getMainLooper()).idleFor(FRAME_MSECS, TimeUnit.MILLISECONDS);
      ShadowBitmapSurfaceView.BitmapHolder surface = surface();
      if (surface != null) {
        surface.frame();
      }
      handOver();
    }
  }

  private void screenshot(String file) {
    ShadowBitmapSurfaceView.BitmapHolder surface = surface();
    Bitmap bitmap;
    if (surface != null) {
      bitmap = surface.getBitmap();
    } else {
      View decor = top().getWindow().getDecorView();
      bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void push(ActivityController<? extends Activity> controller, int request_code) {
    Screen screen = new Screen();
    screen._controller = controller;
    screen._request_code = request_code;
    _screens.push(screen);
    controller.setup();
  }

  /**
   * Starts what the app started and returns finished screens' results to their callers, until
   * nothing is left to hand over.
   */
  private void handOver() {
    for (;;) {
      Activity activity = top();
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null) {
        Screen caller = _screens.peek();
        caller._controller.pause();
        Class<? extends Activity> type;
        try {
          type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
        push(Robolectric.buildActivity(type, started.intent), started.requestCode);
        if (!top().getWindow().isFloating()) {
          caller._controller.stop();
          caller._stopped = true;
        }
      } else if (activity.isFinishing() && _screens.size() > 1) {
        Screen done = _screens.pop();
        Screen caller = _screens.peek();
        done._controller.pause();
        if (caller._stopped) {
          caller._controller.restart();
          caller._stopped = false;
        }
        if (done._request_code >= 0) {
          shadowOf(caller._controller.get()).callOnActivityResult(done._request_code,
              shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        caller._controller.resume();
        done._controller.stop().destroy();
      } else {
        return;
      }
    }
  }

  /**
   * Runs the main thread's due work and waits for background loading, handing over as it goes.
   */
  private void settle() {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    long deadline = System.currentTimeMillis() + SETTLE_MSECS;
    for (;;) {
      shadowOf(Looper.getMainLooper()).idle();
      handOver();
      if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
        shadowOf(Looper.getMainLooper()).idle();
        handOver();
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        say("still loading");
        return;
      }
      try { Thread.sleep(2); } catch (InterruptedException e) { return; }
    }
  }

  private void say(String text) {
    if (_out != null) {
      _out.println("  " + text);
    }
  }

  private void print(String step) {
    if (_out == null) {
      return;
    }
    Activity activity = top();
    _out.println("== " + step + " -> " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
    texts(activity.getWindow().getDecorView(), "  ");
    Dialog dialog = dialog();
    if (dialog != null) {
      _out.println("  dialog:");
      texts(dialog.getWindow().getDecorView(), "    ");
    }
  }

  private void texts(View view, String indent) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof AdapterView) {
      ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        Object item = adapter.getItem(i);
        String state = item instanceof TwoStatePreference ? (((TwoStatePreference) item).isChecked() ? " [on]" : " [off]") : "";
        _out.println(indent + "row " + (i + 1) + ": " + item + state + (adapter.isEnabled(i) ? "" : " (can't be picked)"));
      }
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      String text = ((TextView) view).getText().toString();
      _out.println(indent + (view instanceof Button ? "[" + text + "]" : text));
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts(group.getChildAt(i), indent);
      }
    }
  }
}
