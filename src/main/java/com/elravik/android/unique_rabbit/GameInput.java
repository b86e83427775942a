/*
 * Turns key and touch events into GameLogic actions and draws on-screen touch controls that
 * reflect the current action. Key events update a set of pressed-key flags and send either the
 * pressed direction or a combined action worked out from those flags; touch events map the
 * pointer's position to a screen zone through getControl. loadPreferences sets the control scale,
 * and onSurfaceChanged stores the surface size; each then rebuilds the six control polygons that
 * onSurfaceDraw fills. Until onSurfaceChanged has run, the stored surface size is zero, so every
 * polygon vertex is at the origin.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/*
 * GameInput monitors keyboard and touch events and converts them to actions for the game logic.
 * Actions: GameLogic.ACTION_IDLE, ACTION_LEFT, ACTION_RIGHT and ACTION_JUMP.
 */
public class GameInput
    implements View.OnKeyListener, View.OnTouchListener, TwoDee.SurfaceChangedCallback, TwoDee.SurfaceDrawCallback
{
    // Configs.
    private boolean _key_enabled = true;
    /**
     * Cleared by loadPreferences on TV devices; onTouch and onSurfaceDraw do nothing while it is
     * false.
     */
    private boolean _touch_enabled = true;

    // Dependencies.
    private final GameLogic _game_logic;
    /**
     * Raw display pixels, fixed at construction. getControl hit-tests against them, and
     * computeControlPolygons uses the height to turn a 16-pixel margin into surface units.
     */
    private final int _display_width;
    private final int _display_height;
    private final int _touch_controls_color;
    private final int _touch_active_color;
    private final int _touch_background_color;

    // State.
    private boolean _key_left = false;
    /**
     * Each flag is true while its key is held. Flags change only through onKey and reset.
     */
    private boolean _key_right = false;
    private boolean _key_jump = false;
    /**
     * Records whether left was pressed more recently than right, so a left-plus-right hold
     * resolves to the later key.
     */
    private boolean _key_left_last = false;
    /**
     * Surface size in drawing units, as passed to onSurfaceChanged; it is zero until that call.
     */
    private float _scaled_width;
    private float _scaled_height;
    /**
     * Fraction of the height given to one control band; loadPreferences picks NORMAL_SCALE or
     * XL_SCALE.
     */
    private float _touch_controls_scale = NORMAL_SCALE;
    /**
     * Each array holds seven interleaved x,y vertices. The _bg arrays are the same arrows grown
     * outward by layer or diag to form a border.
     */
    private final float[] _control_left_bg = new float[CONTROL_POLYGON_LENGTH];
    private final float[] _control_left = new float[CONTROL_POLYGON_LENGTH];
    private final float[] _control_right_bg = new float[CONTROL_POLYGON_LENGTH];
    private final float[] _control_right = new float[CONTROL_POLYGON_LENGTH];
    private final float[] _control_up_bg = new float[CONTROL_POLYGON_LENGTH];
    private final float[] _control_up = new float[CONTROL_POLYGON_LENGTH];

    // Constants.
    private static final int CONTROL_POLYGON_LENGTH = 7 * 2;
    /**
     * A control band is a quarter of the height, or a third with XL_SCALE.
     */
    private static final float NORMAL_SCALE = 0.25f;
    private static final float XL_SCALE = 0.33f;

    /**
     * Constructor.
     */
    public GameInput(Context context, GameLogic game_logic)
    {
        // Dependencies.
        _game_logic   = game_logic;
        // Read once, so these final fields keep the display size from construction time.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        _display_width  = metrics.widthPixels;
        _display_height = metrics.heightPixels;
        _touch_controls_color    = context.getResources().getColor(R.color.touch_controls);
        _touch_active_color      = context.getResources().getColor(R.color.touch_active);
        _touch_background_color  = context.getResources().getColor(R.color.touch_background);
    }

    /**
     * Load preferences from the context.
     */
    public void loadPreferences(Context context)
    {
        // The touch-XL preference selects the larger scale.
        if (SettingsActivity.getBoolean(context, SettingsActivity.KEY_TOUCH_XL)) {
            _touch_controls_scale = XL_SCALE;
        } else {
            _touch_controls_scale = NORMAL_SCALE;
        }
        // Rebuilds the polygons for the new scale; with no surface size yet they stay at the
        // origin.
        computeControlPolygons();
        // On a TV device, touch input and touch drawing are switched off and keys are kept on.
        if(isGoogleTV(context))
        {
            _touch_enabled = false;
            _key_enabled = true;
        }
    }

    /**
     * Reset the internal state.
     */
    public void reset()
    {
        // Only the flags are cleared; no action is sent to GameLogic.
        _key_left = false;
        _key_right = false;
        _key_jump = false;
        _key_left_last = false;
    }

    /**
     * Handle keyboard events.
     */
    @Override public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean is_handled = false;
        // System keys are ignored, except the camera key, which also gets past the _key_enabled
        // check.
        if ( ! event.isSystem()  ||  keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (_key_enabled  ||  keyCode == KeyEvent.KEYCODE_CAMERA) {
                // Map letter keys onto the d-pad.
                switch (keyCode) {
                // Q and O act as left, and W and P act as right. Any other key that gets this far
                // is treated as jump.
                case KeyEvent.KEYCODE_Q: case KeyEvent.KEYCODE_O:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case KeyEvent.KEYCODE_W: case KeyEvent.KEYCODE_P:
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                }
                // A key-down sets its flag and sends that action directly, without looking at
                // other held keys, so auto-repeat downs resend it too.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        _key_right = true;
                        _key_left_last = false;
                        _game_logic.handleAction(GameLogic.ACTION_RIGHT);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        _key_left = true;
                        _key_left_last = true;
                        _game_logic.handleAction(GameLogic.ACTION_LEFT);
                        break;
                    default:
                        _key_jump = true;
                        _game_logic.handleAction(GameLogic.ACTION_JUMP);
                        break;
                    }
                    is_handled = true;
                } else {
                    // Update state.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // On key-up, the flag for that key is cleared, and any key that is not
                        // left or right clears jump. Other actions skip this step but still resend
                        // the combined action.
                        switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            _key_right = false;
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            _key_left = false;
                            break;
                        default:
                            _key_jump = false;
                            break;
                        }
                    }
                    // Pass action to engine.
                    int action = GameLogic.ACTION_IDLE;
                    // Jump wins over direction. For example, hold left and then right:
                    // _key_left_last is false, so the result is RIGHT; release right and only left
                    // remains, giving LEFT; release left too and the result is IDLE.
                    if (_key_jump) {
                        action = GameLogic.ACTION_JUMP;
                    } else if (_key_left  &&  _key_right) {
                        action = _key_left_last ? GameLogic.ACTION_LEFT : GameLogic.ACTION_RIGHT;
                    } else if (_key_left) {
                        action = GameLogic.ACTION_LEFT;
                    } else if (_key_right) {
                        action = GameLogic.ACTION_RIGHT;
                    }
                    _game_logic.handleAction(action);
                    is_handled = true;
                }
            }
        }
        return is_handled;
    }

    /**
     * Get the control associated with the given coordinates.
     */
    private int getControl(float x, float y)
    {
        // Is this a left/right control?
        float height = _display_height * _touch_controls_scale;
        // Example display 800x480 at scale 0.25: height is 120. A touch at (100,400) lies in the
        // bottom band (80<120) and x<240, so it is LEFT; (150,400) is RIGHT; (500,100) falls
        // outside the band and 500>400, so it is JUMP; (300,100) is IDLE.
        if (_display_height - y < height  &&  x < 2 * height) {
            return x < height ? GameLogic.ACTION_LEFT : GameLogic.ACTION_RIGHT;
        }
        // Otherwise the right half of the screen is the jump control.
        return x > _display_width / 2 ? GameLogic.ACTION_JUMP : GameLogic.ACTION_IDLE;
    }

    /**
     * Handle touch events.
     */
    @Override public boolean onTouch(View v, MotionEvent event)
    {
        boolean is_handled = false;
        if (_touch_enabled) {
            // Masking strips the pointer-index bits, leaving the plain action code.
            final int action_masked = event.getAction() & MotionEvent.ACTION_MASK;
            final int pointer_index;
            // Before API 8 the pointer index is read from the action bits of POINTER_DOWN/UP, and
            // other actions use the first pointer, index 0. Either way the value is passed to
            // getX/getY as the pointer's index.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                switch (action_masked) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // On older APIs the pointer index sits in the action's high bits.
                    pointer_index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    break;
                default:
                    pointer_index = 0;
                    break;
                }
            } else {
                // For ACTION_MOVE and other non-pointer actions this index is 0, so only the first
                // pointer's position is tested.
                pointer_index = event.getActionIndex();
            }
            final int control;
            try {
                // getX and getY throw IllegalArgumentException for an out-of-range index; the
                // catch then returns false.
                control = getControl(event.getX(pointer_index), event.getY(pointer_index));
            } catch (IllegalArgumentException ex) {
                // Invalid pointer; leave the event unhandled.
                return is_handled;
            }
            switch (action_masked) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                // While a pointer moves, its current zone is resent. Sliding off a control gives
                // ACTION_IDLE.
                _game_logic.handleAction(control);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Releasing the jump control does not clear the action.
                if (control != GameLogic.ACTION_JUMP) {
                    _game_logic.handleAction(GameLogic.ACTION_IDLE);
                }
                break;
            default:
                break;
            }
            // Every action is reported as handled while touch is on, including ones the switch
            // ignores.
            is_handled = true;
        }
        return is_handled;
    }

    @Override public void onSurfaceChanged(float width, float height)
    {
        // Stored in the drawing units used by TwoDee, which may differ from display pixels.
        _scaled_width = width;
        _scaled_height = height;
        computeControlPolygons();
    }

    /**
     * Compute the size of the touch controls, based on the display size.
     */
    private void computeControlPolygons()
    {
        // The margin is 16 display pixels scaled to surface units, and layer is a quarter of it.
        // diag is layer·√2, so the border keeps about the width of layer along the 45° arrow
        // edges. Example: surface and display height 480, scale 0.25 give height 120, pad 16,
        // layer 4 and diag ≈5.66.
        float height = _scaled_height * _touch_controls_scale;
        float pad    = 16f * _scaled_height / _display_height;
        float layer  = pad / 4f;
        float diag   = FloatMath.sqrt(2f * layer * layer);
        float x1;
        float y1;
        float x2;
        float y2;

        // Left/right buttons.
        final float w = height - 2*pad;
        // Buttons are square, as wide as the band minus a margin on each side; with the numbers
        // above, w = 88.
        final float h = w;
        x1 = pad;
        y1 = pad;
        // Outline of the left arrow: the tip moves out by diag, and the stem and head edges move
        // out by layer.
        _control_left_bg[ 0] = x1 + 0    - diag;  _control_left_bg[ 1] = y1 + h/2;
        _control_left_bg[ 2] = x1 + w/2  + layer; _control_left_bg[ 3] = y1 + h + diag + layer;
        _control_left_bg[ 4] = x1 + w/2  + layer; _control_left_bg[ 5] = y1 + 3*h/4 + layer;
        _control_left_bg[ 6] = x1 + w    + layer; _control_left_bg[ 7] = y1 + 3*h/4 + layer;
        _control_left_bg[ 8] = x1 + w    + layer; _control_left_bg[ 9] = y1 + h/4   - layer;
        _control_left_bg[10] = x1 + w/2  + layer; _control_left_bg[11] = y1 + h/4   - layer;
        _control_left_bg[12] = x1 + w/2  + layer; _control_left_bg[13] = y1 - diag  - layer;
        // The left arrow's tip is at x1, vertically centred. The head spans the full height at
        // w/2, and the stem runs from h/4 to 3h/4 out to w.
        _control_left[ 0] = x1 + 0;    _control_left[ 1] = y1 + h/2;
        _control_left[ 2] = x1 + w/2;  _control_left[ 3] = y1 + h;
        _control_left[ 4] = x1 + w/2;  _control_left[ 5] = y1 + 3*h/4;
        _control_left[ 6] = x1 + w;    _control_left[ 7] = y1 + 3*h/4;
        _control_left[ 8] = x1 + w;    _control_left[ 9] = y1 + h/4;
        _control_left[10] = x1 + w/2;  _control_left[11] = y1 + h/4;
        _control_left[12] = x1 + w/2;  _control_left[13] = y1 + 0;

        // The right button sits one button plus two margins right of the left one; with the
        // numbers above, x2 = 16 + 88 + 32 = 136.
        x2 = x1 + w + 2*pad;
        y2 = y1;
        // This mirrors the left arrow, with the tip at x2 + w.
        _control_right_bg[ 0] = x2 + w + diag;  _control_right_bg[ 1] = y2 + h/2;
        _control_right_bg[ 2] = x2 + w/2 - layer; _control_right_bg[ 3] = y2 - diag  - layer;
        _control_right_bg[ 4] = x2 + w/2 - layer; _control_right_bg[ 5] = y2 + h/4   - layer;
        _control_right_bg[ 6] = x2 + 0   - layer; _control_right_bg[ 7] = y2 + h/4   - layer;
        _control_right_bg[ 8] = x2 + 0   - layer; _control_right_bg[ 9] = y2 + 3*h/4 + layer;
        _control_right_bg[10] = x2 + w/2 - layer; _control_right_bg[11] = y2 + 3*h/4 + layer;
        _control_right_bg[12] = x2 + w/2 - layer; _control_right_bg[13] = y2 + h + diag + layer;
        _control_right[ 0] = x2 + w;    _control_right[ 1] = y2 + h/2;
        _control_right[ 2] = x2 + w/2;  _control_right[ 3] = y2 + 0;
        _control_right[ 4] = x2 + w/2;  _control_right[ 5] = y2 + h/4;
        _control_right[ 6] = x2 + 0;    _control_right[ 7] = y2 + h/4;
        _control_right[ 8] = x2 + 0;    _control_right[ 9] = y2 + 3*h/4;
        _control_right[10] = x2 + w/2;  _control_right[11] = y2 + 3*h/4;
        _control_right[12] = x2 + w/2;  _control_right[13] = y2 + h;

        // Jump button.
        x2 = _scaled_width - (w + pad);
        y2 = y1;
        // Background polygon, larger than the arrow.
        _control_up_bg[ 0] = x2 + w/2;  _control_up_bg[ 1] = y2 + w + diag;
        _control_up_bg[ 2] = x2 + w    + diag + layer; _control_up_bg[ 3] = y2 + w/2 - layer;
        _control_up_bg[ 4] = x2 + 3*w/4 + layer; _control_up_bg[ 5] = y2 + w/2 - layer;
        _control_up_bg[ 6] = x2 + 3*w/4 + layer; _control_up_bg[ 7] = y2 - layer;
        _control_up_bg[ 8] = x2 + w/4   - layer; _control_up_bg[ 9] = y2 - layer;
        _control_up_bg[10] = x2 + w/4   - layer; _control_up_bg[11] = y2 + w/2 - layer;
        _control_up_bg[12] = x2 - diag  - layer; _control_up_bg[13] = y2 + w/2 - layer;
        // Arrow polygon.
        _control_up[ 0] = x2 + w/2;   _control_up[ 1] = y2 + w;
        _control_up[ 2] = x2 + w;     _control_up[ 3] = y2 + w/2;
        _control_up[ 4] = x2 + 3*w/4; _control_up[ 5] = y2 + w/2;
        _control_up[ 6] = x2 + 3*w/4; _control_up[ 7] = y2 + 0;
        _control_up[ 8] = x2 + w/4;   _control_up[ 9] = y2 + 0;
        _control_up[10] = x2 + w/4;   _control_up[11] = y2 + w/2;
        _control_up[12] = x2 + 0;     _control_up[13] = y2 + w/2;
    }

    @Override public void onSurfaceDraw(TwoDee two_dee)
    {
        if (_touch_enabled) {
            // Draw the control polygons.
            final int action = _game_logic.getStickyAction();
            // Each polygon is drawn by reset, seven vertex adds and a fill. Each background is
            // filled before its arrow so the arrow is drawn on top of it.
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_left_bg[i], _control_left_bg[i + 1]);
            two_dee.fillPolygon(_touch_background_color);
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_left[i], _control_left[i + 1]);
            two_dee.fillPolygon((action == GameLogic.ACTION_LEFT) ? _touch_active_color : _touch_controls_color);
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_right_bg[i], _control_right_bg[i + 1]);
            two_dee.fillPolygon(_touch_background_color);
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_right[i], _control_right[i + 1]);
            two_dee.fillPolygon((action == GameLogic.ACTION_RIGHT) ? _touch_active_color : _touch_controls_color);
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_up_bg[i], _control_up_bg[i + 1]);
            two_dee.fillPolygon(_touch_background_color);
            two_dee.resetPolygon();
            for (int i = 0; i < CONTROL_POLYGON_LENGTH; i += 2) two_dee.addPolygon(_control_up[i], _control_up[i + 1]);
            two_dee.fillPolygon((action == GameLogic.ACTION_JUMP) ? _touch_active_color : _touch_controls_color);
        }
    }

    /**
     * Is the app running on Google TV?
     */
    static public boolean isGoogleTV(Context context)
    {
        // Checks for the com.google.android.tv system feature through the package manager.
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature("com.google.android.tv");
    }
}
