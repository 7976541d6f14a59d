/*
 * Runs 200 ms vertical TranslateAnimations on a panel and its top, header, left and right layouts,
 * and records in boolean flags which of those layouts are showing. slideIn makes layouts visible
 * and moves panelLayout down from a negative offset equal to the summed heights of what is
 * revealed. slideOut moves it up by the same kind of sum and leaves the hiding to the end
 * callback. The class is its own AnimationListener: after a slide-out, onAnimationEnd reads the
 * flags, sets the matching layouts GONE and clears their flags, choosing its branch by slotMode.
 * The animating flag blocks a new slide until that callback clears it, and finishing tells the
 * callback the run was a slide-in.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * Slides the schedule edit panels in and out and keeps track of which of them are visible.
 */
public final class PanelSlideAnimator implements Animation.AnimationListener {
    /**
     * Read only when slotMode is 2: 3 makes the left layout the extra side panel and 4 the right
     * one.
     */
    private int slotIndex;
    /**
     * Selects the layout set: 0 uses top, header, left and right together; 1 only top and header;
     * 2 top, header and the one side picked by slotIndex. slideIn and onAnimationEnd branch on
     * this value, while slideOut branches only on its argument.
     */
    private int slotMode;
    protected RelativeLayout headerLayout;
    private LinearLayout leftLayout;
    private LinearLayout topLayout;
    /**
     * Visibility flags: shown tracks the top layout, headerShown the header, secondaryShown and
     * tertiaryShown the two side layouts of slotMode 0, and extraActive the side layout of
     * slotMode 2. slideOut and onAnimationEnd pick their branch from the combination, so these
     * flags must match what is really on screen.
     */
    protected boolean shown = false;
    protected boolean headerShown = false;
    /**
     * When true, slideOut moves the panel only by the header height and onAnimationEnd hides only
     * the header, leaving the rest open; when false the whole set collapses.
     */
    protected boolean reverse = false;
    protected boolean secondaryShown = false;
    protected boolean extraActive = false;
    private LinearLayout rightLayout;
    /**
     * Holds the animation built by the latest slideIn or slideOut; each branch that builds one
     * replaces it.
     */
    private Animation currentAnimation;
    private Timer timer;
    private LinearLayout panelLayout;
    private View overlayView;
    /**
     * Set by slideIn branches that start an animation with this listener, so onAnimationEnd only
     * hides the overlay and resets the guards instead of running the slide-out cleanup. slideOut
     * never sets it, so its end callback takes the cleanup path.
     */
    private boolean finishing = false;
    protected boolean tertiaryShown = false;
    /**
     * Re-entry guard: set at the start of slideIn and slideOut, and cleared either by
     * onAnimationEnd or by a branch that starts nothing.
     */
    boolean animating = false;
    /**
     * Compared with "3", "4" and "5" when a slide-in decides whether the header joins; it starts
     * at "0", so by default the header is included.
     */
    String modeCode = "0";

    /**
     * Only stores the views and settings; nothing changes on screen until slideIn or slideOut.
     * Distances are later read from each view's LayoutParams.height, so the sums match the layouts
     * only when those heights are fixed pixel values rather than the negative MATCH_PARENT or
     * WRAP_CONTENT constants.
     */
    public PanelSlideAnimator(LinearLayout topplayout, RelativeLayout header, LinearLayout leftplayout, LinearLayout rightplayout, LinearLayout panellayout, View overlay, int mode, int slotIndex) {
        this.headerLayout = header;
        this.topLayout = topplayout;
        this.leftLayout = leftplayout;
        this.rightLayout = rightplayout;
        this.slotMode = mode;
        this.slotIndex = slotIndex;
        this.panelLayout = panellayout;
        this.overlayView = overlay;
        this.timer = new Timer();
    }

    public final void activateExtra() {
        this.extraActive = true;
    }

    /**
     * Sets the flag only; no view changes, but the next slideOut and onAnimationEnd branch on it.
     */
    public final void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * topbottom 0 opens the top stack, 1 adds the header to an already open stack, and 2 in
     * slotMode 0 opens the two side layouts without the top. Each branch makes the views visible
     * and moves panelLayout from minus the summed heights to 0, so it drops in from above.
     * Example: slotMode 0, header branch, top 100, header 50, left 80, right 80 pixels: case 0
     * starts the panel at -310 and reaches 0 after 200 ms.
     */
    public final void slideIn(int topbottom) {
        // A call made while a slide runs is dropped, not queued.
        if (this.animating) {
            return;
        }
        this.animating = true;
        if (this.slotMode == 0) {
            switch(topbottom) {
                case 0:
                    // In modes 3, 4 and 5 the header is not slid in
                    if ((!modeCode.equals("3") && !modeCode.equals("5") && !modeCode.equals("4"))) {
                        currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + leftLayout.getLayoutParams().height + rightLayout.getLayoutParams().height), 0);
                        headerLayout.setVisibility(View.VISIBLE);
                        headerShown = true;
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + leftLayout.getLayoutParams().height + rightLayout.getLayoutParams().height), 0);
                    }
                    // The listener makes onAnimationEnd run; with finishing set below, it takes
                    // the slide-in path and releases the guard.
                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);
                    panelLayout.startAnimation(currentAnimation);

                    // The overlay is shown while the panel moves and is hidden again when the
                    // animation ends.
                    overlayView.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    leftLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.VISIBLE);
                    this.shown = true;
                    secondaryShown = true;
                    tertiaryShown = true;
                    finishing = true;
                    break;
                case 1:
                    // Adds the header only when both side layouts are open and the header is not
                    // yet shown; otherwise nothing starts, so the guard is released at once.
                    if (secondaryShown && tertiaryShown && !headerShown) {
                        headerLayout.setVisibility(View.VISIBLE);
                        currentAnimation = new TranslateAnimation( 0, 0, -headerLayout.getLayoutParams().height, 0);
                        currentAnimation.setAnimationListener(this);
                        currentAnimation.setDuration(200);
                        // One Animation instance drives the side layouts and the panel, so all
                        // three move down together by the header height.
                        leftLayout.startAnimation(currentAnimation);
                        rightLayout.startAnimation(currentAnimation);
                        panelLayout.startAnimation(currentAnimation);
                        headerShown = true;
                        finishing = true;
                    }
                    else {
                        animating = false;
                    }
                    break;
                // Opens only the side layouts; shown and headerShown keep their values. Example:
                // left 80 and right 80 start the panel at -160.
                case 2:
                    overlayView.setVisibility(View.VISIBLE);
                    leftLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.VISIBLE);
                    currentAnimation = new TranslateAnimation( 0, 0, -(leftLayout.getLayoutParams().height + rightLayout.getLayoutParams().height), 0);
                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);
                    panelLayout.startAnimation(currentAnimation);
                    secondaryShown = true;
                    tertiaryShown = true;
                    finishing = true;
                    break;
            }
        }
        else if (this.slotMode == 1) {
            switch(topbottom) {
                case 0:
                    if ((!modeCode.equals("3") && !modeCode.equals("5") && !modeCode.equals("4"))) {
                        // slotMode 1 has no side layouts, so only top and header heights enter the
                        // distance, e.g. 100 + 50 gives -150.
                        currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height), 0);
                        headerLayout.setVisibility(View.VISIBLE);
                        headerShown = true;
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height), 0);
                    }
                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);
                    panelLayout.startAnimation(currentAnimation);

                    overlayView.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    // The guard stays set until onAnimationEnd clears it, so a further call is
                    // blocked while this slide runs.
                    animating = true;
                    this.shown = true;
                    finishing = true;
                    break;
                case 1:
                    overlayView.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                    currentAnimation = new TranslateAnimation( 0, 0, -headerLayout.getLayoutParams().height, 0);
                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);
                    panelLayout.startAnimation(currentAnimation);
                    headerShown = true;
                    finishing = true;
                    break;
            }
        }
        else if (this.slotMode == 2) {
            switch(topbottom) {
                case 0:
                    if ((!modeCode.equals("3") && !modeCode.equals("5") && !modeCode.equals("4"))) {
                        // slotIndex 3 adds the left layout's height and makes it visible, 4 does
                        // the same for the right layout.
                        if (this.slotIndex == 3) {
                            currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + leftLayout.getLayoutParams().height), 0);
                            leftLayout.setVisibility(View.VISIBLE);
                        }
                        else if (this.slotIndex == 4) {
                            currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + rightLayout.getLayoutParams().height), 0);
                            rightLayout.setVisibility(View.VISIBLE);
                        }
                        headerLayout.setVisibility(View.VISIBLE);
                        headerShown = true;
                    }
                    else {
                        if (this.slotIndex == 3) {
                            currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + leftLayout.getLayoutParams().height), 0);
                            leftLayout.setVisibility(View.VISIBLE);
                        }
                        else if (this.slotIndex == 4) {
                            currentAnimation = new TranslateAnimation(0, 0, -(topLayout.getLayoutParams().height + rightLayout.getLayoutParams().height), 0);
                            rightLayout.setVisibility(View.VISIBLE);
                        }
                    }


                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);

                    this.shown = true;
                    // Marks the side layout open so that case 1 and slideOut case 2 can act on it.
                    this.extraActive = true;
                    finishing = true;
                    panelLayout.startAnimation(currentAnimation);

                    overlayView.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Adds the header above an open side layout. No listener is attached here, so
                    // onAnimationEnd does not run for this slide; the guard is released directly
                    // and finishing keeps its value.
                    if (extraActive) {
                        headerLayout.setVisibility(View.VISIBLE);
                        currentAnimation = new TranslateAnimation(0, 0, -headerLayout.getLayoutParams().height, 0);
                        currentAnimation.setDuration(200);
                        if (extraActive) {
                            if (this.slotIndex == 3) {
                                leftLayout.startAnimation(currentAnimation);
                            }
                            else if (this.slotIndex == 4) {
                                rightLayout.startAnimation(currentAnimation);
                            }
                        }
                        headerShown = true;
                        panelLayout.startAnimation(currentAnimation);
                        animating = false;
                    }
                    else {
                        animating = false;
                    }
                    break;
            }
        }
    }

    /**
     * Sets the direction flag only; it takes effect at the next slideOut and in the end callback
     * that follows it.
     */
    public final void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * topbottom 0 closes top plus both sides, 1 closes top and header, 2 closes top plus the
     * slotIndex side. Only the movement happens here: panelLayout animates from 0 to minus the
     * summed heights, and the views are set GONE and the flags cleared in onAnimationEnd, whose
     * branch is chosen by slotMode rather than by this argument.
     */
    public final void slideOut(int topbottom) {
        if (this.animating) {
            return;
        }
        this.animating = true;
        switch (topbottom) {
            case 0:
                // With everything open, reverse closes only the header; otherwise the whole stack
                // goes. Example: top 100, header 50, left 80, right 80 gives a target of -310
                // without reverse and -50 with it.
                if (shown && headerShown && secondaryShown && tertiaryShown) {
                    if (reverse) {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -headerLayout.getLayoutParams().height);
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + leftLayout.getLayoutParams().height + rightLayout.getLayoutParams().height));
                        overlayView.setVisibility(View.VISIBLE);
                    }
                }
                else if (shown && !headerShown && secondaryShown && tertiaryShown) {
                    if (reverse) {
                        animating = false;
                        return;
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + leftLayout.getLayoutParams().height + rightLayout.getLayoutParams().height));
                        overlayView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    animating = false;
                    return;
                }

                currentAnimation.setAnimationListener(this);
                currentAnimation.setDuration(200);
                if (shown && headerShown && secondaryShown && tertiaryShown) {
                    if (reverse) {
                        // In reverse the side layouts move with the panel, so the header slides
                        // away without the sides showing a gap.
                        rightLayout.startAnimation(currentAnimation);
                        leftLayout.startAnimation(currentAnimation);
                        panelLayout.startAnimation(currentAnimation);
                    }
                    else {
                        panelLayout.startAnimation(currentAnimation);
                    }
                }
                else if (shown && !headerShown && secondaryShown && tertiaryShown) {
                    if (reverse) {
                        animating = false;
                        return;
                    }
                    else {
                        panelLayout.setAnimation(currentAnimation);
                    }
                }
                break;
            case 1:
                // Without reverse the top and header close together (100 + 50 gives -150 in the
                // example sizes); with reverse only the header's 50.
                if (shown && headerShown) {
                    if (!reverse) {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height));
                        overlayView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -headerLayout.getLayoutParams().height);
                    }
                }
                else if (shown && !headerShown) {
                    if (reverse) {
                        animating = false;
                        return;
                    }
                    else {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -topLayout.getLayoutParams().height);
                    }
                }
                else if (!shown && !headerShown) {
                    animating = false;
                    return;
                }

                currentAnimation.setAnimationListener(this);
                currentAnimation.setDuration(200);

                overlayView.setVisibility(View.VISIBLE);
                panelLayout.startAnimation(currentAnimation);
                break;
            case 2:
                // Same pattern as case 0, with only the side layout chosen by slotIndex in the
                // sum. Example: slotIndex 4, top 100, header 50, right 80 gives -230, or -50 in
                // reverse.
                if (shown && headerShown && extraActive) {
                    if (reverse) {
                        currentAnimation = new TranslateAnimation(0, 0, 0, -headerLayout.getLayoutParams().height);
                    }
                    else {
                        if (slotIndex == 3) {
                            currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + leftLayout.getLayoutParams().height));
                        }
                        else if (slotIndex == 4) {
                            currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + headerLayout.getLayoutParams().height + rightLayout.getLayoutParams().height));
                        }
                        overlayView.setVisibility(View.VISIBLE);
                    }
                }
                else if (shown && !headerShown && extraActive) {
                    if (reverse) {
                        animating = false;
                        return;
                    }
                    else {
                        // With the header closed the distance is top plus the chosen side; any
                        // slotIndex other than 4 uses the left layout's height.
                        currentAnimation = new TranslateAnimation(0, 0, 0, -(topLayout.getLayoutParams().height + (slotIndex == 4 ? rightLayout : leftLayout).getLayoutParams().height));
                        overlayView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    animating = false;
                }

                if (currentAnimation != null) {
                    currentAnimation.setAnimationListener(this);
                    currentAnimation.setDuration(200);
                }
                if (shown && headerShown && extraActive) {
                    if (reverse) {
                        if (extraActive) {
                            // In reverse the open side layout slides with the panel, as in case 0.
                            if (slotIndex == 3) {
                                leftLayout.startAnimation(currentAnimation);
                            }
                            else if (slotIndex == 4) {
                                rightLayout.startAnimation(currentAnimation);
                            }
                        }
                        panelLayout.startAnimation(currentAnimation);
                    }
                    else {
                        panelLayout.startAnimation(currentAnimation);
                    }
                }
                else if (shown && !headerShown && extraActive) {
                    if (reverse) {
                        return;
                    }
                    else {
                        panelLayout.setAnimation(currentAnimation);
                    }
                }

                break;
        }
    }

    /**
     * Reports the top-layout flag, which onAnimationEnd clears once a full slide-out ends.
     */
    public final boolean getShown() {
        return this.shown;
    }

    public final void setHeaderShown(boolean headerShown) {
        this.headerShown = headerShown;
    }

    public final boolean getHeaderShown() {
        return this.headerShown;
    }

    public final void setSecondaryShown(boolean secondaryShown) {
        this.secondaryShown = secondaryShown;
    }

    public final boolean getExtraActive() {
        return this.extraActive;
    }

    public final void setTertiaryShown(boolean tertiaryShown) {
        this.tertiaryShown = tertiaryShown;
    }

    public final boolean getSecondaryShown() {
        return this.secondaryShown;
    }

    /**
     * Runs when an animation with this listener ends. After a slide-out it detaches the panel's
     * animation and, by slotMode, sets GONE and clears flags for the layouts the matching slideOut
     * branch moved: with reverse only the header, otherwise the whole set. After a slide-in it
     * only hides the overlay and resets the guards. On every path animating ends false so the next
     * slide can run.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        if (!finishing) {
            switch (slotMode) {
                case 0:
                    panelLayout.setAnimation(null);
                    // Everything open: reverse hides only the header, so the top and side layouts
                    // stay open; otherwise all four layouts go and every flag is cleared.
                    if (this.shown && this.headerShown && this.secondaryShown && this.tertiaryShown) {
                        if (reverse) {
                            leftLayout.setAnimation(null);
                            headerLayout.setVisibility(View.GONE);
                            this.headerShown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                        else {
                            rightLayout.setVisibility(View.GONE);
                            leftLayout.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.GONE);
                            topLayout.setVisibility(View.GONE);
                            this.shown = false;
                            this.headerShown = false;
                            this.secondaryShown = false;
                            this.tertiaryShown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                    else if (this.shown && !this.headerShown && !this.secondaryShown && !this.tertiaryShown) {
                        leftLayout.setAnimation(null);
                        topLayout.setVisibility(View.GONE);
                        this.shown = false;
                        overlayView.setVisibility(View.GONE);
                    }
                    else if (this.shown && !this.headerShown && this.secondaryShown && this.tertiaryShown) {
                        leftLayout.setVisibility(View.GONE);
                        rightLayout.setVisibility(View.GONE);
                        topLayout.setVisibility(View.GONE);
                        this.secondaryShown = false;
                        this.tertiaryShown = false;
                        this.shown = false;
                        overlayView.setVisibility(View.GONE);
                    }
                    else {
                        // Flags matching no slide-out state still hide the overlay that slideOut
                        // made visible.
                        overlayView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    panelLayout.setAnimation(null);
                    // Reverse keeps the top open and hides only the header; otherwise top and
                    // header both close.
                    if (this.shown && this.headerShown) {
                        if (this.reverse) {
                            headerLayout.setVisibility(View.GONE);
                            this.headerShown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                        else {
                            headerLayout.setVisibility(View.GONE);
                            topLayout.setVisibility(View.GONE);
                            this.shown = false;
                            this.headerShown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                    else if (this.shown && !this.headerShown) {
                        topLayout.setVisibility(View.GONE);
                        this.shown = false;
                        overlayView.setVisibility(View.GONE);
                    }
                    else {
                        overlayView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    panelLayout.setAnimation(null);
                    // Side panel open with the header: reverse hides only the header, otherwise
                    // the slotIndex side, header and top all close and extraActive is cleared.
                    if (this.shown && this.headerShown && this.extraActive) {
                        if (this.reverse) {
                            if (this.extraActive) {
                                if (this.slotIndex == 3) {
                                    leftLayout.setAnimation(null);
                                }
                                else if (this.slotIndex == 4) {
                                    rightLayout.setAnimation(null);
                                }
                            }
                            headerLayout.setVisibility(View.GONE);
                            this.headerShown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                        else {
                            if (this.extraActive) {
                                if (this.slotIndex == 3) {
                                    leftLayout.setVisibility(View.GONE);
                                }
                                else if (this.slotIndex == 4) {
                                    rightLayout.setVisibility(View.GONE);
                                }
                            }
                            headerLayout.setVisibility(View.GONE);
                            topLayout.setVisibility(View.GONE);
                            this.extraActive = false;
                            this.headerShown = false;
                            this.shown = false;
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                    else if (this.shown && !this.headerShown && !this.extraActive) {
                        topLayout.setVisibility(View.GONE);
                        this.shown = false;
                        overlayView.setVisibility(View.GONE);
                    }
                    else if (this.shown && !this.headerShown && this.extraActive) {
                        if (this.extraActive) {
                            if (this.slotIndex == 3) {
                                leftLayout.setVisibility(View.GONE);
                            }
                            else if (this.slotIndex == 4) {
                                rightLayout.setVisibility(View.GONE);
                            }
                        }
                        topLayout.setVisibility(View.GONE);
                        this.extraActive = false;
                        this.shown = false;
                        overlayView.setVisibility(View.GONE);
                    }
                    else {
                        overlayView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        else {
            // Slide-in finished: the views stay visible and only the overlay goes; finishing is
            // reset so the next slide-out takes the cleanup path.
            overlayView.setVisibility(View.GONE);
            this.animating = false;
            finishing = false;
        }

        // Cleared on both paths so a later slideIn or slideOut is accepted.
        this.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }
}
