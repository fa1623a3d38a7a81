/*
 * Hosts the engine's OpenGL ES 2.0 surface and turns Android input and lifecycle callbacks into
 * renderer calls. Touch, hover, scroll, joystick, gesture and key input is packed into parallel
 * per-pointer arrays or numeric codes on the view's thread and handed to the renderer through
 * queueEvent, so the renderer's event, gesture, key and lifecycle handlers run on the GL thread. A
 * static Handler lets static methods show or hide the soft keyboard and configure the attached
 * text field on the thread that built the view. The view also keeps the screen awake for a while
 * after touches, resume and focus gain. setMEngineRenderer must be called before input, size or
 * lifecycle callbacks arrive, because those paths use mRenderer directly.
 */
package com.selmelia.mengine.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own gesture listener; of those callbacks only double tap and long press reach the
 * renderer, and every gesture callback returns false.
 */
public class MEngineGLSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    public MEngineRenderer mRenderer;

    private MEngineActivity parentActivity = null;
    private KeyEvent lastKeyDownEvent = null;
    /**
     * Key codes this view reports as handled from onKeyDown and onKeyUp; stored as Long, so
     * lookups must cast the int key code first.
     */
    private Set<Long> keyCodes;

    private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
    private static final int HANDLER_SET_MAX_LENGTH = 4;
    private static final int HANDLER_SET_VALID_SYMBOLS = 5;

    /**
     * Both statics are overwritten by each constructed instance in init, so the static keyboard
     * methods always act through the most recently built view.
     */
    private static Handler mGLViewHandler;
    private static MEngineGLSurfaceView mengineGLSurfaceView;
    private MEngineEditText mengineEditText;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private boolean deviceSleepModeEnabled = true;
    private boolean appseeEnabled = false;
    private boolean mIsPaused = false;
    private PointerIcon mPointerIcon = null;

    /**
     * Clearing keep-screen-on hands control back to the system's own screen-off timeout;
     * ReloadScreenOn posts this with a delay.
     */
    Runnable mGoToSleepRunnable = new Runnable() {
        @Override
        public void run() {
            setKeepScreenOn(false);
        }
    };

    public MEngineGLSurfaceView(Context pContext) {
        super(pContext);
        this.init();

        mGestureDetector = new GestureDetector(pContext, this);
        mScaleDetector = new ScaleGestureDetector(pContext, new MScaleGestureListener());
    }

    private void init() {
        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, which init guarantees by running in the constructor: RGBA 8 bits each,
        // 16-bit depth, no stencil.
        this.setEGLContextClientVersion(2);
        this.setFocusableInTouchMode(true);
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        keyCodes = new HashSet<Long>();
        for (int i = 0; i < MEvent.keyCodes.length; i++) {
            keyCodes.add(MEvent.keyCodes[i]);
        }

        // Adding Back makes onKeyDown and onKeyUp return true for it, so the default Back handling
        // does not run after the renderer is told.
        keyCodes.add((long) KeyEvent.KEYCODE_BACK);

        mengineGLSurfaceView = this;

        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // every message below is handled on that thread whichever thread called the static
        // senders.
        mGLViewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_OPEN_IME_KEYBOARD:
                        // If the text field refuses focus, the keyboard is not shown and nothing
                        // is logged.
                        if (null != mengineEditText && mengineEditText.requestFocus()) {
                            InputMethodManager imm=(InputMethodManager)mengineGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mengineEditText, 0);

                            Log.d("GLSurfaceView", "ShowSoftInput");
                        }
                        break;
                    case HANDLER_CLOSE_IME_KEYBOARD:
                        if (null != mengineEditText) {
                            InputMethodManager imm=(InputMethodManager)mengineGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mengineEditText.getWindowToken(), 0);
                            // Focus goes back to the GL view so later key events reach onKeyDown
                            // and onKeyUp again instead of the text field.
                            requestFocus();

                            MEngineActivity.mContext.hideSystemUI();

                            Log.d("GLSurfaceView", "HideSoftInput");
                        }
                        break;
                    case HANDLER_SET_MAX_LENGTH:
                        if (null != mengineEditText) {
                            int maxLength = msg.arg1;
                            mengineEditText.setMaxLength(maxLength);
                        }
                        break;
                    case HANDLER_SET_VALID_SYMBOLS:
                        if (null != mengineEditText) {
                            String symbols = (String) msg.obj;
                            mengineEditText.setValidationSymbols(symbols);
                        }
                        break;

                }
            }
        };
    }

    public void setMEngineRenderer(MEngineRenderer pRenderer) {
        mRenderer = pRenderer;
        // The renderer learns its parent view before either renderer variant is installed, so it
        // is linked whichever branch below runs.
        this.mRenderer.setParentSurfaceView(this);

        /**
         'Appsee' START
         **/
        try {
            // Looks up an optional wrapper renderer by name; if the class or its (GLSurfaceView,
            // Renderer) constructor is absent, the exception falls through to the plain renderer
            // below.
            Class appseeRendererClass = Class.forName("com.appsee.AppseeGLSurfaceViewRenderer");
            Constructor ctor = appseeRendererClass.getConstructor(GLSurfaceView.class, GLSurfaceView.Renderer.class);
            Object appseeObject = ctor.newInstance(this, mRenderer);

            GLSurfaceView.Renderer appseeRenderer = (GLSurfaceView.Renderer) appseeObject;
            this.setRenderer(appseeRenderer);
            appseeEnabled = true;

            Log.d(MEngineGLSurfaceView.class.getSimpleName(), "appsee enabled. set appsee renderer");
        } catch (Exception e) {
            // Fallback path: any failure while building the wrapper installs mRenderer directly
            // and leaves appseeEnabled false.
            this.setRenderer(mRenderer);
            Log.d(MEngineGLSurfaceView.class.getSimpleName(), "appsee disabled. set default renderer");
        }
        /**
         'Appsee' END
         **/
    }

    public MEngineActivity getParentActivity() {
        return this.parentActivity;
    }

    public void setParentActivity(MEngineActivity pActivity) {
        this.parentActivity = pActivity;
    }

    public boolean isAppseeEnabled() {
        return appseeEnabled;
    }

    public MEngineEditText getMengineEditText() {
        return this.mengineEditText;
    }

    public void setMengineEditText(MEngineEditText pMengineEditText) {
        mengineEditText = pMengineEditText;
        mengineEditText.setFocusable(true);
        mengineEditText.setFocusableInTouchMode(true);
        if (null != mengineEditText) {
            mengineEditText.setMEngineGLSurfaceView(this);
            // These flags stop the soft keyboard from switching to a fullscreen extracted-text
            // editor, so the GL surface stays visible while typing.
            mengineEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            mengineEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // When the text field takes focus, the real key-up of a held key will go
                        // to the field, so a synthetic up is sent to the renderer for the last key
                        // pressed here.
                        MEngineGLSurfaceView.this.handleLastKeyEvent();
                    }
                }
            });
            mengineEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // On Done, focus returns to the GL view; returning false still lets the
                        // default editor-action handling run.
                        MEngineGLSurfaceView.this.requestFocus();
                    }
                    return false;
                }
            });

            // The GL view, not the text field, holds focus after attaching, so keys go to the
            // renderer until openIMEKeyboard moves focus.
            this.requestFocus();
        }
    }

    void setCustomPointerIcon(PointerIcon pointerIcon) {
        mPointerIcon = pointerIcon;
    }

    @SuppressLint("NewApi")
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // A custom icon set through setCustomPointerIcon replaces the system choice for every
        // pointer; setting null restores the default.
        if(mPointerIcon != null)
            return mPointerIcon;

        return super.onResolvePointerIcon(event, pointerIndex);
    }

    @Override
    protected void onSizeChanged(int pNewSurfaceWidth, int pNewSurfaceHeight, int pOldSurfaceWidth, int pOldSurfaceHeight) {
        int newSurfaceWidth = pNewSurfaceWidth;
        int newSurfaceHeight = pNewSurfaceHeight;

        // Without a parent activity the size is passed through unchanged.
        boolean isLandscape = false;
        if (null != parentActivity) {
            isLandscape =
                    parentActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                            parentActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                            parentActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        if (isLandscape) {
            // In a requested landscape orientation the larger side is forced to be the width: a
            // 1080x1920 report becomes 1920x1080, while 1920x1080 stays as is.
            if (newSurfaceWidth < newSurfaceHeight) {
                int tmpW = newSurfaceWidth;
                newSurfaceWidth = newSurfaceHeight;
                newSurfaceHeight = tmpW;
            }
        }

        // Called directly on the view's thread, not through queueEvent, unlike the other renderer
        // calls.
        mRenderer.setScreenWidthAndHeight(newSurfaceWidth, newSurfaceHeight);
    }

    @Override
    public void onResume() {
        // The flag is cleared before anything else so onWindowFocusChanged, which checks it,
        // resumes music and video again from here on.
        mIsPaused = false;

        super.onResume();

        MEngineActivity.mContext.ChangeOrientation();

        ReloadScreenOn();

        // Queued in order: the renderer sees resume first, then the focus gain below, if any.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleOnResume();
            }
        });
        // Focus gain is replayed here only when the window already has focus, because
        // onWindowFocusChanged may not fire again on resume.
        if(hasWindowFocus())    {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MEngineGLSurfaceView.this.mRenderer.handleOnWindowFocusChanged(true);
                }
            });
            MMusic.onEnterForeground();
            MVideo.onEnterForeground();
        }
    }

    @Override
    public void onPause() {
        mIsPaused = true;
        // Pauses the GL thread; the events queued below still run on it.
        super.onPause();
        if(hasWindowFocus())
        {
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MEngineGLSurfaceView.this.mRenderer.handleOnWindowFocusChanged(false);
                }
            });
        }
        // Queued after the focus-loss event, so the renderer sees focus loss before pause.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleOnPause();
            }
        });
        MMusic.onEnterBackground();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            ReloadScreenOn();
            MEngineActivity.mContext.ChangeOrientation();
            // While paused, focus gain does not restart audio or video; onResume does that later.
            if(!mIsPaused) {
                MMusic.onEnterForeground();
                MVideo.onEnterForeground();
            }
        } else
            MVideo.onEnterBackground();

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                // The hasFocus argument is captured as it was when the callback ran, so the GL
                // thread sees each change in order.
                MEngineGLSurfaceView.this.mRenderer.handleOnWindowFocusChanged(hasFocus);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        // While the text field has focus, pointer and joystick motion is ignored here.
        if(!mengineEditText.hasFocus()) {
            // Check that the event came from a pointer device
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER)
                    == InputDevice.SOURCE_CLASS_POINTER) {


                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_MOVE:
                        // Hover reports every pointer with type 10 and zero delta; fresh arrays
                        // per event mean the queued runnable never shares them with a later event.
                        final int count = event.getPointerCount();

                        int ids[] = new int[count];
                        int types[] = new int[count];
                        float xs[] = new float[count];
                        float ys[] = new float[count];
                        float delta[] = new float[count];
                        int toolType[] = new int[count];

                        for (int i = 0; i < count; ++i) {
                            ids[i] = event.getPointerId(i);
                            xs[i] = event.getX(i);
                            ys[i] = event.getY(i);
                            delta[i] = 0.0f;
                            toolType[i] = event.getToolType(i);
                        }

                        for (int i = 0; i < count; ++i) {
                            types[i] = 10;
                        }

                        this.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                MEngineGLSurfaceView.this.mRenderer.handleOnEvent(count, ids, types, xs, ys, delta, toolType, 0);
                            }
                        });
                        break;

                    case MotionEvent.ACTION_SCROLL:
                        // Scroll is sent as one entry with id 0, type 7 and the vertical scroll
                        // axis as delta; horizontal scroll is not read.
                        int _types[] = new int[1];
                        int _ids[] = new int[1];
                        float _xs[] = new float[1];
                        float _ys[] = new float[1];
                        float _delta[] = new float[1];
                        int _toolType[] = new int[1];

                        _ids[0] = 0;
                        _xs[0] = event.getX();
                        _ys[0] = event.getY();
                        _types[0] = 7;
                        _delta[0] = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        _toolType[0] = 0;

                        this.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                MEngineGLSurfaceView.this.mRenderer.handleOnEvent(1, _ids, _types, _xs, _ys, _delta, _toolType, 0);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            // Check that the event came from a game controller
            if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) ==
                    InputDevice.SOURCE_CLASS_JOYSTICK &&
                    event.getAction() == MotionEvent.ACTION_MOVE) {

                // Process all historical movement samples in the batch
                if (lastInputDevice == null || lastInputDevice.getId() != event.getDeviceId()) {
                    // The input device is cached and fetched again only when the event's device id
                    // differs from the cached one.
                    lastInputDevice = event.getDevice();
                    // A device that can no longer be found stops processing of this event.
                    if (lastInputDevice == null)
                        return false;
                }

                // Joystick events batch older samples; each is sent to the renderer oldest first,
                // then the current one at position -1, so the renderer gets one queued event per
                // sample.
                final int historySize = event.getHistorySize();

                // Process the movements starting from the
                // earliest historical position in the batch
                for (int i = 0; i < historySize; i++) {
                    // Process the event at historical position i
                    processJoystickInput(event, i);
                }

                // Process the current movement sample in the batch (position -1)
                processJoystickInput(event, -1);
            }
        }

        // Always false, so the system also gets a chance to handle every generic motion event.
        return false;
    }

    /**
     * Cached device whose motion ranges give each axis's dead zone; it is non-null whenever
     * processJoystickInput runs, as the caller checks first.
     */
    private InputDevice lastInputDevice;

    private void processJoystickInput(MotionEvent event,
                                      int historyPos) {

        // The left stick uses X and Y, the right stick Z and RZ, and the triggers BRAKE and GAS.
        final float left_x = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_X, historyPos);
        final float left_y = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_Y, historyPos);

        final float right_x = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_Z, historyPos);
        final float right_y = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_RZ, historyPos);

        final float left_trigger = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_BRAKE, historyPos);
        final float right_trigger = getCenteredAxis(event, lastInputDevice,
                MotionEvent.AXIS_GAS, historyPos);

        // Three entries, each id 1 and type 18: left stick, right stick, and the two triggers
        // packed as an x and y pair.
        final int count = 3;

        int ids[] = new int[count];
        int types[] = new int[count];
        float xs[] = new float[count];
        float ys[] = new float[count];
        float delta[] = new float[count];
        int toolType[] = new int[count];

        for (int i = 0; i < count; ++i) {
            ids[i] = 1;
            types[i] = 18;
            delta[i] = 0.0f;
            toolType[i] = 0;
        }

        xs[0] = left_x;
        xs[1] = right_x;
        xs[2] = left_trigger;

        ys[0] = left_y;
        ys[1] = right_y;
        ys[2] = right_trigger;

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleOnEvent(count, ids, types, xs, ys, delta, toolType, 0);
            }
        });
    }

    private static float getCenteredAxis(MotionEvent event,
                                         InputDevice device, int axis, int historyPos)
    {
        // Returns 0 when the device has no range for this axis from this source, so absent axes
        // read as centred.
        final InputDevice.MotionRange range =
                device.getMotionRange(axis, event.getSource());

        if (range != null) {
            final float flat = range.getFlat();
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis) :
                            event.getHistoricalAxisValue(axis, historyPos);

            // Values inside the flat dead zone become 0: with flat 0.1, a reading of 0.05 gives 0
            // and 0.4 gives 0.4, and -0.4 gives -0.4.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors see every touch first, so double tap, long press and scale reach the
        // renderer in addition to the raw pointer event below.
        mGestureDetector.onTouchEvent(e);
        mScaleDetector.onTouchEvent(e);

        final int count = e.getPointerCount();

        int ids[] = new int[count];
        int types[] = new int[count];
        float xs[] = new float[count];
        float ys[] = new float[count];
        float delta[] = new float[count];
        int toolType[] = new int[count];

        for (int i = 0; i < count; ++i) {
            ids[i] = e.getPointerId(i);
            xs[i] = e.getX(i);
            ys[i] = e.getY(i);
            delta[i] = 0.0f;
            toolType[i] = e.getToolType(i);
        }

        // Actions not listed here leave every type at 0, the same code used for a down.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first entry is set; the others keep the default 0.
                types[0] = 0;
                break;

            case MotionEvent.ACTION_UP:
                // Lifting a finger restarts the keep-awake timer.
                ReloadScreenOn();
                types[0] = 1;
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < count; ++i) {
                    types[i] = 2;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < count; ++i) {
                    types[i] = 3;
                }
                break;

            // Example: pointers with ids [0, 1] and action index 1 give idDown 1, so types become
            // [2, 0]: the new finger is down, the other is moving.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int indexDown = e.getActionIndex();
                final int idDown = e.getPointerId(indexDown);

                for (int i = 0; i < count; ++i) {
                    if (ids[i] == idDown) {
                        types[i] = 0;
                    } else {
                        types[i] = 2;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                ReloadScreenOn();
                final int indexUp = e.getActionIndex();
                final int idUp = e.getPointerId(indexUp);

                for (int i = 0; i < count; ++i) {
                    if (ids[i] == idUp) {
                        types[i] = 1;
                    } else {
                        types[i] = 2;
                    }
                }
                break;
        }

        // The arrays are built on the view's thread and read on the GL thread; each touch
        // allocates its own set.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleOnEvent(count, ids, types, xs, ys, delta, toolType, 0);
            }
        });

        // Returning true keeps this view receiving the rest of the gesture's events.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Double tap is sent as gesture code 22 with the tap position; the remaining
                // arguments are zero.
                MEngineGLSurfaceView.this.mRenderer.handleGestureEvent(22, x, y, 0, 0, 0);
            }
        });
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Long press is sent as gesture code 23 with the press position.
                MEngineGLSurfaceView.this.mRenderer.handleGestureEvent(23, x, y, 0, 0, 0);
            }
        });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        // Clearing the stored key-down means handleLastKeyEvent will not send a second up for a
        // key already released.
        this.lastKeyDownEvent = null;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleKeyEvent(5, keyCode);
            }
        });

        // The cast is needed because the set holds Long; an Integer would never equal a stored
        // Long.
        return keyCodes.contains((long)keyCode);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Kept so that handleLastKeyEvent can send a matching up if focus moves to the text field
        // while this key is held.
        this.lastKeyDownEvent = event;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                MEngineGLSurfaceView.this.mRenderer.handleKeyEvent(4, keyCode);
            }
        });

        return keyCodes.contains((long)keyCode);
    }

    /**
     * Sends an up for the last pressed key through onKeyUp, which also clears it so the up is sent
     * only once.
     */
    public void handleLastKeyEvent() {
        if (null != lastKeyDownEvent) {
            this.onKeyUp(this.lastKeyDownEvent.getKeyCode(), this.lastKeyDownEvent);
        }
    }

    /**
     * The static senders need a view to have been constructed first, because mGLViewHandler is
     * only assigned in init.
     */
    public static void openIMEKeyboard() {
        Message msg = new Message();
        msg.what = HANDLER_OPEN_IME_KEYBOARD;
        mGLViewHandler.sendMessage(msg);
    }

    public static void closeIMEKeyboard() {
        Message msg = new Message();
        msg.what = HANDLER_CLOSE_IME_KEYBOARD;
        mGLViewHandler.sendMessage(msg);
    }

    public static void setMEditTextMaxLength(int length) {
        Message msg = new Message();
        msg.what = HANDLER_SET_MAX_LENGTH;
        // The length travels in arg1 and is applied on the Handler's thread.
        msg.arg1 = length;
        mGLViewHandler.sendMessage(msg);
    }

    public static void setEditTextValidSymbols(String validChars) {
        Message msg = new Message();
        msg.what = HANDLER_SET_VALID_SYMBOLS;
        msg.obj = validChars;
        mGLViewHandler.sendMessage(msg);
    }

    /**
     * Disabling sleep keeps the screen on and cancels any pending timer; enabling restarts the
     * timed keep-awake through ReloadScreenOn.
     */
    public void setDeviceSleepMode(boolean mode) {
        deviceSleepModeEnabled = mode;
        setKeepScreenOn(!deviceSleepModeEnabled);
        if(deviceSleepModeEnabled)
            ReloadScreenOn();
        else
            mGLViewHandler.removeCallbacks(mGoToSleepRunnable);
    }

    public boolean getDeviceSleepMode() {
        return deviceSleepModeEnabled;
    }

    /**
     * Turns pinch gestures into gesture code 24 with the focus point and the change in scale since
     * the previous scale event.
     */
    class MScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Both are reset at the start of each pinch so the first ratio compares against that
         * gesture's own starting factor.
         */
        private float previousScaleFactor;
        private float currentScaleFactor;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            currentScaleFactor = detector.getScaleFactor();
            previousScaleFactor = detector.getScaleFactor();

            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // The factor is clamped to at least 0.1 and truncated to two decimals: 1.0378 gives
            // (int)103.78 = 103, then 1.03.
            currentScaleFactor = Math.max(0.1f, detector.getScaleFactor());
            currentScaleFactor = (int)(currentScaleFactor * 100) / 100.0f;

            // The ratio to the previous value is sent: previous 1.0 and current 1.03 give 1.03,
            // then 1.03 becomes the next previous.
            final float deltaScaleFactor = currentScaleFactor/previousScaleFactor;
            previousScaleFactor = currentScaleFactor;
            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            MEngineGLSurfaceView.this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MEngineGLSurfaceView.this.mRenderer.handleGestureEvent(24, focusX, focusY, 0, 0, deltaScaleFactor);
                }
            });

            return super.onScale(detector);
        }
    }

    /**
     * Does nothing while sleep is disabled, since setDeviceSleepMode has already kept the screen
     * on with no timer.
     */
    public void ReloadScreenOn() {
        if(!deviceSleepModeEnabled)
            return;

        final int settings_time_out;
        final int time_out;

        time_out = 120000;
        // Reads the system screen-off timeout in milliseconds, with -1 when the setting is absent.
        settings_time_out = Settings.System.getInt(MEngineActivity.mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        setKeepScreenOn(true);

        mGLViewHandler.removeCallbacks(mGoToSleepRunnable);

        // Keep the screen on for two minutes in total, counting the system timeout
        if (time_out - settings_time_out > 0)
        {
            // With a system timeout of 30000 the screen stays forced on for 90000 ms more; with -1
            // the delay is 120001. A timeout of 120000 or more skips the timer and clears the flag
            // at once.
            mGLViewHandler.postDelayed(mGoToSleepRunnable, time_out - settings_time_out);
        }
        else
        {
            setKeepScreenOn(false);
        }
    }
}
