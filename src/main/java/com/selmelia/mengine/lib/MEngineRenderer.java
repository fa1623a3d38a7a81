/*
 * Connects a GLSurfaceView's render callbacks, lifecycle calls and input events to static native
 * methods of the engine. The GL thread calls onSurfaceCreated, then onSurfaceChanged, then
 * onDrawFrame once per frame. setScreenWidthAndHeight and setParentSurfaceView must therefore run
 * before the surface exists: onSurfaceCreated passes the start size to nativeInit, and the later
 * callbacks dereference the parent view. onSurfaceChanged stores the size that onDrawFrame uses
 * for its viewport. When the parent view reports Appsee enabled, the Appsee library is reached
 * only through reflection, and any failure there is ignored.
 */
package com.selmelia.mengine.lib;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

// Wrapper for native library
public class MEngineRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Size from the last onSurfaceChanged, after any landscape swap; onDrawFrame uses it for the
	 * viewport when it gets no Appsee size.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Start size from setScreenWidthAndHeight, read only by onSurfaceCreated; if it is not set
	 * before the surface is created, nativeInit receives 0 by 0.
	 */
	private int mStartScreenWidth;
	private int mStartScreenHeight;
	/**
	 * Must be set before onSurfaceChanged and onDrawFrame, which both dereference it with no null
	 * check.
	 */
	private MEngineGLSurfaceView parentSurfaceView;
	
	public void setParentSurfaceView(MEngineGLSurfaceView glView)
	{
		this.parentSurfaceView = glView;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The engine is initialised before it is given the system key table; the count passed is
		// the full array length.
		nativeInit(mStartScreenWidth, mStartScreenHeight);
		nativeSetSystemKeys(MEvent.keyCodes.length, MEvent.keyCodes);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		mScreenWidth = w;
		mScreenHeight = h;

		boolean isLandScape = false;

		// Any of the three landscape orientation constants counts as landscape; other requested
		// orientations, including unspecified, leave the size as reported.
		if(parentSurfaceView.getParentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
			parentSurfaceView.getParentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
			parentSurfaceView.getParentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
		{
			isLandScape = true;
		}

		// The surface can report portrait dimensions while landscape is requested, e.g. 720 by
		// 1280 is stored as 1280 by 720; a size that is already wide is kept.
		if(isLandScape && mScreenWidth < mScreenHeight)
		{
			int temp = mScreenWidth;
			mScreenWidth = mScreenHeight;
			mScreenHeight = temp;
		}

		if(parentSurfaceView.isAppseeEnabled())
		{
			try
			{
				// Through reflection the Appsee class is only needed at run time; if it is absent,
				// the exception is swallowed and nativeResize still runs.
				final Class<?> clazz = Class.forName("com.appsee.Appsee");
				final Method method = clazz.getMethod("onGLSurfaceChanged", SurfaceView.class, int.class, int.class);
				method.invoke(null, this.parentSurfaceView, mScreenWidth, mScreenHeight);
			}
			catch (final Exception e)
			{}
		}

		// The engine receives the same swapped size that Appsee was given.
		nativeResize(mScreenWidth, mScreenHeight);
	}

	public void onDrawFrame(GL10 gl)
	{
		int width = 0;
		int height = 0;
		boolean appseeBeginRenderLoop = false;

		// Appsee fills a Dimension object through getGLRenderSize, which yields the frame size,
		// and then onBeginRenderLoop is called; an exception at any step leaves width and height
		// at 0.
		if(parentSurfaceView.isAppseeEnabled())
		{
			try
			{
				final Class<?> appseeClazz = Class.forName("com.appsee.Appsee");
				final Class<?> dimensionClazz = Class.forName("com.appsee.Dimension");
				final Constructor<?> dimensionConstructor = dimensionClazz.getConstructor();
				final Object appseeDimension = dimensionConstructor.newInstance();
				final Method methodGetGLRenderSize = appseeClazz.getMethod("getGLRenderSize", dimensionClazz);
				methodGetGLRenderSize.invoke(null, appseeDimension);
				final Method methodGetWidth = dimensionClazz.getMethod("getWidth");
				final Method methodGetHeight = dimensionClazz.getMethod("getHeight");
				width = (Integer)methodGetWidth.invoke(appseeDimension);
				height = (Integer)methodGetHeight.invoke(appseeDimension);
				final Method methodBeginRender = appseeClazz.getMethod("onBeginRenderLoop");
				methodBeginRender.invoke(null);
				// Set only once onBeginRenderLoop has returned, so appendGLFrame below follows
				// only a begun render loop.
				appseeBeginRenderLoop = true;
			}
			catch (final Exception e)
			{}
		}

		// Without an Appsee size, the viewport uses the size from the last onSurfaceChanged.
		if (width == 0 && height == 0)
		{
			gl.glViewport(0, 0, mScreenWidth, mScreenHeight);
		}
		else
		{
			// The fallback applies only when both values are 0; if Appsee reports, say, 0 by 500,
			// that size is used as given.
			gl.glViewport(0, 0, width, height);
		}

		// Each frame starts from opaque black before the engine draws.
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		nativeRender();

		// appendGLFrame runs after nativeRender, so Appsee receives the finished frame.
		if(parentSurfaceView.isAppseeEnabled() && appseeBeginRenderLoop)
		{
			try
			{
				final Class<?> clazz = Class.forName("com.appsee.Appsee");
				final Method method = clazz.getMethod("appendGLFrame");
				method.invoke(null);
			}
			catch (final Exception e)
			{}
		}
	}

	/**
	 * Swaps whatever EGL display and draw surface are current on the calling thread, so it only
	 * has an effect on a thread with a current context such as the GL thread; otherwise it logs
	 * and returns without swapping.
	 */
	public void swapBuffers()
	{
		EGL10 curEgl = (EGL10) EGLContext.getEGL();
		EGLDisplay curDisplay = curEgl.eglGetCurrentDisplay();

		if (curDisplay == EGL10.EGL_NO_DISPLAY) {
			Log.e("myApp", "No default display");
			return ;
		}

		EGLSurface curSurface = curEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		if (curSurface == EGL10.EGL_NO_SURFACE) {
			Log.e("myApp", "No current surface");
			return ;
		}

		curEgl.eglSwapBuffers(curDisplay, curSurface);
	}

	public void setScreenWidthAndHeight(int pSurfaceWidth, int pSurfaceHeight)
	{
		mStartScreenWidth = pSurfaceWidth;
		mStartScreenHeight = pSurfaceHeight;
	}

	public void handleOnPause()
	{
		nativeOnPause();
	}

	public void handleOnResume()
	{
		nativeOnResume();
	}

	/**
	 * Packs a two-point gesture as a two-pointer event: both points carry pID as their action,
	 * pointer id 0, the same pressure, tool type 0 and key code 0.
	 */
	public void handleGestureEvent(final int pID, final float pX1, final float pY1, final float pX2, final float pY2, final float pPressure)
	{
		int[] actions = new int[] {pID, pID};
		int[] ids = new int[] {0, 0};

		float []x = new float[] {pX1, pX2};
		float []y = new float[] {pY1, pY2};
		float []pressures = new float[] {pPressure, pPressure};

		nativeOnEvent(2, ids, actions, x, y, pressures, new int[] {0, 0}, 0);
	}

	/**
	 * A key event is sent as a single pointer with zeroed position and pressure, with pID as the
	 * action and the key code passed separately.
	 */
	public void handleKeyEvent(final int pID, final int pKeyCode)
	{
		int[] actions = new int[] {pID};
		int[] ids = new int[] {0};

		float []x = new float[] {0};
		float []y = new float[] {0};
		float []pressures = new float[] {0};

		nativeOnEvent(1, ids, actions, x, y, pressures, new int[] {0}, pKeyCode);
	}

	/**
	 * Forwards the arrays unchanged, in the same layout that the gesture and key handlers above
	 * build.
	 */
	public void handleOnEvent(final int pCount, final int[] pIDs, final int[] pActions, float []pX, float []pY, float []pPressure, int []pToolType, int pKeyCode)
	{
		nativeOnEvent(pCount, pIDs, pActions, pX, pY, pPressure, pToolType, pKeyCode);
	}

	public void handleOnWindowFocusChanged(boolean pHasFocus)
	{
		nativeOnWindowFocusChanged(pHasFocus);
	}

	/**
	 * All native entry points are static, so they act on engine state that is not tied to this
	 * renderer instance.
	 */
	private static native void nativeInit(int w, int h);
	private static native void nativeOnWindowFocusChanged(boolean hasFocus);
	private static native void nativeOnPause();
	private static native void nativeOnResume();
	private static native void nativeResize(int w, int h);
	private static native void nativeSetSystemKeys(int pCount, long pKeyCodes[]);
	private static native void nativeRender();
	private static native void nativeOnEvent(final int pCount, final int[] pIDs, final int[] pActions, float []pX, float []pY, float []pPressure, int []pToolType, int pKeyCode);
}
