/*
 * Plays videos from raw resources full screen over the engine's view, layers subtitle text views
 * on top, and forwards touches and keys on the video to native engine code. createBackgroundPlayer
 * builds one VideoView inside a black FrameLayout; both live in static fields that the other
 * methods work on. playVideo attaches that layout under the content view's first child and starts
 * playback. Completion of a non-looping video, or stop, removes the layout and calls
 * nativeOnComplete. Most view work is posted to the main thread, and every native callback is
 * posted to the GL thread.
 */
package com.selmelia.mengine.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class MVideo {

	private static VideoView player;
	private static FrameLayout layout;
	/**
	 * Playback position in milliseconds, saved by onEnterBackground and restored by
	 * onEnterForeground.
	 */
	private static int timer;
	private static TextView text = null;
	/**
	 * Captured in onPrepared, so it stays null until the first video has been prepared.
	 */
	private static MediaPlayer mediaPlayer = null;
	/**
	 * Kept separately so that a video prepared later starts at the last volume set.
	 */
	private static float mediaPlayerVolume = 1.0f;

	private MVideo() {}

	/**
	 * Builds the views on the main thread; playVideo does nothing until this has run, because it
	 * checks that player is non-null.
	 */
	static public void createBackgroundPlayer() {
		Runnable r = new Runnable() {
			public void run() {
				timer = 0;
				player = new VideoView(MEngineHelper.getContext());
				player.setZOrderMediaOverlay(true);

				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer = mp;
						// Applied here because a setVolume made before preparation had no
						// MediaPlayer to reach.
						mediaPlayer.setVolume(mediaPlayerVolume, mediaPlayerVolume);
					}

				});

				player.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, final MotionEvent event) {
						// touch handler 
						// The event is recycled after dispatch, so its position is read now.
						final float x = event.getX();
						final float y = event.getY();
						// Only down and up are forwarded, with moves ignored; returning true
						// consumes every touch on the video.
						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							MEngineHelper.runOnGLThread(new Runnable() {
								public void run() {
									nativeOnTouchEnd(x, y);
								}
							});
						} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							MEngineHelper.runOnGLThread(new Runnable() {
								public void run() {
									nativeOnTouchBegin(x, y);
								}
							});
						}
						return true;
					}
				});

				player.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, final int keyCode, final KeyEvent event) {
						boolean result = true;

						// Volume keys return false, so the system still changes the volume; every
						// other key is consumed, and its down and up each reach native code, for
						// example a back-key press calls nativeOnKeyDown with that key's code.
						if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								MEngineHelper.runOnGLThread(new Runnable() {
									public void run() {
										nativeOnKeyDown(keyCode);
									}
								});
	
							} else if (event.getAction() == KeyEvent.ACTION_UP) {
								MEngineHelper.runOnGLThread(new Runnable() {
									public void run() {
										nativeOnKeyUp(keyCode);
									}
								});
							}
						} else {
							result = false;
						}
						return result;
					}
				});

				layout = new FrameLayout(MEngineHelper.getContext());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				layout.setLayoutParams(layoutParams);
				layout.setBackgroundColor(Color.BLACK);
				layout.addView(player);
				// Gives the event to the VideoView first and forwards it to native code only when
				// that handling does not consume it; x and y are in the layout's coordinates.
				layout.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, final MotionEvent event) {
						boolean wasConsumed = player.onTouchEvent(event);
						final float x = event.getX();
						final float y = event.getY();

						if (!wasConsumed) {
							if (event.getActionMasked() == MotionEvent.ACTION_UP) {
								MEngineHelper.runOnGLThread(new Runnable() {
									public void run() {
										nativeOnTouchEnd(x, y);
									}
								});
							} else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
								MEngineHelper.runOnGLThread(new Runnable() {
									public void run() {
										nativeOnTouchBegin(x, y);
									}
								});
							}
						}
						return true;
					}
				});
			}
		};
		MEngineHelper.runOnMainThread(r);
	}

	static public void destroyBackgroundPlayer() {
		// Only stops playback; the views and static fields are kept.
		if (player != null) player.stopPlayback();
	}

	static public void onEnterBackground() {
		if (player != null && player.isPlaying()) {
			// Saved only while playing; otherwise the earlier value remains. Example: backgrounded
			// at 12000 ms, the video seeks to 12000 on return.
			timer = player.getCurrentPosition();
		}
	}

	static public void onEnterForeground() {
		if (player != null) player.seekTo(timer);
	}

	/**
	 * Returns 0 when there is no player, when it is not playing, when the position is negative, or
	 * when the player throws IllegalStateException.
	 */
	static public int getCurrentPosition() {
		int position = 0;

		try {
			if (player != null && player.isPlaying()) {
				position = player.getCurrentPosition();
				if (position < 0) position = 0;
			}
		} catch (IllegalStateException ex) {
			Log.d("MVideo", "getCurrentPosition exception: " + ex.toString());
		}

		return position;
	}

	static public void playVideo(final String videoPath, final boolean loop) {
		Runnable r = new Runnable() {
			public void run() {
				// A call made while a video is playing is ignored. Example: "movies/intro.mp4"
				// becomes the base name "intro", which is played as the raw resource with that
				// name in this package.
				if (player != null && !player.isPlaying()) {
					MEngineActivity act = (MEngineActivity)MEngineHelper.getListener();
					// The layout is attached under the first child of the activity's content view,
					// and later removals use the same container.
					ViewGroup lay = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);

					String name = baseName(videoPath);
					Uri video = Uri.parse(
							"android.resource://" +
									act.getPackageName()  +
									"/raw/" +
									name);
					player.setVideoURI(video);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT,
							Gravity.CENTER);
					player.setLayoutParams(layoutParams);
					player.start();
					player.requestFocus();
					// A paused video's layout is still attached, and the new video plays in it.
					if (layout.getParent() == null)
						lay.addView(layout);

					// Set again on each call, so the loop flag of the latest video decides whether
					// completion restarts it from 0 or tears it down.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mediaPlayer) {
							if (loop) {
								player.seekTo(0);
								player.start();
							} else {
								MEngineActivity act = (MEngineActivity)MEngineHelper.getListener();
								ViewGroup lay = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
								lay.removeView(layout);
								// Once the layout is gone, focus returns to the container's first
								// child, so keys no longer go to the player.
								lay.getChildAt(0).requestFocus();

								Runnable r = new Runnable() {
									public void run() {
										nativeOnComplete();
									}
								};
								MEngineHelper.runOnGLThread(r);
							}
						}
					});
				}
			}
		};
		MEngineHelper.runOnMainThread(r);
	}

	static public void stop() {
		if (player != null) {
			// Runs on the main thread and ends the same way as a non-looping completion, including
			// the native completion callback.
			Runnable r = new Runnable() {
				public void run() {
					player.stopPlayback();

					MEngineActivity act = (MEngineActivity)MEngineHelper.getListener();
					ViewGroup lay = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);

					// remove every child except the player at index 0
					for (int i = layout.getChildCount() - 1; i >= 1; --i) layout.removeViewAt(i);
					lay.removeView(layout);
					lay.getChildAt(0).requestFocus();

					Runnable r = new Runnable() {
						public void run() {
							nativeOnComplete();
						}
					};
					MEngineHelper.runOnGLThread(r);
				}
			};
			MEngineHelper.runOnMainThread(r);
		}
	}

	/**
	 * Unlike stop, this leaves the layout attached; playVideo then reuses it.
	 */
	static public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	static public void resume() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	/**
	 * An IllegalStateException from the player is reported as not playing.
	 */
	static public boolean isVideoPlaying() {
		boolean result = false;

		try {
			if (player != null) {
				result = player.isPlaying();
			}
		} catch (IllegalStateException ex) {
			result = false;
		}

		return result;
	}

	static public void addString(final MSubtitle subtitles) {
		Runnable r = new Runnable() {
			public void run() {
				final TextView textView = new TextView(MEngineHelper.getContext());
				textView.append(subtitles.mText);
				textView.setTextSize(subtitles.mSize);
				// Measuring with unspecified bounds gives the text's natural size, which the pivot
				// arithmetic below uses.
				textView.measure(0, 0);
				textView.setTextColor(subtitles.mTextColor);
				textView.setBackgroundColor(subtitles.mBackgroundColor);
				if(subtitles.mOutline)
					textView.setShadowLayer(5.0f,0.0f,0.0f, subtitles.mOutlineColor);
				Typeface typeFace = null;
				if(subtitles.mFontPath != null && !subtitles.mFontPath.equals("")) 
					typeFace = Typeface.createFromAsset(MEngineHelper.getContext().getAssets(), subtitles.mFontPath);
				int style =  Typeface.NORMAL;
				if(subtitles.mBold) {
					if(subtitles.mItalic)
						style = Typeface.BOLD_ITALIC;
					else
						style = Typeface.BOLD;
				} else if (subtitles.mItalic)
					style =  Typeface.ITALIC;
				textView.setTypeface(typeFace, style);

				FrameLayout.LayoutParams params = null;

				// A main subtitle spans the player's width; other subtitles wrap their text.
				if (subtitles.mMainSubtitle) {
					params = new FrameLayout.LayoutParams(player.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
				} else {
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				}

				boolean yByGravity = false;
				boolean xByGravity = false;
				int gravity = Gravity.NO_GRAVITY;
				// The comparisons are exact, so only pivot and anchor both exactly 0, 0.5 or 1 on
				// an axis use gravity, and the frame position becomes an offset from it.
				if (subtitles.mPivotX == 0.0f && subtitles.mAnchorX == 0.0f) {
					gravity |= Gravity.LEFT;
					xByGravity = true;
				} else if (subtitles.mPivotX == 0.5f && subtitles.mAnchorX == 0.5f) {
					gravity |= Gravity.CENTER_HORIZONTAL;
					xByGravity = true;
				} else if (subtitles.mPivotX == 1.0f && subtitles.mAnchorX == 1.0f) {
					gravity |= Gravity.RIGHT;
					xByGravity = true;
				}

				if (subtitles.mPivotY == 0.0f && subtitles.mAnchorY == 0.0f) {
					gravity |= Gravity.TOP;
					yByGravity = true;
				} else if (subtitles.mPivotY == 0.5f && subtitles.mAnchorY == 0.5f) {
					gravity |= Gravity.CENTER_VERTICAL;
					yByGravity = true;
				} else if (subtitles.mPivotY == 1.0f && subtitles.mAnchorY == 1.0f) {
					gravity |= Gravity.BOTTOM;
					yByGravity = true;
				}

				params.gravity = gravity;
				textView.setGravity(Gravity.CENTER);

				if (xByGravity) {
					params.leftMargin += subtitles.mFramePosX;
				} else {
					// Example: layout width 1000, anchorX 0.25, pivotX 0.5, measured width 200 and
					// framePosX 10 give 10 + 250 - 100 = 160.
					params.leftMargin = subtitles.mFramePosX + (int)(layout.getWidth() * subtitles.mAnchorX) - (int)(textView.getMeasuredWidth() * subtitles.mPivotX);
				}

				if (yByGravity) {
					params.topMargin += subtitles.mFramePosY;
				} else {
					params.topMargin = subtitles.mFramePosY + (int)(layout.getHeight() * subtitles.mAnchorY) - (int)(textView.getMeasuredHeight() * subtitles.mPivotY);
				}

				textView.setLayoutParams(params);
				layout.addView(textView);

				if (subtitles.mMainSubtitle) {
					// text is assigned as the view is added, so a removeMainSubtitle right after
					// finds it.
					text = textView;
				} else {
					Handler h = new Handler(Looper.getMainLooper());
					// A non-main subtitle removes itself after mDuration seconds, so 2.5 waits
					// 2500 ms, and its onComplete is posted to the main thread.
					h.postDelayed(new Runnable() {
						public void run() {
							Runnable r = new Runnable() {
								public void run() {
									subtitles.onComplete();
								}
							};
							MEngineHelper.runOnMainThread(r);
							layout.removeView(textView);
						}
					}, (long) (subtitles.mDuration * 1000L));
				}
			}
		};
		MEngineHelper.runOnMainThread(r);
	}

	/**
	 * Posted to the main thread, so it runs after any addString posted earlier.
	 */
	static public void removeMainSubtitle() {
		Runnable r = new Runnable() {
			public void run() {
				if (text != null) {
					layout.removeView(text);
					text = null;
				}
			}
		};
		MEngineHelper.runOnMainThread(r);
	}

	static public void setVolume(final float aValue) {
		// Stored at once, so getVolume reflects it before the player applies it; it is applied
		// only once a MediaPlayer has been prepared.
		mediaPlayerVolume = aValue;

		Runnable r = new Runnable() {
			public void run() {
				if (player != null && mediaPlayer != null) {
					try {
						mediaPlayer.setVolume(aValue, aValue);
					} catch (IllegalStateException ex) {}

				}
			}
		};
		MEngineHelper.runOnMainThread(r);
	}

	/**
	 * Looks up a raw resource by the path's base name; getIdentifier returns 0 when none exists.
	 */
	public static boolean isVideoExists(String aPath) {
		String mediaName = baseName(aPath);
		Context ctx = MEngineHelper.getContext();
		String packageName = ctx.getPackageName();
		int id = ctx.getResources().getIdentifier(mediaName, "raw", packageName);
		return id != 0;
	}

	/**
	 * Strips the directories, then the last extension: "a/b/clip.v1.mp4" becomes "clip.v1".
	 */
	private static String baseName(String filePath) {
		String name = filePath;

		if (name.contains("/"))
			name = name.substring(name.lastIndexOf("/") + 1);

		if (name.contains("."))
			name = name.substring(0, name.lastIndexOf("."));

		return name;
	}

	static public float getVolume() {
		return mediaPlayerVolume;
	}

	// native methods
	private static native void nativeOnComplete();
	/**
	 * Every call to these natives in this class goes through MEngineHelper.runOnGLThread, never
	 * the UI thread.
	 */
	private static native void nativeOnTouchBegin(float x, float y);
	private static native void nativeOnTouchEnd(float x, float y);
	private static native void nativeOnKeyDown(int keyCode);
	private static native void nativeOnKeyUp(int keyCode);
}
