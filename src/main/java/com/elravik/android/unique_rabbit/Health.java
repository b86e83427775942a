/*
 * Tracks one fighter's health bar with a "gloom" strip that shows a recent loss before it fades.
 * gloom() moves a fixed slice of health into that strip, and apply(dt) drains the strip each tick;
 * once it is empty, apply(dt) lets the player heal back toward 1. onSurfaceChanged sizes and
 * places the bar, and it must run before onSurfaceDraw, since until then the width and height are
 * zero and nothing visible is drawn. Health and gloom are fractions of the full bar width.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;

public class Health implements TwoDee.SurfaceChangedCallback, TwoDee.SurfaceDrawCallback {
    private static final float GLOOM = 0.2001f;
    private static final float GLOOM_LOST_PER_MSEC = GLOOM / 500;
    private static final float HEALTH_GAIN_PER_MSEC = 1f / 30000;

    boolean _easy_mode = false;

    float _x = 0, _y = 0, _width = 0, _height = 0;
    float _health = 1, _gloom = 0;

    final boolean _enemy;
    final int _color_remaining, _color_gloom, _color_background;

    public Health(Context context, boolean enemy) {
        _enemy = enemy;

        // enemy bars swap the remaining and gloom colors
        if (!_enemy) {
            _color_remaining = context.getResources().getColor(R.color.health_remaining);
            _color_gloom = context.getResources().getColor(R.color.health_gloom);
        } else {
            _color_remaining = context.getResources().getColor(R.color.health_gloom);
            _color_gloom = context.getResources().getColor(R.color.health_remaining);
        }
        _color_background = context.getResources().getColor(R.color.health_background);
    }

    public void setEasyMode(boolean easy_mode) {
        _easy_mode = easy_mode;
    }

    // returns false once health is used up
    public boolean gloom() {
        // move a slice of health into the gloom highlight
        if (_gloom <= 0) {
            _health -= GLOOM;
            _gloom += GLOOM;
        }

        boolean result = true;
        if (_health <= 0) {
            _health = 0;
            _gloom = 0;
            result = false;
        }
        return result;
    }

    public void apply(int dt) {
        // Once health reaches zero, it stays there and the gloom stays cleared.
        if (_health <= 0) {
            return;
        }

        float easy_scale = 1;
        // In easy mode the player's gloom fades over 2000 ms instead of 500 ms, and healing from 0
        // to 1 takes 7.5 s instead of 30 s. Enemies are never scaled.
        if (_easy_mode && !_enemy) {
            easy_scale = 0.25f;
        }

        // highlight reset
        if (_gloom > 0) {
            _gloom -= Math.min(_gloom, GLOOM_LOST_PER_MSEC * dt * easy_scale);
        }

        // passive healing
        else if (!_enemy) {
            float missing = 1 - _health;
            _health += Math.min(missing, HEALTH_GAIN_PER_MSEC * dt / easy_scale);
        }
    }

    @Override
    public void onSurfaceChanged(float width, float height) {
        // For an 800×480 surface, padding is 12, the bar is 200×24, and y is 444; a player bar
        // sits at x = 12 and an enemy bar at x = 588.
        float padding = height / 40;
        _height = height / 20;
        _width = width / 4;

        if (!_enemy) {
            _x = padding;
        } else {
            _x = width - (_width + padding);
        }

        _y = height - (_height + padding);
    }

    // player bars grow from the left edge, enemy bars from the right edge
    private void fillPortion(final TwoDee dd, float portion, float padding, int color) {
        float portion_width = _width * portion;

        dd.resetPolygon();
        if (!_enemy) {
            dd.addPolygon(_x            - padding, _y           - padding);
            dd.addPolygon(_x            - padding, _y + _height + padding);
            dd.addPolygon(_x + portion_width + padding, _y + _height + padding);
            dd.addPolygon(_x + portion_width + padding, _y           - padding);
        } else {
            dd.addPolygon(_x + _width + padding, _y            - padding);
            dd.addPolygon(_x + _width + padding, _y + _height  + padding);
            dd.addPolygon(_x + _width - (portion_width + padding), _y + _height  + padding);
            dd.addPolygon(_x + _width - (portion_width + padding), _y            - padding);
        }
        dd.fillPolygon(color);
    }

    @Override
    public void onSurfaceDraw(TwoDee dd) {
        // Layers are drawn back to front. First comes the padded background, then health plus
        // gloom, then health on top, so the gloom shows only as the strip just past the remaining
        // health.
        fillPortion(dd, 1, 4, _color_background);
        fillPortion(dd, _health + _gloom, 0, _color_gloom);
        fillPortion(dd, _health, 0, _color_remaining);
    }
}
