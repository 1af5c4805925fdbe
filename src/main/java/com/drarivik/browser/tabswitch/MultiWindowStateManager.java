package com.drarivik.browser.tabswitch;

import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tab switcher's state (what the gallery shows) and action (what it is doing), and the one
 * value animation they share. It lives on the GL thread: animate() starts a value running from one
 * number to another, and each rendered frame steps it and tells the listeners. The controller's
 * listener hears every start, step and end before the views' listeners, and Runnables posted
 * during an end run after all end callbacks, in the order posted.
 */
public class MultiWindowStateManager {

    public enum State {
        Init, Normal, Folded, Sliding, IncognitoModeSwitch, Createing
    }

    public enum Action {
        None, Entering, Exiting, ScrollingX, FlingX, Rotating, ScrollingY, ShiftingToCenterY, FlingY,
        ShiftAfterFlingY, ClickDeleting, Folding, Unfolding, SwitchingIn, SwitchingOut,
        SwitchModeIn, ModeSwitching, SwitchModeOut
    }

    /**
     * Start and end get the animation's start and end values; each step gets the previous value
     * and the new one.
     */
    public interface OnAnimatListener {
        void onAnimatStart(float value);

        void onAnimatUpdate(float from, float to);

        void onAnimatEnd(float value);
    }

    public interface OnStateChangeListener {
        void onStateChanged(State orig, State current);

        void onAnimatChange(Action orig, Action next);
    }

    private State state = State.Init;
    private Action action = Action.None;
    private OnAnimatListener animatListener;
    private OnStateChangeListener stateChangeListener;
    private final CopyOnWriteArrayList<OnAnimatListener> listeners = new CopyOnWriteArrayList<OnAnimatListener>();
    private final ArrayList<Runnable> postedActions = new ArrayList<Runnable>();

    private boolean running = false;
    // Raised by every start and stop, so a step or end that started another animation stops there.
    private int generation = 0;
    private float fromValue = 0;
    private float toValue = 0;
    private float value = 0;
    private float fraction = 0;
    private long startTime = 0;
    private long duration = 0;
    private Interpolator interpolator = new DecelerateInterpolator();

    private final GLRender.IRenderFrame ticker = new GLRender.IRenderFrame() {
        @Override
        public void onFrame(GL10 gl) {
            step(SystemClock.uptimeMillis());
        }
    };

    public State getState() {
        return state;
    }

    public void setState(State next) {
        State orig = state;
        state = next;
        if (orig != next && stateChangeListener != null) {
            stateChangeListener.onStateChanged(orig, next);
        }
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action next) {
        Action orig = action;
        action = next;
        if (orig != next && stateChangeListener != null) {
            stateChangeListener.onAnimatChange(orig, next);
        }
    }

    public void setOnAnimatListener(OnAnimatListener listener) {
        animatListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;
    }

    public void addListener(OnAnimatListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnAnimatListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs the value from start to end over duration ms with a decelerating curve; setInterpolator
     * right after replaces the curve for this run.
     */
    public void animate(float start, float end, long duration) {
        generation++;
        fromValue = start;
        toValue = end;
        value = start;
        fraction = 0;
        this.duration = duration;
        startTime = SystemClock.uptimeMillis();
        interpolator = new DecelerateInterpolator();
        running = true;
        GLRender.addFrameCallback(ticker);
        int gen = generation;
        if (animatListener != null) {
            animatListener.onAnimatStart(start);
        }
        for (OnAnimatListener l : listeners) {
            if (gen != generation) {
                return;
            }
            l.onAnimatStart(start);
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Stops the running animation where it is, with no end callback.
     */
    public void stopFling() {
        generation++;
        running = false;
        GLRender.removeFrameCallback(ticker);
    }

    public float getProgress() {
        return value;
    }

    public void setProgress(float progress) {
        value = progress;
    }

    /**
     * The share of the running (or last) animation's time that has passed, 0 to 1.
     */
    public float getFraction() {
        return fraction;
    }

    /**
     * True when the last animation ran back toward a lower value than it started from, as a slide
     * that is turned back before the other mode is reached: the switch is then over and the
     * gallery returns to the mode it left.
     */
    public boolean isSwitchComplete() {
        return toValue < fromValue;
    }

    /**
     * Runs after the end callbacks of the animation that is ending, or at the next frame.
     */
    public void postAction(Runnable r) {
        postedActions.add(r);
        GLRender.addFrameCallback(ticker);
    }

    /**
     * Drops the views' listeners, any animation and posted work, and goes back to Init with no
     * action, telling nobody. The controller's listeners stay for the next session.
     */
    public void release() {
        stopFling();
        listeners.clear();
        postedActions.clear();
        state = State.Init;
        action = Action.None;
        value = 0;
    }

    void step(long now) {
        if (running) {
            fraction = duration <= 0 ? 1f : Math.min(1f, (now - startTime) / (float) duration);
            float prev = value;
            value = fromValue + (toValue - fromValue) * interpolator.getInterpolation(fraction);
            int gen = generation;
            if (animatListener != null) {
                animatListener.onAnimatUpdate(prev, value);
            }
            for (OnAnimatListener l : listeners) {
                if (gen != generation) {
                    break;
                }
                l.onAnimatUpdate(prev, value);
            }
            if (gen == generation && fraction >= 1f) {
                running = false;
                value = toValue;
                if (animatListener != null) {
                    animatListener.onAnimatEnd(toValue);
                }
                for (OnAnimatListener l : listeners) {
                    if (gen != generation) {
                        break;
                    }
                    l.onAnimatEnd(toValue);
                }
            }
        }
        while (!postedActions.isEmpty()) {
            postedActions.remove(0).run();
        }
        if (!running && postedActions.isEmpty()) {
            GLRender.removeFrameCallback(ticker);
        }
    }
}
