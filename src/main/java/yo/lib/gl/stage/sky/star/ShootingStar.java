/*
 * Draws one shooting star as a quad that fades from half-opaque white to transparent along its
 * length, slides once along a random straight route inside its box and then detaches itself. The
 * constructor builds the quad and attaches it; start() runs the first tick and hooks the timer,
 * whose ticks move the star until finish() unhooks everything.
 */
package yo.lib.gl.stage.sky.star;

import app.gfx.ColoredQuad;
import rs.lib.mp.geom.RouteSegment;

import rs.lib.mp.FloatRange;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.math.RandomUtil;
import rs.lib.mp.time.RepeatTimer;

public final class ShootingStar extends ColoredQuad {

    private final ShootingStarBox box;

    private final RepeatTimer timer = new RepeatTimer(33);

    private float phase;

    private final float length = 150.0f;

    private final float speed = 2000.0f;

    private final RouteSegment routeSegment;

    private final EventListener<Event> tick;

    public ShootingStar(ShootingStarBox box) {
        this.box = box;
        this.routeSegment = randomiseRouteSegment();

        setVertexPosition(0, -0.4f, -length / 2);
        setVertexPosition(1, 0.4f, -length / 2);
        setVertexPosition(2, 0.5f, length / 2);
        setVertexPosition(3, -0.5f, length / 2);

        int from = ColorUtil.withAlpha(0xffffff, 0.5f);
        int to = ColorUtil.withAlpha(0xffffff, 0.0f);
        setVertexColor24(0, from);
        setVertexColor24(1, from);
        setVertexColor24(2, to);
        setVertexColor24(3, to);

        // The route angle is in degrees; adding 90 turns the quad's long y axis onto the route
        // before the value is converted to radians.
        setRotation((float) (Math.PI * ((this.routeSegment.getAngle() + 90) / 180.0f)));

        box.addChild(this);
        box.starAdded(this);

        tick = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Phase is distance travelled over route length: with a 33 ms delay, 10 ticks give
                // 0.33 s times 2000 = 660 px, so a 500 px route reaches 1.32 and the star
                // finishes.
                float r = timer.getCurrentCount() * timer.getDelay() / 1000.0f * speed / routeSegment.getLength();
                phase = r;
                setX(routeSegment.start.x + routeSegment.getDx() * phase);
                setY(routeSegment.start.y + routeSegment.getDy() * phase);
                if (phase > 1.0f) {
                    finish();
                }
            }
        };
    }

    // Starts at a random point of the top edge and runs down until it leaves the box.
    private final RouteSegment randomiseRouteSegment() {
        float angle = RandomUtil.nextInRange(new FloatRange(20.0f, 70.0f));
        float x1 = (float) (Math.random() * box.getWidth());
        float y1 = 0.0f;
        float x2 = box.getWidth();
        if (x1 > box.getWidth() / 2.0f) {
            // A start in the right half mirrors the angle about 90 degrees (30 becomes 150) and
            // aims at the left edge, so the star heads toward the farther side.
            angle += (90 - angle) * 2.0f;
            x2 = 0.0f;
        }
        float tan = (float) Math.tan(Math.PI * angle / 180);
        float y2 = box.getHeight();
        float dy = (x2 - x1) * tan;
        float height = Math.abs(dy);
        float wh = box.getHeight();
        // Example: width 400, x1 100, angle 30 gives dy 173; a 300 high box ends the route on the
        // right edge, while a 100 high box cuts it at the bottom at x2 of about 273.
        if (tan == 0.0f || height < wh) {
            y2 = y1 + dy;
        } else {
            x2 = x1 + (y2 - y1) * (1 / tan);
        }
        return new RouteSegment(x1, y1, x2, y2);
    }

    public final void finish() {
        this.timer.stop();
        this.timer.onTick.remove(tick);
        this.box.removeChild(this);
        this.box.starRemoved(this);
    }

    public final ShootingStarBox getBox() {
        return this.box;
    }

    public final void start() {
        // The null event places the star at its start point before the first timer tick.
        this.tick.onEvent(null);
        this.timer.onTick.add(this.tick);
        this.timer.start();
    }

}
