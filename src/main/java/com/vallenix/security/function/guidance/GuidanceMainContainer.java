/*
 * Drives a pull-down guidance panel. After inflation it looks up four child views, makes the
 * dimming background transparent and sets its own visibility from a stored preference. Pressing
 * the guidance image attaches a fresh FunctionGuidanceView above the screen. Dragging moves the
 * layout down, brings that view in and fades the background in. On release, chained
 * ObjectAnimators finish the move, lift the layout and drop it off the bottom, and the end of that
 * chain calls refreshCards. showGuidance runs a one-time attention animation, dismissGuidance
 * resets everything when no animator runs, and taps and drags report statistics events keyed by
 * entrance.
 */
package com.vallenix.security.function.guidance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallenix.security.MainActivity;
import com.vallenix.security.R;

import unnamed.AnimHelper;
import unnamed.AppComponent;
import unnamed.ShakeAnimation;
import unnamed.PrefsStore;
import unnamed.StatReporter;
import unnamed.StatEvent;
import unnamed.AppUtils;
import unnamed.DisplayUtils;
import unnamed.Logger;
import unnamed.ViewUtils;

public class GuidanceMainContainer extends RelativeLayout {

	private ImageView guidanceImage;
	private ImageView guidanceBgImage;
	private RelativeLayout guidanceLayout;
	private View guidanceBg;
	private FunctionGuidanceView guidanceView;
	/**
	 * Holds whichever slide-out stage is running, because the end listener of the rising stage
	 * replaces it with the falling stage; isAnimating checks it.
	 */
	private ObjectAnimator slideOutAnimator;

	private ObjectAnimator slideInAnimator;
	private ObjectAnimator viewTranslateAnimator;
	private ObjectAnimator bgAlphaAnimator;

	private ShakeAnimation shakeAnimation;
	private AlphaAnimation alphaAnimation;
	/**
	 * Panel height in pixels, 428 dp converted for this context; it sets how far a drag can go
	 * through maxY in the touch listener.
	 */
	private int guidanceHeight = DisplayUtils.dpToPx(428f, getContext());

	/**
	 * Only the XML-inflation constructor exists, so the child views are looked up in
	 * onFinishInflate.
	 */
	public GuidanceMainContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation finishes, so the lookups cannot run in the
		// constructor.
		initViews();
	}

	private void initViews() {
		guidanceBg = ViewUtils.findView(this, R.id.bg_function_guidance);
		guidanceLayout = (RelativeLayout) ViewUtils.findView(this, R.id.rl_function_guidance);
		guidanceBgImage = (ImageView) ViewUtils.findView(this, R.id.iv_function_guidance_bg);
		guidanceImage = (ImageView) ViewUtils.findView(this, R.id.iv_function_guidance);

		guidanceBg.setAlpha(0);
		updateVisibility();

		guidanceImage.setOnTouchListener(new View.OnTouchListener() {
			private float downY;
			private long downTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Half the container height plus half the panel height, using integer division
				// before the float conversion: a 1601 px container and a 1000 px panel give 800 +
				// 500 = 1300.
				float maxY = getHeight() / 2 + guidanceHeight / 2;
				// The drag distance is clamped to [0, maxY], so an upward drag counts as 0. On
				// ACTION_DOWN, downY still holds the last gesture's value, but dragDistance is not
				// used in that case.
				float dragDistance = Math.min(Math.max(0, event.getRawY() - downY), maxY);
				AppComponent component = AppComponent.getInstance();
				PrefsStore store = component.getPrefs();
				// Read again on every touch event; it records whether the first-scan guidance
				// click was already reported.
				boolean isFirstScanEnd = store.getBoolean("first_one_key_scan_end", false);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing clears the shake and pulse started by startAnimations and hides the
					// pulsing image.
					resetViews();
					downY = event.getRawY();
					downTime = System.currentTimeMillis();
					// A new FunctionGuidanceView is created on every press, in place of one that is
					// still shown. It starts maxY above its rest place, so it reaches 0 exactly when
					// the drag reaches maxY.
					removeView(guidanceView);
					guidanceView = new FunctionGuidanceView(getContext());
					addView(guidanceView);
					guidanceView.setTranslationY(-maxY);
					break;

				case MotionEvent.ACTION_MOVE:
					// The layout follows the finger and the new view descends by the same amount,
					// while alpha grows linearly: with maxY 1300 and a 650 px drag, alpha is 0.5
					// and the view sits at -650.
					guidanceLayout.setTranslationY(dragDistance);
					guidanceView.setTranslationY(-maxY + dragDistance);
					guidanceBg.setAlpha(dragDistance / maxY);
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Release or cancel starts three 1000 ms animators from the current drag
					// state: the layout toward maxY, the guidance view toward 0 and the background
					// toward full alpha.
					animateToPosition(dragDistance, maxY);
					animateGuidanceViewIn(dragDistance - maxY);
					animateBgAlpha(dragDistance / maxY);
					// A tap is a gesture under 250 ms whose clamped drag is under 10 dp; the tab
					// value is 1 for a tap and 2 for a drag. The entrance value is 3 for the
					// alternate entrance, which reports only before the first-scan flag, 2 for
					// launchType 1 before the flag, and 1 otherwise.
					if (System.currentTimeMillis() - downTime < 250 && dragDistance < DisplayUtils.dpToPx(10, getContext())) {
						if (AppUtils.isAlternateEntrance()) {
							if (!isFirstScanEnd) {
								trackGuidanceEventWithTab("c000_guide_click", String.valueOf(3), String.valueOf(1));
							}
						} else if (MainActivity.launchType == 1 && !isFirstScanEnd) {
							trackGuidanceEventWithTab("c000_guide_click", String.valueOf(2), String.valueOf(1));
							// Only the launchType 1 branch sets the flag, so later gestures on
							// that path report entrance 1.
							store.putBoolean("first_one_key_scan_end", true);
						} else {
							trackGuidanceEventWithTab("c000_guide_click", String.valueOf(1), String.valueOf(1));
						}
					} else {
						if (AppUtils.isAlternateEntrance()) {
							if (!isFirstScanEnd) {
								trackGuidanceEventWithTab("c000_guide_click", String.valueOf(3), String.valueOf(2));
							}
						} else if (MainActivity.launchType == 1 && !isFirstScanEnd) {
							trackGuidanceEventWithTab("c000_guide_click", String.valueOf(2), String.valueOf(2));
							store.putBoolean("first_one_key_scan_end", true);
						} else {
							trackGuidanceEventWithTab("c000_guide_click", String.valueOf(1), String.valueOf(2));
						}
					}
					break;
				}
				// Consuming every event keeps the MOVE and UP events of the gesture coming to this
				// listener.
				return true;
			}
		});
	}

	public void hide() {
		setVisibility(INVISIBLE);
	}

	/**
	 * Does nothing while the container is not visible or once the anim-shown flag is stored. The
	 * alternate entrance and type 1 report, animate and store the flag; any other type only
	 * reports entrance 1 without storing it, so it reports again on each call.
	 */
	public void showGuidance(int type) {
		if (getVisibility() != VISIBLE) {
			return;
		}
		Logger.log("showIvFunctionGuidanceShowAnim", type + "");
		AppComponent component = AppComponent.getInstance();
		PrefsStore store = component.getPrefs();
		boolean isAnimShown = store.getBoolean("function_guidance_anim_shown", false);
		if (!isAnimShown) {
			if (AppUtils.isAlternateEntrance()) {
				trackGuidanceEvent("f000_guide_show", String.valueOf(3));
				startAnimations();
				store.putBoolean("function_guidance_anim_shown", true);
			} else if (type == 1) {
				trackGuidanceEvent("f000_guide_show", String.valueOf(2));
				startAnimations();
				store.putBoolean("function_guidance_anim_shown", true);
			} else {
				trackGuidanceEvent("f000_guide_show", String.valueOf(1));
			}
		}
	}

	/**
	 * Both animations repeat without end: a 2000 ms linear shake of the layout and a 1000 ms fade
	 * from 0 to 1 of the background image, which is made visible first. resetViews clears them on
	 * the next press.
	 */
	private void startAnimations() {
		shakeAnimation = new ShakeAnimation(0.0f, 10.0f, -10.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
		shakeAnimation.setDuration(2000);
		shakeAnimation.setRepeatCount(Animation.INFINITE);
		shakeAnimation.setInterpolator(new LinearInterpolator());
		guidanceLayout.startAnimation(shakeAnimation);

		alphaAnimation = AnimHelper.createAlphaAnimation(0, 1, 1000);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		guidanceBgImage.setVisibility(View.VISIBLE);
		guidanceBgImage.startAnimation(alphaAnimation);
	}

	private void resetViews() {
		guidanceLayout.clearAnimation();
		guidanceBgImage.clearAnimation();
		guidanceBgImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the layout from the release point to maxY over 1000 ms, then passes endY to
	 * animateSlideOut as its starting point.
	 */
	private void animateToPosition(final float startY, final float endY) {
		slideInAnimator = ObjectAnimator.ofFloat(guidanceLayout, "translationY", startY, endY);
		slideInAnimator.setDuration(1000);
		slideInAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animateSlideOut(endY);
			}
		});
		slideInAnimator.start();
	}

	/**
	 * Two stages: a 300 ms rise of 60 dp above startY, then, from its end listener, a 400 ms fall
	 * to 100 dp below the container's bottom edge. At density 3 with startY 1300, the layout goes
	 * 1300, then 1120, then height + 300.
	 */
	private void animateSlideOut(final float startY) {
		slideOutAnimator = ObjectAnimator.ofFloat(guidanceLayout, "translationY", startY, startY - DisplayUtils.dpToPx(60f, getContext()));
		slideOutAnimator.setDuration(300);
		slideOutAnimator.setInterpolator(AnimHelper.RISE_INTERPOLATOR);
		slideOutAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Reassigning the field keeps isAnimating true while the fall runs.
				slideOutAnimator = ObjectAnimator.ofFloat(guidanceLayout, "translationY", startY - DisplayUtils.dpToPx(60, getContext()), getHeight() + DisplayUtils.dpToPx(100, getContext()));
				slideOutAnimator.setDuration(400);
				slideOutAnimator.setInterpolator(AnimHelper.FALL_INTERPOLATOR);
				slideOutAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						// guidanceView is read only when the fall ends, so after a new press it is
						// the view that press created.
						guidanceView.refreshCards();
					}
				});
				slideOutAnimator.start();
			}
		});
		slideOutAnimator.start();
	}

	/**
	 * Slides the guidance view from its release offset (dragDistance - maxY, zero or negative) to
	 * its resting place over 1000 ms.
	 */
	private void animateGuidanceViewIn(final float startY) {
		viewTranslateAnimator = ObjectAnimator.ofFloat(guidanceView, "translationY", startY, 0);
		viewTranslateAnimator.setDuration(1000);
		viewTranslateAnimator.start();
	}

	/**
	 * Fades the background from the release alpha (drag over maxY, between 0 and 1) to fully
	 * opaque over 1000 ms.
	 */
	private void animateBgAlpha(float startAlpha) {
		bgAlphaAnimator = ObjectAnimator.ofFloat(guidanceBg, "alpha", startAlpha, 1);
		bgAlphaAnimator.setDuration(1000);
		bgAlphaAnimator.start();
	}

	/**
	 * Hidden once the all-know flag is stored and shown otherwise; it runs at setup and after each
	 * dismissal.
	 */
	public void updateVisibility() {
		AppComponent component = AppComponent.getInstance();
		PrefsStore store = component.getPrefs();
		boolean isAllKnowClick = store.getBoolean("function_guidance_all_know_click", false);
		if (isAllKnowClick) {
			hide();
		} else {
			setVisibility(VISIBLE);
		}
	}

	/**
	 * Returns true whenever the container is visible with a guidance view attached, even when a
	 * running animator blocks the reset and nothing changes.
	 */
	public boolean dismissGuidance() {
		if (getVisibility() == VISIBLE && guidanceView != null) {
			if (!isAnimating()) {
				guidanceBg.setAlpha(0);
				guidanceView.setTranslationY(0);
				removeView(guidanceView);
				guidanceView = null;
				guidanceLayout.setTranslationY(0);
				updateVisibility();
				AppComponent.getInstance().getPrefs().putBoolean("function_guidance_is_show", false);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean isAnimating() {
		return (slideInAnimator != null && slideInAnimator.isRunning())
				|| (slideOutAnimator != null && slideOutAnimator.isRunning())
				|| (viewTranslateAnimator != null && viewTranslateAnimator.isRunning())
				|| (bgAlphaAnimator != null && bgAlphaAnimator.isRunning());
	}

	/**
	 * While a guidance view is attached, the container consumes every touch that reaches it
	 * instead of passing it on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (guidanceView == null) {
			return super.onTouchEvent(event);
		}
		return true;
	}

	private void trackGuidanceEvent(String id, String entrance) {
		Logger.log("FunctionGuidanceActivity1", "id = " + id + " , entrance = " + entrance);
		StatEvent event = StatEvent.create();
		event.name = id;
		event.entrance = entrance;
		StatReporter.report(event);
	}

	/**
	 * Same report as trackGuidanceEvent with a tab value added, which is 1 for a tap and 2 for a
	 * drag in this class.
	 */
	private void trackGuidanceEventWithTab(String id, String entrance, String tab) {
		Logger.log("FunctionGuidanceActivity1", "id = " + id + " , entrance = " + entrance + " , tab = " + tab);
		StatEvent event = StatEvent.create();
		event.name = id;
		event.entrance = entrance;
		event.tab = tab;
		StatReporter.report(event);
	}
}
