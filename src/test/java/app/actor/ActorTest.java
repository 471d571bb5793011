/*
 * Robolectric tests that drive an Actor on a Stage. The first test ticks a Ticker by hand and
 * checks that an actor script and a DelayScript both finish once 100 ms of ticker time has passed.
 * The second sends synthetic touches through the stage. A press and release in place must count as
 * one tap, a horizontal drag as none, and a touch outside the hit rectangle must press nothing.
 */
package app.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.gfx.TouchEvent;
import app.script.DelayScript;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.Stage;
import rs.lib.mp.time.Ticker;

/**
 * Actors on a stage: scripts advance by the ticker's frame time, and a touch that stays put is a
 * tap while one that drags is not.
 */
@RunWith(RobolectricTestRunner.class)
public class ActorTest {

    /**
     * Builds a single-pointer MotionEvent with zero down time, event time and meta state, and
     * sends it through the stage so hit testing runs as it would for a real touch.
     */
    private static void touch(Stage stage, int action, float x, float y) {
        stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0), 0);
    }

    @Test
    public void scriptsAdvanceByTheTickerDelta() {
        Stage stage = new Stage();
        Actor actor = new Actor(new Sprite());
        stage.addChild(actor);
        Ticker ticker = new Ticker();
        // With this tick as the base, the ticks at 100060 and 100120 each give a delta of 60.
        ticker.tick(100_000L);
        actor.setTicker(ticker);
        DelayScript delay = new DelayScript(100);
        delay.setTicker(ticker);
        ActorScript walk = new ActorScript(actor) {
            long total;

            @Override
            protected void doTick(long delta) {
                total += delta;
                // The summed deltas reach 100 only on the second tick: 60 after the first tick,
                // then 120.
                if (total >= 100) {
                    finish();
                }
            }
        };
        actor.runScript(walk);
        delay.start();
        ticker.tick(100_060L);
        // After 60 ms, neither the 100 ms script nor the 100 ms delay has finished.
        assertTrue(walk.isRunning);
        assertTrue(delay.isRunning);
        ticker.tick(100_120L);
        assertFalse(walk.isRunning);
        assertFalse(delay.isRunning);
        // A finished script no longer belongs to the actor.
        assertEquals(null, actor.getScript());
    }

    @Test
    public void aTouchThatStaysIsATapADragIsNot() {
        Stage stage = new Stage();
        stage.setSize(800, 600);
        Sprite body = new Sprite();
        body.setSize(40, 40);
        Actor actor = new Actor(body);
        actor.setInteractive(true);
        stage.addChild(actor);
        actor.setWorldX(200);
        actor.setWorldY(300);
        // The hit rectangle is placed around the world position, so it covers x 180–220 and y
        // 280–320. The point (205, 295) hits it, and (400, 100) misses.
        actor.setHitRect(new rs.lib.mp.display.Rectangle(-20, -20, 40, 40));
        List<MouseEvent> taps = new ArrayList<>();
        actor.onTap.add((rs.lib.mp.event.EventListener<MouseEvent>) taps::add);

        touch(stage, MotionEvent.ACTION_DOWN, 205, 295);
        assertTrue(actor.isPressed());
        touch(stage, MotionEvent.ACTION_UP, 205, 295);
        assertEquals(1, taps.size());

        touch(stage, MotionEvent.ACTION_DOWN, 205, 295);
        // Moving 95 pixels to the right makes the gesture a horizontal drag, so the release that
        // follows adds no tap.
        touch(stage, MotionEvent.ACTION_MOVE, 300, 295);
        assertTrue(actor.isHorizontalDragged());
        touch(stage, MotionEvent.ACTION_UP, 300, 295);
        assertEquals(1, taps.size());
        // A touch beside the actor doesn't reach it.
        touch(stage, MotionEvent.ACTION_DOWN, 400, 100);
        assertFalse(actor.isPressed());
    }
}
