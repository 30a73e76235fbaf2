/*
 * Runs IdleTimer and CardMoveTracker against a real GamePresenter and records every BoardView call
 * and every message the presenter's handler is sent, with its delay, in one ordered list. A
 * dynamic proxy implements the view and answers tryShowInterstitial from a flag that the tests
 * flip. A Handler subclass is put into the presenter by reflection. Each test drives a timer or
 * tracker step by step and checks the list with expect.
 */
package com.CylaRia.card.solitaire.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.CylaRia.card.solitaire.ui.BoardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** IdleTimer and CardMoveTracker on a real GamePresenter whose handler records what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class PresenterTimersTest {

    /**
     * The proxy and the handler both write to this list, so expect checks view calls and sends in
     * the order they happened.
     */
    private final List<String> calls = new ArrayList<>();
    private boolean adShown;
    private BoardView view;
    private GamePresenter presenter;
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        // Every method except tryShowInterstitial returns null, so a BoardView method returning
        // another primitive would fail on unboxing.
        view = (BoardView) Proxy.newProxyInstance(BoardView.class.getClassLoader(),
                new Class<?>[]{BoardView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("tryShowInterstitial")) {
                        return adShown;
                    }
                    calls.add(method.getName());
                    return null;
                });
        presenter = new GamePresenter(view, Robolectric.buildActivity(Activity.class).get());
        // Handler's send and post methods end in sendMessageAtTime, so this one override also sees
        // delayed runnables. Robolectric's clock does not move on its own, so uptime minus now is
        // exactly the requested delay.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // "1000@3000": message 1000 in 3000 ms; "deal@300": the deal runnable in 300 ms
                String what = msg.getCallback() != null ? "deal" : String.valueOf(msg.what);
                calls.add(what + "@" + (uptimeMillis - SystemClock.uptimeMillis()));
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        // The handler is set after construction, so anything the constructor sends goes to the
        // presenter's own handler and is not recorded.
        Field field = GamePresenter.class.getDeclaredField("handler");
        field.setAccessible(true);
        field.set(presenter, handler);
    }

    /** Asserts the messages sent and view calls made since the last check. */
    private void expect(String... expected) {
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void idleTimerFirstTickWaitsThreeSecondsThenTicksAtOnceUnlessSkipped() {
        IdleTimer timer = new IdleTimer(presenter);
        // The first tick waits 3000 ms and every later one goes out with no delay. markSkipNext
        // swallows exactly one scheduling.
        timer.scheduleNextTick();
        expect("1000@3000");
        timer.scheduleNextTick();
        expect("1000@0");
        timer.markSkipNext();
        timer.scheduleNextTick();
        expect();
        timer.scheduleNextTick();
        expect("1000@0");
    }

    @Test
    public void idleTimerPausedOrIdleCancelsTheTickUntilTheStateChanges() {
        IdleTimer timer = new IdleTimer(presenter);
        timer.scheduleNextTick();
        timer.pauseTicking();
        // pauseTicking also removes the tick already queued, not only future ones.
        assertFalse(handler.hasMessages(1000));
        timer.scheduleNextTick();
        timer.onStateChanged(false);
        timer.scheduleNextTick(); // a state change does not end the pause
        expect("1000@3000");

        timer = new IdleTimer(presenter);
        timer.scheduleNextTick();
        timer.onStateChanged(true);
        assertFalse(handler.hasMessages(1000));
        timer.scheduleNextTick();
        // This is only the send from before the idle state began; while idle, scheduling sends
        // nothing.
        expect("1000@3000");
        timer.onStateChanged(false);
        // Leaving the idle state sends the tick at once, even though the first tick never fired.
        expect("1000@0");
        timer.scheduleNextTick();
        expect("1000@0");
    }

    @Test
    public void idleTimerAfterResetWaitsForTheFirstTouch() {
        IdleTimer timer = new IdleTimer(presenter);
        timer.reset();
        timer.scheduleNextTick();
        timer.onStateChanged(false);
        expect();
        // After reset nothing ticks until resumeTicking, which waits 1000 ms; only its first call
        // sends.
        timer.resumeTicking();
        expect("1000@1000");
        timer.resumeTicking();
        expect();
    }

    @Test
    public void trackerStartShowsTheNewGameDialogWhenNoAdShowsOrAboveLimitFour() {
        CardMoveTracker tracker = new CardMoveTracker(presenter, view);
        adShown = true;
        tracker.start();
        expect();
        adShown = false;
        tracker.start();
        expect("showNewGameDialog");

        // With a limit above four the dialog shows even when an ad did, followed by message 3001
        // after 800 ms.
        tracker.setLimit(5);
        adShown = true;
        tracker.start();
        expect("showNewGameDialog", "3001@800");
    }

    @Test
    public void trackerDealsAtOnceOrDefersTheDealUntilTheStepFinishes() {
        CardMoveTracker tracker = new CardMoveTracker(presenter, view);
        // With no ad the deal runnable goes out after 300 ms. Once an ad shows, the deal waits for
        // onStepFinished, and the finish after that brings the dialog.
        tracker.onStep();
        expect("deal@300");
        adShown = true;
        tracker.onStep();
        expect();
        tracker.onStepFinished();
        expect("deal@300");
        tracker.onStepFinished();
        expect("showNewGameDialog");

        tracker.onInterrupted(); // skips the New Game dialog once
        tracker.onStepFinished();
        expect();
        tracker.onStepFinished();
        expect("showNewGameDialog");
    }

    @Test
    public void trackerFirstStepAfterSetLimitDealsUnlessTheNewGameDialogShowed() {
        CardMoveTracker tracker = new CardMoveTracker(presenter, view);
        adShown = true;
        tracker.setLimit(1);
        tracker.onStep();
        expect("deal@300");

        adShown = false;
        tracker.start();
        tracker.setLimit(2);
        adShown = true;
        // The single dialog entry covers both start() and onStep(); with the ad shown, no deal is
        // sent until onStepFinished.
        tracker.onStep();
        expect("showNewGameDialog");
        tracker.onStepFinished();
        expect("deal@300");
    }
}
