/*
 * Builds a random level by stepping a position along the player track. It lays a fixed opening
 * with the rabbit and a rock, then alternates a random gap and a random obstacle or creature until
 * that position passes a fill limit, then a fixed closing with two rocks and the victory marker.
 * One Random drives both the gap widths and the obstacle choices, and a shared counter gives each
 * sprite a distinct name.
 */
package com.elravik.android.unique_rabbit;

import android.content.Context;

import java.util.Random;

public class LevelLayoutRandom extends LevelLayout
{
	/**
	 * Multiplier from layout units to track distance; scale(2) gives 200.
	 */
	private static final int SCALE = 100;
	/**
	 * Fill limit in layout units (300), so the random section runs until the player track reaches
	 * scale(300) = 30000.
	 */
	private static final int FILL_TO = 6 * 50;
	
	/* Members variables. */
	private int _seqno;
	/**
	 * Created in load, so addGap and addSomething need load to have run first.
	 */
	private Random _true_random;
	
	/**
	 * Constructor.
	 * @param context application context.
	 */
	public LevelLayoutRandom(Context context, SpriteWorld sprite_world, TwoDee dd, Sprite rabbit, Runnable victory_callback)
	{
		super(context, sprite_world, dd, rabbit, victory_callback, 0, 0);
		_seqno = 0;
	}
	
	private float scale(float value)
	{
		return value * SCALE;
	}
	
	/**
	 * Load the layout.
	 * @param context application context.
	 * @param resource_id layout resource.
	 */
	@Override
	protected void load(Context context, int resource_id)
	{
		_true_random = new Random();
		skipX(scale(2), SpriteWorld.TRACK_PLAYER);
		addRabbit();
		skipX(scale(4), SpriteWorld.TRACK_PLAYER);
		addRock();
		// Checked only before each gap/obstacle pair, so the last pair can carry the track past
		// 30000.
		while (getX(SpriteWorld.TRACK_PLAYER) < scale(FILL_TO))
		{
			addGap();
			addSomething();
		}
		skipX(scale(2), SpriteWorld.TRACK_PLAYER);
		addRock();
		addRock();
		skipX(scale(4), SpriteWorld.TRACK_PLAYER);
		addVictory(0);
		skipX(scale(4), SpriteWorld.TRACK_PLAYER);
	}
	
	private void addGap()
	{
		int r;
		float span;
		
		// nextInt(3) yields 0, 1 or 2, giving gaps of 200, 400 or 600 after scaling.
		r = _true_random.nextInt(3);
		span = scale((r + 1) * 2);
		skipX(span, SpriteWorld.TRACK_PLAYER);
		
	}
	
	private void addSomething()
	{
		int candidate;
		Sprite spinny;
		
		// Fifteen equally likely outcomes; rocks take cases 0 and 1, so a rock is picked with
		// chance 2/15.
		candidate = _true_random.nextInt(15);
		switch (candidate)
		{
			case 0:
			case 1:
				{
					addRock();
					break;
				}
			case 2:
				{
					addPebble();
					break;
				}
			case 3:
				{
					patrolFrog(uniqueName());
					break;
				}
			case 4:
				{
					patrolFrog(uniqueName());
					patrolFrog(uniqueName());
					break;
				}
			case 5:
				{
					patrolFrog(uniqueName());
					patrolFrog(uniqueName());
					patrolFrog(uniqueName());
					break;
				}
			case 6:
				{
					addBird(uniqueName(), true, true, scale(3));
					break;
				}
			case 7:
				{
					addBird(uniqueName(), true, true, scale(3));
					addBird(uniqueName(), true, true, scale(3));
					break;
				}
			case 8:
				{
					addBird(uniqueName(), true, false, 0);
					break;
				}
			case 9:
				{
					addBird(uniqueName(), true, false, 0);
					addBird(uniqueName(), true, false, 0);
					break;
				}
			case 10:
				{
					// Each trench case wraps addTrench in fillToPlayerTrack and skipToPlayerTrack,
					// and skips the player track by the trench width in between.
					fillToPlayerTrack();
					addTrench(scale(1));
					skipX(scale(1), SpriteWorld.TRACK_PLAYER);
					skipToPlayerTrack();
					break;
				}
			case 11:
				{
					fillToPlayerTrack();
					addTrench(scale(2));
					skipX(scale(2), SpriteWorld.TRACK_PLAYER);
					skipToPlayerTrack();
					break;
				}
			case 12:
				{
					addRock();
					fillToPlayerTrack();
					addTrench(scale(2));
					skipX(scale(2), SpriteWorld.TRACK_PLAYER);
					skipToPlayerTrack();
					break;
				}
			case 13:
				{
					addSpinny(uniqueName(), R.drawable.stone_small, 4000, _true_random.nextBoolean());
					break;
				}
			case 14:
				{
					spinny = addSpinny(uniqueName(), 0, 4000, _true_random.nextBoolean());
					spinny._y = 300;
					break;
				}
			default:
				{
					throw new RuntimeException("Invalid choice");
				}
		}
	}

	private String uniqueName()
	{
		// Post-increment yields "n0", "n1", and so on in call order, from the counter set to 0 in
		// the constructor.
		return "n" + _seqno++;
	}

	private Sprite patrolFrog(String unique_name)
	{
		Sprite sprite;
		Sprite left;
		Sprite right;
		
		sprite = addFrog(unique_name);
		sprite._sprite_motion = new SpriteMotion(0, null);
		// The patrol's two end sprites are looked up by the frog's resource id and by its
		// negation.
		left = getSprite(sprite._resource_id, Sprite.TYPE_NONE, SpriteWorld.TRACK_NONE, null);
		right = getSprite(-sprite._resource_id, Sprite.TYPE_NONE, SpriteWorld.TRACK_NONE, null);
		sprite._sprite_patrol = new SpritePatrol(sprite, left, right, -1, -1);
		return sprite;
	}
}
