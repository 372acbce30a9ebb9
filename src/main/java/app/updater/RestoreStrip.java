/*
 * attach adds this view as an overlay window and moves the WebView in from the host, and detach
 * reverses this. computeLayout works out size and position into the shared StripState,
 * applyLayoutParams copies them into the window params, and updateLayout pushes them to the window
 * manager. dispatchTouchEvent chooses between passing touches to the page, dragging the window,
 * and a 600 ms hold that collapses it. Positions are stored as fractions for each orientation in
 * the "strip_position" preferences.
 */
package app.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.obviro.weidong.R;

// Floating overlay window that takes over the app's WebView and can collapse to a restore button.
public final class RestoreStrip extends FrameLayout {
    /**
     * Mode 0, which has no constant, is the default full-height strip.
     */
    private static final int MODE_HALF = 1;
    private static final int MODE_BODY = 2;
    private static final int MODE_BALL = 3;
    private static final long HOLD_ATTACH_LONG_PRESS_MS = 600L;

    public final FrameLayout host;
    public final WindowManager windowManager;
    public final StripState layout = new StripState();
    public final StripTask longPressAction = new StripTask(this, 0);
    public final WebView webView;
    public final TaskAction restoreAction;
    public final SharedPreferences prefs;
    public final ImageButton restoreButton;
    public final WindowManager.LayoutParams params;
    public final int touchSlop;
    public int scalePercent = 100;
    public String prefix;
    public int mode;
    public boolean attached, collapsed, dragged, locked, consumed;
    public float downX, downY;
    public long downTime;
    public int startX;
    public int startY;

    public RestoreStrip(FrameLayout host, WebView webView, TaskAction removeAction) {
        // On Android 11 (R) and later the context is a TYPE_APPLICATION_OVERLAY window context
        // created for the host's display; earlier versions use the application context.
        super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowHelper.windowContextOf(host.getContext().getApplicationContext()
                .createDisplayContext(host.getContext().getDisplay()))
                : host.getContext().getApplicationContext());
        this.host = host;
        this.webView = webView;
        restoreAction = removeAction;
        prefs = getContext().getSharedPreferences("strip_position", Context.MODE_PRIVATE);
        // Loaded before any layout, because the preference keys need the orientation prefix.
        loadPosition();
        windowManager = getContext().getSystemService(WindowManager.class);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        int fullSize = WindowManager.LayoutParams.MATCH_PARENT;
        // A not-focusable, not-touch-modal window takes no key focus and lets touches outside it
        // reach the windows behind.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int pixelFormat = PixelFormat.TRANSLUCENT;
        // The starting height of 146 dp matches the height computeLayout gives the default mode.
        params = new WindowManager.LayoutParams(fullSize, dp(146), type, flags, pixelFormat);
        params.setTitle("WeidongStrip");
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        setBackgroundColor(Color.TRANSPARENT);

        restoreButton = new ImageButton(getContext());
        restoreButton.setContentDescription(getResources().getString(R.string.restore));
        GradientDrawable ball = new GradientDrawable();
        ball.setShape(GradientDrawable.OVAL);
        ball.setColor(0xe513201e);
        restoreButton.setBackground(ball);
        restoreButton.setImageResource(R.drawable.ic_restore);
        restoreButton.setPadding(dp(11), dp(11), dp(11), dp(11));
        restoreButton.setHapticFeedbackEnabled(false);
        restoreButton.setSoundEffectsEnabled(false);
        restoreButton.setOnClickListener(new StripClickListener(this));
        // The button fills the window but stays hidden until the strip collapses.
        restoreButton.setVisibility(GONE);
        addView(restoreButton, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Long press: cancel the page's gesture, pause the page and collapse to the restore button.
    public static void pauseWeb(RestoreStrip strip) {
        // Acts only when attached, expanded and not dragging. The cancel event goes through the
        // superclass dispatch, so the page gets it without entering this class's drag logic, and
        // consumed swallows the rest of the gesture.
        if (strip.attached && !strip.collapsed && !strip.dragged) {
            strip.consumed = true;
            MotionEvent cancel = MotionEvent.obtain(strip.downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            strip.superDispatchTouchEvent(cancel);
            cancel.recycle();
            strip.webView.evaluateJavascript("window.officePause && window.officePause()", null);
            strip.setCollapsed(true);
        }
    }

    // Moves the WebView out of the activity into the overlay window; returns whether the overlay was added.
    public boolean attach() {
        // Refuses when already attached or when overlay permission is missing.
        if (attached || !Settings.canDrawOverlays(getContext())) return false;
        WebView web = webView;
        loadPosition();
        dragged = collapsed = locked = false;
        computeLayout();
        try {
            // The window is added first, and the WebView is moved only after that succeeds. If
            // addView throws, attached stays false and detach returns at once; later failures make
            // detach move the WebView back.
            windowManager.addView(this, params);
            attached = true;
            host.removeView(web);
            web.setBackgroundColor(Color.TRANSPARENT);
            web.setAlpha(0f);
            // Index 0 keeps the WebView below the restore button.
            addView(web, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            web.onResume();
            // The page stays transparent until StripTask reveals it two frames later.
            web.postOnAnimation(new StripTask(this, 1));
            return true;
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException
                 | SecurityException | IllegalStateException failed) {
            detach();
            return false;
        }
    }

    public void setCollapsed(boolean value) {
        // Does nothing when detached or already in the requested state. It recomputes the size, so
        // collapsing shrinks the window to the 44 dp button.
        if (!attached || collapsed == value) {
            return;
        }
        removeCallbacks(longPressAction);
        collapsed = value;
        webView.setVisibility(value ? GONE : VISIBLE);
        restoreButton.setVisibility(value ? VISIBLE : GONE);
        computeLayout();
        updateLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While detached, touches are left unhandled.
        if (!attached) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPressAction);
        }
        // After a long press has collapsed the strip, the rest of that gesture is swallowed.
        if (consumed && action != MotionEvent.ACTION_DOWN) {
            return true;
        }
        // A new gesture resets the swallow flag and records the start point and window position;
        // the hold timer starts only while expanded.
        if (action == MotionEvent.ACTION_DOWN) {
            consumed = false;
            downTime = event.getDownTime();
            removeCallbacks(longPressAction);
            if (!collapsed) {
                postDelayed(longPressAction, HOLD_ATTACH_LONG_PRESS_MS);
            }
            dragged = false;
            downX = event.getRawX();
            downY = event.getRawY();
            startX = params.x;
            startY = params.y;
        }
        // A drag starts on a second pointer or on movement beyond the touch slop. With a slop of
        // 24 px, a move of (18, 24) px has length 30 and starts a drag.
        if (!dragged && (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop)) {
            removeCallbacks(longPressAction);
            dragged = true;
            // Once a drag starts, the children receive a cancel for the gesture.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        // Before a drag starts, every event goes to the children as usual.
        if (!dragged) {
            return super.dispatchTouchEvent(event);
        }
        StripState state = layout;
        // Only single-pointer moves while unlocked move the window. The position is clamped to [0,
        // max] and stored back as fractions of max, so it survives size changes. With max x 400
        // and a raw x of 500, x becomes 400 and the fraction 1.0. A pinned window keeps its
        // horizontal fraction.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !locked) {
            int left = startX + Math.round(event.getRawX() - downX);
            int top = startY + Math.round(event.getRawY() - downY);
            state.x = Math.min(state.maxX, Math.max(0, left));
            state.y = Math.min(state.maxY, Math.max(0, top));
            if (state.maxY > 0) {
                state.yFraction = state.y / (float) state.maxY;
            }
            if (state.maxX > 0 && !state.pinned) {
                state.xFraction = state.x / (float) state.maxX;
            }
            applyLayoutParams();
            updateLayout();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only a real unlocked UP saves. A pinned window snaps to the nearer edge: with max x
            // 400, releasing at x 250 picks the right side and sets x = 400 minus the edge margin.
            boolean saved = !locked && action == MotionEvent.ACTION_UP;
            if (state.pinned) {
                if (saved) {
                    state.rightSide = state.x >= state.maxX / 2;
                }
                state.x = state.rightSide ? state.maxX - state.edgeMargin : state.edgeMargin;
            }
            if (saved) {
                prefs.edit().putFloat(prefix + "x", state.xFraction)
                        .putFloat(prefix + "y", state.yFraction)
                        .putBoolean(prefix + "right", state.rightSide).apply();
            }
            // The window is moved again only in the pinned cases, because of the snap; otherwise
            // it already sits where it was dragged.
            if (collapsed || mode == MODE_BALL) {
                applyLayoutParams();
                updateLayout();
            }
            dragged = false;
        }
        return true;
    }

    // The value packs the mode in the thousands and the scale percent below.
    public void applyMode(int value) {
        // For example, 2085 gives mode 2 (MODE_BODY) at 85 percent. Modes outside 0 to 3 or scales
        // outside 72 to 100 are ignored, which also rejects negative input.
        int newMode = value / 1000;
        int newScalePercent = value % 1000;
        if (newMode < 0 || newMode > 3 || newScalePercent < 72 || newScalePercent > 100) return;
        mode = newMode;
        scalePercent = newScalePercent;
        prefs.edit().putString("appearance.v1", String.valueOf(value)).apply();
        computeLayout();
        updateLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On an orientation change the pending hold is dropped and the saved position for the new
        // orientation is reloaded before relayout.
        removeCallbacks(longPressAction);
        super.onConfigurationChanged(newConfig);
        loadPosition();
        computeLayout();
        updateLayout();
    }

    public void computeLayout() {
        Configuration configuration = getResources().getConfiguration();
        int widthDp = configuration.screenWidthDp;
        int heightDp = configuration.screenHeightDp;
        float density = getResources().getDisplayMetrics().density;
        StripState state = layout;
        // Collapsed and MODE_BALL windows are pinned to a side edge instead of moving freely.
        state.pinned = collapsed || mode == MODE_BALL;
        int screenWidth = Math.round(widthDp * density);
        // The body is scalePercent of the screen width but at least 264 dp. At 360 dp and density
        // 2 with 80 percent, the screen is 720 px, the body 576 px and max x 144 px. A body that
        // reaches the screen width becomes MATCH_PARENT.
        int bodyWidth = Math.round(screenWidth * scalePercent / 100f);
        bodyWidth = Math.max(Math.round(264 * density), bodyWidth);
        if (state.pinned) {
            state.width = Math.min(screenWidth, Math.round(44 * density));
        } else if (mode == MODE_BODY) {
            state.width = Math.min(screenWidth, Math.round(scalePercent * 2 * density));
        } else {
            state.width = bodyWidth >= screenWidth ? WindowManager.LayoutParams.MATCH_PARENT
                    : bodyWidth;
        }
        // The height in dp is 44 when collapsed or in MODE_BODY, scale × 2 in MODE_BALL, 64 in
        // MODE_HALF and 146 otherwise, capped at the screen height.
        int height;
        if (collapsed || mode == MODE_BODY) {
            height = 44;
        } else if (mode == MODE_BALL) {
            height = scalePercent * 2;
        } else if (mode == MODE_HALF) {
            height = 64;
        } else {
            height = 146;
        }
        state.height = Math.round(height * density);
        state.height = Math.min(state.height, Math.round(heightDp * density));
        // Max x is the free width, 0 for MATCH_PARENT. Max y keeps a 4 dp gap at the bottom. The
        // edge margin is 7 dp but at most half of max x.
        state.maxX = state.width == WindowManager.LayoutParams.MATCH_PARENT
                ? 0 : Math.max(0, screenWidth - state.width);
        state.maxY = Math.max(0, Math.round(heightDp * density) - state.height - Math.round(4 * density));
        state.edgeMargin = Math.min(Math.round(7 * density), state.maxX / 2);
        int fixedLeft = state.rightSide ? state.maxX - state.edgeMargin : state.edgeMargin;
        // Pinned windows sit at the left or right margin; others turn the stored fractions back
        // into pixels.
        state.x = state.pinned ? fixedLeft : Math.round(state.xFraction * state.maxX);
        state.y = Math.round(state.yFraction * state.maxY);
        applyLayoutParams();
    }

    // Copies the computed size and position into the window params.
    public void applyLayoutParams() {
        StripState state = layout;
        params.width = state.width;
        params.height = state.height;
        params.x = state.x;
        params.y = state.y;
    }

    // If the overlay window can no longer be updated, fall back to the restore action. It is posted
    // on the host, because a view whose window is gone only queues what is posted on it.
    public void updateLayout() {
        // Skipped while detached, because there is no window to update.
        if (!attached) {
            return;
        }
        try {
            windowManager.updateViewLayout(this, params);
        } catch (WindowManager.BadTokenException | SecurityException
                 | IllegalArgumentException removed) {
            host.post(restoreAction);
        }
    }

    public void detach() {
        removeCallbacks(longPressAction);
        // Calling this again after a detach does nothing; only the pending hold is cleared.
        if (!attached) return;
        attached = false;
        WebView web = webView;
        // The WebView is removed from this view before the window goes away. An
        // IllegalArgumentException from the window manager is ignored.
        if (web.getParent() == this) {
            removeView(web);
        }
        if (getParent() != null) {
            try {
                windowManager.removeViewImmediate(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
        restoreButton.setVisibility(GONE);
        dragged = locked = collapsed = false;
        // The WebView gets back its launch background, visibility and alpha, and is re-added to
        // the host only if it has no parent.
        web.setBackgroundColor(host.getResources().getColor(R.color.launch, host.getContext().getTheme()));
        web.setVisibility(VISIBLE);
        web.setAlpha(1f);
        if (web.getParent() == null) {
            host.addView(web, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Rounds to the nearest pixel at the current density.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void loadPosition() {
        // Landscape uses the "wide." keys and portrait the "tall." keys. The defaults are x 0.5, y
        // 0.24 and the right side.
        prefix = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "wide." : "tall.";
        float savedX = prefs.getFloat(prefix + "x", .5f);
        float savedY = prefs.getFloat(prefix + "y", .24f);
        boolean savedRight = prefs.getBoolean(prefix + "right", true);
        StripState state = layout;
        // Stored fractions are clamped to [0, 1]; non-finite values fall back to the defaults.
        state.xFraction = Float.isFinite(savedX) ? Math.min(1f, Math.max(0f, savedX)) : .5f;
        state.yFraction = Float.isFinite(savedY) ? Math.min(1f, Math.max(0f, savedY)) : .24f;
        state.rightSide = savedRight;
    }

    /**
     * Lets the static pauseWeb send an event to the children without going through this class's
     * drag handling.
     */
    private boolean superDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
}
