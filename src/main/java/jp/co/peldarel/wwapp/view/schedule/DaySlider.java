/*
 * Animates a ScrollView from the current day to a chosen day by sliding it off one side and back
 * in from the other, once per day crossed. moveToDay picks the direction and step count that go
 * the shorter way around a seven-day week. It then hands off to slideFromLeft or slideFromRight,
 * which chain themselves through animation listeners. Those callbacks share three fields:
 * stepIndex counts finished steps, currentDay holds the last target, and animating is raised at
 * each exit start and cleared only after the final entry.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;

public final class DaySlider {
    /**
     * 現在の曜日インデックス.
     */
    int currentDay = 0;
    /**
     * ステップ・インデックス.
     */
    int stepIndex = 0;
    /**
     * アニメーション中かどうか.
     */
    boolean animating = false;

    /**
     * 左から曜日のスライド.
     * @param toDay 移動先の曜日インデックス
     * @param offset スライドする回数
     * @param skedDay 選択された曜日
     * @param scrollView スクロールビュー
     */
    void slideFromLeft(final int toDay, final int offset, final DayOfWeek skedDay, final ScrollView scrollView) {
        // Absolute pixel offsets: the entry starts 1000 px to the left and ends in place, while
        // the exit below leaves 1000 px to the right, so the content appears to move rightward.
        final Animation enterAnim = new TranslateAnimation(-1000, 0, 0, 0);
        // Each half-step lasts 100 ms divided by the step count, in whole milliseconds, so a slide
        // stays near 200 ms: offset 3 gives 33 ms per half and 3 × 2 × 33 = 198 ms. moveToDay
        // passes only offsets 1 to 3.
        final long turnMillis = (1200 / 12) / offset;
        enterAnim.setDuration(turnMillis);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // moveToDay zeroes stepIndex before the first step; each finished entry bumps it
                // and starts a new exit/entry pair, so offset 2 runs steps 0 and 1 and then stops.
                if (stepIndex + 1 < offset) {
                    stepIndex++;
                    slideFromLeft(toDay, offset, skedDay, scrollView);
                } else {
                    // Only the last step lowers the busy flag, which WeekdaySelector checks to
                    // refuse touches mid-slide.
                    animating = false;
                    MainActivity.getScheduleFragment().setAllFlags(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        final Animation exitAnim = new TranslateAnimation(0, 1000, 0, 0);
        exitAnim.setDuration(turnMillis);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                // The week content is switched while the view is off screen; every step applies
                // the same target day.
                MainActivity.getScheduleFragment().applyWeekType(skedDay);
                scrollView.startAnimation(enterAnim);
            }

            public void onAnimationStart(Animation arg0) {
                animating = true;
                MainActivity.getScheduleFragment().setAllFlags(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scrollView.startAnimation(exitAnim);
    }

    /**
     * 指定した曜日へ移動する.
     * @param selectedDayOfWeek 選択インデックス
     * @param selectedDay 選択された日
     * @param scrollView スクロールビュー
     */
    public void moveToDay(final int selectedDayOfWeek, final DayOfWeek selectedDay, final ScrollView scrollView) {
        // Indices are slider positions 0 to 6, so past the early return the difference is 1 to 6.
        int difference = Math.abs(currentDay - selectedDayOfWeek);
        if (difference == 0) {
            return;
        } else {
            stepIndex = 0;
            // Target above the current index: slide from the right by difference when it is under
            // 4, else wrap from the left. From 0 to 2, 7 - 2 = 5 > 3 gives two steps from the
            // right; from 0 to 5, 7 - 5 = 2 gives two from the left.
            if (currentDay - selectedDayOfWeek < 0) {
                if ((7 - difference) > 3) {
                    slideFromRight(selectedDayOfWeek, difference, selectedDay, scrollView);
                } else {
                    slideFromLeft(selectedDayOfWeek, 7 - difference, selectedDay, scrollView);
                }
            } else {
                // Mirror rule: from 6 to 1 (difference 5) takes two steps from the right. Both
                // branches yield offsets 1 to 3.
                if ((7 - difference) > 3) {
                    slideFromLeft(selectedDayOfWeek, difference, selectedDay, scrollView);
                } else {
                    slideFromRight(selectedDayOfWeek, 7 - difference, selectedDay, scrollView);
                }
            }
            // Recorded when the slide starts, not when it ends.
            currentDay = selectedDayOfWeek;
        }
    }

    /**
     * 右から曜日のスライド.
     * @param toDay 移動先の曜日インデックス
     * @param offset スライドする回数
     * @param selectedDay 選択された日
     * @param scrollView スクロールビュー
     */
    void slideFromRight(final int toDay, final int offset, final DayOfWeek selectedDay, final ScrollView scrollView) {

        // Mirror of slideFromLeft: enters from 1000 px right and exits 1000 px left, so the
        // content appears to move leftward.
        final Animation enterAnim = new TranslateAnimation(1000, 0, 0, 0);
        final long turnMillis = (1200 / 12) / offset;
        enterAnim.setDuration(turnMillis);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                if (stepIndex + 1 < offset) {
                    stepIndex++;
                    slideFromRight(toDay, offset, selectedDay, scrollView);
                } else {
                    animating = false;
                    MainActivity.getScheduleFragment().setAllFlags(false);
                }
            }

            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        final Animation exitAnim = new TranslateAnimation(0, -1000, 0, 0);
        exitAnim.setDuration(turnMillis);
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                MainActivity.getScheduleFragment().applyWeekType(selectedDay);
                scrollView.startAnimation(enterAnim);
            }

            public void onAnimationStart(Animation arg0) {
                animating = true;
                MainActivity.getScheduleFragment().setAllFlags(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scrollView.startAnimation(exitAnim);
    }
}
