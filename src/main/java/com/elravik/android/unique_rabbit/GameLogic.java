/*
 * Drives the player rabbit as a state machine. Input and game events arrive as action codes in
 * handleAction, which checks the current state and does three things: it sets horizontal and
 * vertical speeds on the rabbit's SpriteMotion, it forwards some actions to GameOutput, and it
 * moves to a new state through handleTransition, which swaps the rabbit's animation.
 * loadRabbitSprite must run first, because it builds the per-state frames, registers them and the
 * rabbit with the SpriteWorld, and wires the landing callback back into handleAction; until then
 * handleAction does nothing. A periodic idle(dt) call counts time since the last ACTION_IDLE and
 * injects ACTION_STOP and ACTION_SLEEP. The last left, right or idle input is kept and replayed
 * after every other action, so a held direction resumes once a landing, knockback or similar event
 * has been handled.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;
import android.os.Bundle;

public class GameLogic {

    //==============================================================================================
    // debugging
    //==============================================================================================
    public static final boolean DEBUG_LOGGING = false;

    //==============================================================================================
    // states
    //==============================================================================================
    public static final int STATE_NORMAL             =  0;
    public static final int STATE_JUMP               =  1;
    public static final int STATE_RUN_RIGHT          =  2;
    public static final int STATE_RUN_LEFT           =  3;
    public static final int STATE_RUN_JUMP_RIGHT     =  4;
    public static final int STATE_RUN_JUMP_LEFT      =  5;
    public static final int STATE_SLEEP              =  6;
    public static final int STATE_KNOCKBACK_RIGHT    =  7;
    public static final int STATE_KNOCKBACK_LEFT     =  8;
    public static final int STATE_FALL_RIGHT         =  9;
    public static final int STATE_FALL_LEFT          = 10;
    public static final int STATE_RESPAWN            = 11;
    public static final int STATE_VICTORY            = 12;
    public static final int STATE_DEFEAT             = 13;
    /**
     * Equal to the number of states; loadRabbitSprite sizes its per-state arrays with it and
     * indexes them by state value, so states must stay numbered 0 to NUM_STATES - 1 without gaps.
     */
    public static final int NUM_STATES               = 14;

    /**
     * Maps a state to its constant name for log text; a value outside 0 to 13 falls through the
     * switch to the "Unknown state" text instead of failing.
     */
    private static String stateString(int state) {
        switch (state) {
            case STATE_NORMAL:                return "STATE_NORMAL";
            case STATE_JUMP:                  return "STATE_JUMP";
            case STATE_RUN_RIGHT:             return "STATE_RUN_RIGHT";
            case STATE_RUN_LEFT:              return "STATE_RUN_LEFT";
            case STATE_RUN_JUMP_RIGHT:        return "STATE_RUN_JUMP_RIGHT";
            case STATE_RUN_JUMP_LEFT:         return "STATE_RUN_JUMP_LEFT";
            case STATE_SLEEP:                 return "STATE_SLEEP";
            case STATE_KNOCKBACK_RIGHT:       return "STATE_KNOCKBACK_RIGHT";
            case STATE_KNOCKBACK_LEFT:        return "STATE_KNOCKBACK_LEFT";
            case STATE_FALL_RIGHT:            return "STATE_FALL_RIGHT";
            case STATE_FALL_LEFT:             return "STATE_FALL_LEFT";
            case STATE_RESPAWN:               return "STATE_RESPAWN";
            case STATE_VICTORY:               return "STATE_VICTORY";
            case STATE_DEFEAT:                return "STATE_DEFEAT";
        }
        return "Unknown state: " + state;
    }

    //==============================================================================================
    // actions
    //==============================================================================================
    public static final int ACTION_IDLE              = 0;
    /**
     * Each non-idle action is a distinct single bit, yet handleAction and actionString compare
     * whole values, so an OR of two actions matches no case: actionString reports it as unknown
     * and handleAction throws.
     */
    public static final int ACTION_LEFT              = 1 << 0;
    public static final int ACTION_RIGHT             = 1 << 1;
    public static final int ACTION_JUMP              = 1 << 2;
    public static final int ACTION_LAND              = 1 << 3;
    public static final int ACTION_STOP              = 1 << 4;
    public static final int ACTION_SLEEP             = 1 << 5;
    public static final int ACTION_KNOCKBACK_RIGHT   = 1 << 6;
    public static final int ACTION_KNOCKBACK_LEFT    = 1 << 7;
    public static final int ACTION_BOP                = 1 << 8;
    public static final int ACTION_BOP_SQUISH         = 1 << 9;
    public static final int ACTION_FALL              = 1 << 10;
    public static final int ACTION_RESPAWN           = 1 << 11;
    public static final int ACTION_VICTORY           = 1 << 12;
    public static final int ACTION_DEFEAT            = 1 << 13;

    /**
     * Returns the constant name for one exact action value, for log text.
     */
    private static String actionString(int action) {
        switch (action) {
            case ACTION_IDLE:             return "ACTION_IDLE";
            case ACTION_LEFT:             return "ACTION_LEFT";
            case ACTION_RIGHT:            return "ACTION_RIGHT";
            case ACTION_JUMP:             return "ACTION_JUMP";
            case ACTION_LAND:             return "ACTION_LAND";
            case ACTION_STOP:             return "ACTION_STOP";
            case ACTION_SLEEP:            return "ACTION_SLEEP";
            case ACTION_KNOCKBACK_RIGHT:  return "ACTION_KNOCKBACK_RIGHT";
            case ACTION_KNOCKBACK_LEFT:   return "ACTION_KNOCKBACK_LEFT";
            case ACTION_BOP:               return "ACTION_BOP";
            case ACTION_BOP_SQUISH:        return "ACTION_BOP_SQUISH";
            case ACTION_FALL:             return "ACTION_FALL";
            case ACTION_RESPAWN:          return "ACTION_RESPAWN";
            case ACTION_VICTORY:          return "ACTION_VICTORY";
            case ACTION_DEFEAT:           return "ACTION_DEFEAT";
        }
        return "Unknown action: " + action;
    }

    //==============================================================================================
    // members
    //==============================================================================================
    private final GameOutput    _game_output;
    /**
     * Run when the rabbit lands while in either fall state; when it is null, landing after a fall
     * does nothing and the rabbit stays in the fall state.
     */
    private final Runnable      _after_fall_callback;

    /**
     * One of the STATE_ constants, changed only by handleTransition, reset and
     * onRestoreInstanceState; it decides how each action is handled.
     */
    private int                 _state = STATE_NORMAL;
    /**
     * Null until loadRabbitSprite runs; this is the sprite that is moved and collided, while the
     * per-state frames only supply its animation.
     */
    private Sprite              _rabbit = null;
    /**
     * Milliseconds since idling began, or -1 while not counting; ACTION_IDLE sets it to 0,
     * ACTION_LEFT, ACTION_RIGHT and ACTION_JUMP set it to -1, and idle(dt) only advances it when
     * it is not -1.
     */
    private int                 _idle_msecs = -1;
    /**
     * Only ever ACTION_LEFT, ACTION_RIGHT or ACTION_IDLE. This is what gets replayed after
     * every non-input action.
     */
    private int                 _sticky_action = ACTION_IDLE;

    /**
     * game_output is called by handleAction without a null check, while after_fall_callback is
     * checked for null before each use.
     */
    public GameLogic(GameOutput game_output, Runnable after_fall_callback) {
        _game_output = game_output;
        _after_fall_callback = after_fall_callback;
    }

    /**
     * Stores only the state and the idle counter under keys built from prefix; the rabbit sprite
     * itself is registered for saving with the SpriteWorld in loadRabbitSprite.
     */
    public void onSaveInstanceState(String prefix, Bundle bundle) {
        bundle.putInt(prefix + ".state", _state);
        bundle.putInt(prefix + ".idle_msecs", _idle_msecs);
    }

    /**
     * Must use the same prefix as onSaveInstanceState; Bundle.getInt returns 0 for an absent key,
     * which here means STATE_NORMAL and an idle counter already running from 0. The sprite
     * animation is left untouched and follows _state again at the next handleTransition.
     */
    public void onRestoreInstanceState(String prefix, Bundle bundle) {
        _state = bundle.getInt(prefix + ".state");
        _idle_msecs = bundle.getInt(prefix + ".idle_msecs");
    }

    public Sprite getRabbit() {
        return _rabbit;
    }

    /**
     * Builds one frame array per state, each frame a Sprite from a drawable, and registers every
     * non-null frame with the world untracked. It then creates the separate tracked _rabbit sprite
     * that carries the SpriteAnimation and the SpriteMotion. Call it once before relying on
     * handleAction, which ignores every action while _rabbit or its motion is null.
     */
    public void loadRabbitSprite(Context context, SpriteWorld sprite_world) {

        //======================================================================================
        // Create a Sprite array for each state, and a multi-array to hold those for all states.
        //======================================================================================
        Sprite[][] animations = new Sprite[NUM_STATES][];
        // Frame duration per state, indexed like animations; every state except STATE_SLEEP uses
        // ANIMATE_NORMAL.
        int[] anim_frame_msecs = new int[NUM_STATES];

        // Every array except the multi-frame jump, run and run-jump ones ends in a null entry;
        // nulls are skipped when frames are added to the world below and are otherwise passed to
        // SpriteAnimation unchanged.
        animations[STATE_NORMAL] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_NORMAL] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_JUMP] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_jump_01, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_02, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_03, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_04, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_05, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_06, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_jump_07, Sprite.TYPE_PLAYER)
        };
        anim_frame_msecs[STATE_JUMP] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_RUN_RIGHT] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_run_01, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_02, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_03, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_04, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_05, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_06, Sprite.TYPE_PLAYER)
        };
        anim_frame_msecs[STATE_RUN_RIGHT] = SpriteAnimation.ANIMATE_NORMAL;

        // The left-running frames reuse the right-running drawables with the resource id negated,
        // as do the left run-jump and left fall frames further down.
        animations[STATE_RUN_LEFT] = new Sprite[] {
                new Sprite(context, -R.drawable.rabbit_run_01, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_02, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_03, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_04, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_05, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_06, Sprite.TYPE_PLAYER)
        };
        anim_frame_msecs[STATE_RUN_LEFT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_RUN_JUMP_RIGHT] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_run_jump_01, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_02, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_03, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_04, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_05, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_06, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_07, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_08, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_run_jump_09, Sprite.TYPE_PLAYER)
        };
        anim_frame_msecs[STATE_RUN_JUMP_RIGHT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_RUN_JUMP_LEFT] = new Sprite[] {
                new Sprite(context, -R.drawable.rabbit_run_jump_01, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_02, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_03, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_04, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_05, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_06, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_07, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_08, Sprite.TYPE_PLAYER),
                new Sprite(context, -R.drawable.rabbit_run_jump_09, Sprite.TYPE_PLAYER)
        };
        anim_frame_msecs[STATE_RUN_JUMP_LEFT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_SLEEP] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_duck_01, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_duck_02, Sprite.TYPE_PLAYER),
                new Sprite(context, R.drawable.rabbit_duck_03, Sprite.TYPE_PLAYER),
                null
        };
        // Sleep frames last twice as long as the other states.
        anim_frame_msecs[STATE_SLEEP] = SpriteAnimation.ANIMATE_SLOW;

        // Both knockback states share one drawable: the negated id is used for knockback to the
        // right and the plain id for knockback to the left.
        animations[STATE_KNOCKBACK_RIGHT] = new Sprite[] {
                new Sprite(context, -R.drawable.rabbit_run_jump_04, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_KNOCKBACK_RIGHT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_KNOCKBACK_LEFT] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_run_jump_04, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_KNOCKBACK_LEFT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_FALL_RIGHT] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_run_jump_03, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_FALL_RIGHT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_FALL_LEFT] = new Sprite[] {
                new Sprite(context, -R.drawable.rabbit_run_jump_03, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_FALL_LEFT] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_RESPAWN] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_jump_03, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_RESPAWN] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_VICTORY] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_jump_02, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_VICTORY] = SpriteAnimation.ANIMATE_NORMAL;

        animations[STATE_DEFEAT] = new Sprite[] {
                new Sprite(context, R.drawable.rabbit_duck_04, Sprite.TYPE_PLAYER),
                null
        };
        anim_frame_msecs[STATE_DEFEAT] = SpriteAnimation.ANIMATE_NORMAL;

        //======================================================================================
        // Add all frames to the sprite world, that's it!
        //======================================================================================
        for (Sprite[] animation : animations) {
            for (Sprite frame : animation) {
                // Skips the null entries that end most frame arrays, since they are not sprites to
                // add.
                if (frame != null) {
                    sprite_world.addSprite(frame, SpriteWorld.TRACK_NONE);
                }
            }
        }

        //======================================================================================
        // Add another sprite as the actual sprite from which to compute colliding and moving.
        //======================================================================================
        _rabbit = new Sprite(context, R.drawable.rabbit, Sprite.TYPE_PLAYER);
        // Only this sprite is added with TRACK_PLAYER, and only this sprite is registered for save
        // and restore under the key "rabbit"; the frames above serve only as animation sources.
        sprite_world.addSprite(_rabbit, SpriteWorld.TRACK_PLAYER);
        sprite_world.requestSaveAndRestore(_rabbit, "rabbit");

        //======================================================================================
        // Attach the animations to the rabbit sprite, so that whenever its state changes, the
        // animation is set to match it.
        //======================================================================================
        _rabbit._sprite_animation = new SpriteAnimation(animations, anim_frame_msecs);

        //======================================================================================
        // When the rabbit lands, the motion model calls back so we can handle ACTION_LAND.
        //======================================================================================
        Runnable on_land_callback = new Runnable() {
            @Override
            public void run() {
                // Feeds the landing into the state machine; because handleAction is synchronized,
                // this waits for any action being handled on another thread.
                handleAction(ACTION_LAND);
            }
        };
        // Motion is assigned after the animation, and handleAction treats a null _sprite_motion as
        // not loaded, so actions are ignored until this line completes.
        _rabbit._sprite_motion = new SpriteMotion(0, on_land_callback);
    }

    /**
     * Safe to call before loadRabbitSprite, because the rabbit is only touched when it exists.
     * Idle -1 stops the idle timer.
     */
    public synchronized void reset() {
        // Clears the state, the idle counter and the sticky direction together, so no held
        // direction is replayed after the reset.
        _state = STATE_NORMAL;
        _idle_msecs = -1;
        _sticky_action = ACTION_IDLE;
        if (_rabbit != null) {
            _rabbit.reset();
            // Set after _rabbit.reset(), so the rabbit starts at y 0 whatever that call leaves in
            // _y.
            _rabbit._y = 0;
        }
    }

    /**
     * Returns whichever of ACTION_LEFT, ACTION_RIGHT or ACTION_IDLE was handled most recently, or
     * ACTION_IDLE after a reset.
     */
    public int getStickyAction() {
        return _sticky_action;
    }

    //==============================================================================================
    // handleAction
    //==============================================================================================
    public synchronized void handleAction(int action) {
        // Until loadRabbitSprite has finished, every action is dropped here without output,
        // including values that would otherwise throw below.
        if (_rabbit == null || _rabbit._sprite_motion == null) {
            return;
        }
        //==========================================================================================
        // State table for animation. Action variable switched first, then state variable.
        //==========================================================================================

        //==========================================================================================
        // Keep track of idle time and remember left/right/idle as the sticky action, which is
        // replayed after any other action has been handled.
        //==========================================================================================
        switch (action) {
            // This bookkeeping runs before the state switch and regardless of state. A direction
            // press therefore still stops the idle timer and becomes the sticky action even when
            // the current state ignores it, for example ACTION_LEFT during a knockback.
            case ACTION_LEFT:
            case ACTION_RIGHT:
                _idle_msecs = -1;
                _sticky_action = action;
                break;
            // A jump stops idle counting but leaves the sticky action alone, so a held direction
            // survives the jump.
            case ACTION_JUMP:
                _idle_msecs = -1;
                break;
            // Idle starts the timer from 0 and replaces the sticky direction, so releasing a
            // direction is what eventually lets idle(dt) stop the run.
            case ACTION_IDLE:
                _idle_msecs = 0;
                _sticky_action = action;
                break;
        }

        //==========================================================================================
        // Handle the action.
        //==========================================================================================
        switch (action) {
            case ACTION_LEFT:
                // Only the ground states and the straight-up or right-moving jumps react. In
                // STATE_RUN_LEFT, STATE_RUN_JUMP_LEFT, knockback, fall, respawn, victory or
                // defeat, a left press changes nothing beyond the bookkeeping above.
                switch (_state) {
                    case STATE_NORMAL:
                    case STATE_RUN_RIGHT:
                    case STATE_SLEEP:
                        _rabbit._sprite_motion.jog(-SpriteMotion.RUN_SPEED);
                        handleTransition(STATE_RUN_LEFT);
                        break;
                    // Steering in the air changes the horizontal speed and the animation but not
                    // the vertical motion, so the jump arc continues.
                    case STATE_JUMP:
                    case STATE_RUN_JUMP_RIGHT:
                        _rabbit._sprite_motion.jog(-SpriteMotion.RUN_SPEED);
                        handleTransition(STATE_RUN_JUMP_LEFT);
                        break;
                }
                break;

            case ACTION_RIGHT:
                switch (_state) {
                    case STATE_NORMAL:
                    case STATE_RUN_LEFT:
                    case STATE_SLEEP:
                        _rabbit._sprite_motion.jog(SpriteMotion.RUN_SPEED);
                        handleTransition(STATE_RUN_RIGHT);
                        break;
                    case STATE_JUMP:
                    case STATE_RUN_JUMP_LEFT:
                        _rabbit._sprite_motion.jog(SpriteMotion.RUN_SPEED);
                        handleTransition(STATE_RUN_JUMP_RIGHT);
                        break;
                }
                break;

            case ACTION_JUMP:
                // Jumping is allowed only from the ground states, so a second jump while airborne
                // is ignored; the direction of a running state carries over into the matching
                // run-jump state.
                switch (_state) {
                    case STATE_NORMAL:
                    case STATE_SLEEP:
                        _rabbit._sprite_motion.jump(SpriteMotion.JUMP_SPEED);
                        // GameOutput maps no sound or vibration to ACTION_JUMP, so this call
                        // currently produces nothing there.
                        _game_output.handleOutput(action);
                        handleTransition(STATE_JUMP);
                        break;
                    case STATE_RUN_RIGHT:
                        _rabbit._sprite_motion.jump(SpriteMotion.JUMP_SPEED);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_RUN_JUMP_RIGHT);
                        break;
                    case STATE_RUN_LEFT:
                        _rabbit._sprite_motion.jump(SpriteMotion.JUMP_SPEED);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_RUN_JUMP_LEFT);
                        break;
                }
                break;

            case ACTION_LAND: // Touched ground again.
                // Each airborne state lands into its ground counterpart: a straight jump or a
                // respawn goes to STATE_NORMAL, and a run-jump goes back to the run in the same
                // direction.
                switch (_state) {
                    case STATE_FALL_LEFT:
                    // handleAction leaves the state as a fall state here; a later move out of it
                    // comes from another action such as ACTION_RESPAWN, which is accepted in every
                    // state.
                    case STATE_FALL_RIGHT:
                        if (_after_fall_callback != null) {
                            _after_fall_callback.run();
                        }
                        break;
                    case STATE_JUMP:
                    case STATE_RESPAWN:
                        handleTransition(STATE_NORMAL);
                        break;
                    case STATE_RUN_JUMP_RIGHT:
                        handleTransition(STATE_RUN_RIGHT);
                        break;
                    case STATE_RUN_JUMP_LEFT:
                        handleTransition(STATE_RUN_LEFT);
                        break;
                    case STATE_KNOCKBACK_RIGHT:
                    case STATE_KNOCKBACK_LEFT:
                        // The knockback set a horizontal speed, so it is zeroed on landing; the
                        // sticky replay at the end then restores any held direction.
                        _rabbit._sprite_motion.jog(0.0f);
                        handleTransition(STATE_NORMAL);
                        break;
                }
                break;

            case ACTION_STOP: // Stop jogging.
                // Only running on the ground is stopped; the jump and knockback states keep their
                // horizontal speed.
                switch (_state) {
                    case STATE_RUN_RIGHT:
                    case STATE_RUN_LEFT:
                        _rabbit._sprite_motion.jog(0.0f);
                        handleTransition(STATE_NORMAL);
                        break;
                }
                break;

            case ACTION_SLEEP: // Five seconds of idle time, and rabbit ducks.
                // Only STATE_NORMAL can go to sleep; idle(dt) sends ACTION_STOP first, so a
                // running rabbit reaches STATE_NORMAL well before the sleep threshold.
                switch (_state) {
                    case STATE_NORMAL:
                        handleTransition(STATE_SLEEP);
                        break;
                }
                break;

            case ACTION_KNOCKBACK_RIGHT:
                //======================================================================================
                // A knockback is not retriggerable in the same direction, and is ignored while
                // falling or after victory or defeat.
                //======================================================================================
                switch (_state) {
                    case STATE_KNOCKBACK_RIGHT:
                    case STATE_FALL_RIGHT:
                    case STATE_FALL_LEFT:
                    case STATE_VICTORY:
                    case STATE_DEFEAT:
                        break;
                    default:
                        // The rabbit may be on the ground or in the air; either way it is thrown
                        // up with KNOCKBACK_Y_SPEED, and the next ACTION_LAND returns it to
                        // STATE_NORMAL.
                        _rabbit._sprite_motion.jog(SpriteMotion.KNOCKBACK_X_SPEED);
                        _rabbit._sprite_motion.jump(SpriteMotion.KNOCKBACK_Y_SPEED);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_KNOCKBACK_RIGHT);
                        break;
                }
                break;

            case ACTION_KNOCKBACK_LEFT:
                switch (_state) {
                    case STATE_KNOCKBACK_LEFT:
                    case STATE_FALL_RIGHT:
                    case STATE_FALL_LEFT:
                    case STATE_VICTORY:
                    case STATE_DEFEAT:
                        break;
                    default:
                        // Mirror of the right knockback: the same vertical speed with the
                        // horizontal speed negated.
                        _rabbit._sprite_motion.jog(-SpriteMotion.KNOCKBACK_X_SPEED);
                        _rabbit._sprite_motion.jump(SpriteMotion.KNOCKBACK_Y_SPEED);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_KNOCKBACK_LEFT);
                        break;
                }
                break;

            case ACTION_BOP: // Bop an enemy.
            case ACTION_BOP_SQUISH: // Land on an enemy.
                // ACTION_BOP and ACTION_BOP_SQUISH move the rabbit the same way and differ only in
                // the code passed to handleOutput, where only ACTION_BOP_SQUISH has a sound and a
                // vibration. A bop in a ground, fall, respawn, victory or defeat state is ignored.
                switch (_state) {
                    case STATE_JUMP:
                        // From a straight jump, the rabbit gets a slow leftward drift of 0.25 and
                        // the left run-jump animation, in addition to the upward bounce.
                        _rabbit._sprite_motion.jog(-0.25f);
                        _rabbit._sprite_motion.jump(SpriteMotion.BOP_Y_SPEED);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_RUN_JUMP_LEFT);
                        break;
                    case STATE_RUN_JUMP_RIGHT:
                    case STATE_RUN_JUMP_LEFT:
                    case STATE_KNOCKBACK_RIGHT:
                    case STATE_KNOCKBACK_LEFT:
                        // Already in the air: just bounce up again without changing state.
                        _rabbit._sprite_motion.jump(SpriteMotion.BOP_Y_SPEED);
                        _game_output.handleOutput(action);
                        break;
                }
                break;

            case ACTION_FALL: // Fall, either into hole or death.
                // The neutral and right-facing movement states fall into STATE_FALL_RIGHT and the
                // left-facing ones into STATE_FALL_LEFT. STATE_JUMP, STATE_SLEEP, STATE_RESPAWN,
                // the fall states and the end states have no case and ignore a fall.
                switch (_state) {
                    case STATE_NORMAL:
                    case STATE_RUN_JUMP_RIGHT:
                    case STATE_KNOCKBACK_RIGHT:
                        // Moves the landing height below ground by three rabbit heights, so a
                        // rabbit of height 40 now lands at y -120; that landing reaches the fall
                        // branch of ACTION_LAND.
                        _rabbit._sprite_motion.overrideLandY(-( _rabbit._height * 3 )); // 3 levels deep
                        _rabbit._sprite_motion.jump(SpriteMotion.DROP_SPEED);
                        _rabbit._sprite_motion.jog(0.0f);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_FALL_RIGHT);
                        break;
                    case STATE_RUN_RIGHT:
                        _rabbit._sprite_motion.overrideLandY(-( _rabbit._height * 3 )); // 3 levels deep
                        _rabbit._sprite_motion.jump(SpriteMotion.DROP_SPEED);
                        _rabbit._sprite_motion.jog(0.0f);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_FALL_RIGHT);
                        break;
                    case STATE_RUN_JUMP_LEFT:
                    case STATE_RUN_LEFT:
                    case STATE_KNOCKBACK_LEFT:
                        _rabbit._sprite_motion.overrideLandY(-( _rabbit._height * 3 )); // 3 levels deep
                        _rabbit._sprite_motion.jump(SpriteMotion.DROP_SPEED);
                        _rabbit._sprite_motion.jog(0.0f);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_FALL_LEFT);
                        break;
                }
                break;

            case ACTION_RESPAWN: // Rabbit respawns.
                // Accepted in every state, which makes it the way out of a fall, victory or
                // defeat; the rabbit drops at DROP_SPEED with no horizontal speed, and the next
                // landing returns it to STATE_NORMAL.
                _rabbit._sprite_motion.jump(SpriteMotion.DROP_SPEED);
                _rabbit._sprite_motion.jog(0.0f);
                _game_output.handleOutput(action);
                handleTransition(STATE_RESPAWN);
                break;

            case ACTION_VICTORY:
                // Repeats are ignored, so the output plays once. Entering the state stops both
                // horizontal and vertical speed. Afterwards, direction, jump, landing and bop
                // actions have no case, knockback and fall are ignored, and only a respawn moves
                // the rabbit again.
                switch (_state) {
                    case STATE_VICTORY:
                        break;
                    default:
                        _rabbit._sprite_motion.jog(0.0f);
                        _rabbit._sprite_motion.jump(0.0f);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_VICTORY);
                        break;
                }
                break;

            case ACTION_DEFEAT:
                // Handled like victory: a repeat is ignored, and the rabbit stops in place.
                switch (_state) {
                    case STATE_DEFEAT:
                        break;
                    default:
                        _rabbit._sprite_motion.jog(0.0f);
                        _rabbit._sprite_motion.jump(0.0f);
                        _game_output.handleOutput(action);
                        handleTransition(STATE_DEFEAT);
                        break;
                }
                break;

            // Idle has no movement of its own; its effect is the timer and sticky bookkeeping
            // above, which idle(dt) later turns into stop and sleep.
            case ACTION_IDLE:
                break;

            default:
                // Reached for any value that is not exactly one action constant, such as two
                // action bits ORed together.
                throw new RuntimeException("Unknown action: " + action);
        }

        //==========================================================================================
        // After any action other than the input actions themselves, replay the sticky action so
        // that a held direction (or idle) takes effect again.
        //==========================================================================================
        switch (action) {
            // The replay recurses at most once, because _sticky_action only ever holds LEFT, RIGHT
            // or IDLE, which this switch excludes. Example: landing from STATE_JUMP while left is
            // held goes to STATE_NORMAL, and the replayed ACTION_LEFT then starts the left run. A
            // replayed ACTION_IDLE also restarts the idle counter at 0.
            case ACTION_LEFT:
            case ACTION_RIGHT:
            case ACTION_JUMP:
            case ACTION_IDLE:
                break;
            default:
                handleAction(_sticky_action);
                break;
        }
    }

    //==============================================================================================
    // Note that this always sets the Sprite animation to match the state, even if it's what the
    // animation already was.
    //==============================================================================================
    private synchronized void handleTransition(int state) {
        // Restarts a running idle count on each state change, so the stop and sleep thresholds are
        // measured from the last transition; -1 is kept, so a held direction stays untimed.
        _state = state;
        if (_idle_msecs != -1) {
            _idle_msecs = 0;
        }
        // Needs the animation set up by loadRabbitSprite; handleAction checks only _sprite_motion,
        // which is assigned after the animation.
        _rabbit._sprite_animation.setAnimation(_rabbit, state);
    }

    //==============================================================================================
    // While idle, stop running after a short while and go to sleep after five seconds.
    //==============================================================================================
    public synchronized void idle(int dt) {
        // Only counts after ACTION_IDLE. Example with dt 16 from a run: after 7 calls the count is
        // 112, so ACTION_STOP moves the rabbit to STATE_NORMAL and the count returns to 0; after
        // another 313 calls the count is 5008, so ACTION_SLEEP moves it to STATE_SLEEP.
        if (_idle_msecs != -1) {
            _idle_msecs += dt;
            if (_idle_msecs > 5000) {
                // Once asleep, no further sleep is sent. In any state but STATE_NORMAL,
                // handleAction ignores ACTION_SLEEP, but the sticky replay that follows it still
                // resets the count to 0.
                if (_state != STATE_SLEEP) {
                    handleAction(ACTION_SLEEP);
                }
            } else if (_idle_msecs > 100) {
                // In states that ACTION_STOP does not handle, such as a run-jump, this still sends
                // it, and the replayed ACTION_IDLE resets the count to 0, so the sleep threshold
                // is not reached while airborne.
                if (_state != STATE_NORMAL && _state != STATE_SLEEP) {
                    handleAction(ACTION_STOP);
                }
            }
        }
    }
}
