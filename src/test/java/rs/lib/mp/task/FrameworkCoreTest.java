/*
 * The tests step the framework on Robolectric's main looper. ManualTask children are finished by
 * hand to move composite and delayed tasks forward. Timers and results posted back to the main
 * thread appear only when a test idles the shadow looper. Worker tasks are polled by sleeping and
 * idling in turn. Localization keeps global state, so the locale set here is put back to "en".
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.RepeatTimer;

/**
 * The framework core: dispatchers, composite tasks run in parallel and in sequence, errors,
 * worker tasks, the repeat timer and translation.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkCoreTest {

    @Test
    public void dispatcherCallsListenersAndRemovesByEquals() {
        EventDispatcher<String> d = new EventDispatcher<>();
        List<String> got = new ArrayList<>();
        // A Function1 kept in a variable, so the same object can be handed to remove later.
        kotlin.jvm.functions.Function1<String, Unit> f = s -> {
            got.add("f" + s);
            return Unit.INSTANCE;
        };
        d.add(f);
        // The cast picks the EventListener overload of once; that listener fires on the first
        // dispatch only.
        d.once((rs.lib.mp.event.EventListener<String>) s -> got.add("once" + s));
        d.dispatch("1");
        d.dispatch("2");
        d.remove(f);
        d.dispatch("3");
        // "once" drops out after "1" and f is removed before "3", so "3" reaches nobody.
        assertEquals(List.of("f1", "once1", "f2"), got);
        assertFalse(d.hasListeners());
    }

    @Test
    public void successiveChildrenRunOneAfterAnother() {
        CompositeTask c = new CompositeTask();
        ManualTask a = new ManualTask();
        ManualTask b = new ManualTask();
        ManualTask p = new ManualTask();
        c.add(a);
        // The "successive" child is held until a has finished.
        c.add(b, false, "successive");
        c.add(p);
        c.start();
        assertTrue(a.isRunning());
        assertFalse(b.isStarted());
        a.done();
        assertTrue(b.isRunning());
        // p is running by the time a is done.
        assertTrue(p.isRunning());
        b.done();
        // The parent finishes only when every child has.
        assertFalse(c.isFinished());
        p.done();
        assertTrue(c.isSuccess());
    }

    @Test
    public void failedChildFailsParentUnlessOptional() {
        CompositeTask c = new CompositeTask();
        ManualTask optional = new ManualTask();
        ManualTask required = new ManualTask();
        // true marks the child optional, so its error neither fails nor finishes the parent.
        c.add(optional, true);
        c.add(required);
        List<String> finished = new ArrayList<>();
        // The callback records the error id of the composite itself, or "ok" when it has none.
        c.onFinishCallback = e -> finished.add(e.getTask().getError() == null ? "ok" : e.getTask().getError().getId());
        c.start();
        optional.errorFinish(new RsError("error", "optional"));
        assertFalse(c.isFinished());
        required.errorFinish(new RsError("timeout", "required"));
        // A single entry shows the callback ran once and that the parent took the required child's
        // error.
        assertEquals(List.of("timeout"), finished);
        assertFalse(c.isSuccess());
    }

    @Test
    public void runnableTaskRunsOnWorkerAndFinishesOnMain() throws Exception {
        List<Boolean> onMain = new ArrayList<>();
        RunnableTask<String> t = new RunnableTask<String>() {
            @Override
            protected void doRun() {
                // Records whether doRun ran on the main looper's thread; the expected [false]
                // shows it ran on a worker.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
                setResult("done");
            }
        };
        t.start();
        // Up to 100 rounds of 10 ms. The finish is posted to the main looper, so isFinished can
        // only turn true after an idle.
        for (int i = 0; i < 100 && !t.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(t.isSuccess());
        assertEquals(List.of(false), onMain);
        assertEquals("done", t.getResult());
    }

    @Test
    public void repeatTimerTicksItsCountThenStops() {
        // 100 ms interval and 3 repeats. A second of idling would fit 10 intervals, so a count of
        // 3 shows the timer stops itself.
        RepeatTimer timer = new RepeatTimer(100L, 3);
        int[] ticks = new int[1];
        timer.onTick.add(e -> {
            ticks[0]++;
            return Unit.INSTANCE;
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(3, ticks[0]);
        assertFalse(timer.isRunning());
    }

    @Test
    public void delayedTaskRunsItsTaskAgainOnRetry() {
        ManualTask inner = new ManualTask();
        // inner starts only after the 100 ms delay has run out on the main looper.
        DelayedTask delayed = new DelayedTask(100L, inner);
        delayed.start();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        inner.errorFinish(new RsError("error", "offline"));
        assertFalse(delayed.isSuccess());
        // retry waits the delay again and then restarts the same inner task, so the looper must be
        // idled again before inner runs.
        delayed.retry();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(inner.isRunning());
        inner.done();
        assertTrue(delayed.isSuccess());
    }

    @Test
    public void timerTicksOnTheThreadThatMadeIt() throws Exception {
        List<Runnable> posted = new ArrayList<>();
        // doPost only collects runnables, so the test decides when work for this controller runs.
        ThreadController gl = new ThreadController("gl", null) {
            @Override
            protected void doPost(Runnable runnable) {
                posted.add(runnable);
            }
        };
        RepeatTimer[] timer = new RepeatTimer[1];
        Thread thread = new Thread(() -> {
            // Registering on the new thread before the timer is built ties the timer to gl rather
            // than to the main looper.
            ThreadController.register(gl);
            timer[0] = new RepeatTimer(100L, 1);
        });
        thread.start();
        thread.join();
        int[] ticks = new int[1];
        timer[0].onTick.add(e -> {
            ticks[0]++;
            return Unit.INSTANCE;
        });
        timer[0].start();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A second of main-looper time gives no tick, because the tick was posted to gl instead.
        assertEquals(0, ticks[0]);
        assertEquals(1, posted.size());
        // Running the collected runnable on the test thread delivers the tick.
        posted.get(0).run();
        assertEquals(1, ticks[0]);
        gl.dispose();
    }

    @Test
    public void translationFallsBackToTheKeyAndFormats() {
        // The strings table is keyed by locale and then by the untranslated text; {0} is filled by
        // format.
        Localization.getStrings().put("de", java.util.Map.of("Sale! {0}% off", "Rabatt! {0}%"));
        Localization.setLocale("de");
        assertEquals("Rabatt! 30%", Localization.format("Sale! {0}% off", 30));
        // A key with no entry comes back unchanged.
        assertEquals("Other", Localization.translate("Other"));
        Localization.setLocale("en");
        // Upper-case "PT" with region "br" still yields the language id "pt".
        assertEquals("pt", Localization.getLanguageId(Localization.buildLocaleId("PT", "br")));
    }
}
