/*
 * Shows the setup wizard welcome screen at step 3, with an animation scaled to the screen width
 * and two buttons. One button opens StepFragment. The other opens WizardStep4Fragment, or
 * SetupStepFragment when the setup mode is 3. The fragment itself is the touch listener for both
 * buttons and switches their background on press and release.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WelcomeFragment extends Fragment implements View.OnTouchListener {
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(2131361825, container, false);
      ProgressBar progressBar = (ProgressBar)view.findViewById(2131231251);
      progressBar.setMax(10);
      progressBar.setProgress(3);
      Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), 2131166244);
      Display display = ((WindowManager)this.getActivity().getSystemService("window")).getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // Scale the animation to the screen width less a 32dp margin
      int margin = (int)(this.getResources().getDisplayMetrics().density * 32.0F);
      // With a 720 px screen at density 1.5 the margin is 48 px and the width 672 px, so a 336×168
      // bitmap gets 672 / 336 × 168 = 336 px of height.
      int imageHeight = (int)((float)(size.x - margin) / (float)bitmap.getWidth() * (float)bitmap.getHeight());
      int scaledHeight = Bitmap.createScaledBitmap(bitmap, size.x - margin, imageHeight, true).getHeight();
      GifImageView gifView = (GifImageView)view.findViewById(2131230952);
      gifView.setGif(2131166244, size.x - margin, imageHeight);
      gifView.setMinimumHeight(scaledHeight);
      Button stepButton = (Button)view.findViewById(2131230823);
      // Captured as final so the click listeners can navigate after onCreateView returns.
      final MainActivity activity = (MainActivity)this.getActivity();
      stepButton.setOnTouchListener(this);
      stepButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            activity.showFragmentWithBack(new StepFragment(), true);
         }
      });
      Button wizardButton = (Button)view.findViewById(2131230820);
      wizardButton.setOnTouchListener(this);
      wizardButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            Object nextFragment;
            // The mode is read at tap time rather than when the view is made, so a change in
            // between picks the other screen.
            if(MainActivity.getNetController().setupMode != 3) {
               nextFragment = new WizardStep4Fragment();
            } else {
               nextFragment = new SetupStepFragment();
            }

            activity.showFragmentWithBack((Fragment)nextFragment, true);
         }
      });
      ((MainActivity)this.getActivity()).setTitleAndNavMode(this.getString(2131624190), 2);
      return view;
   }

   @Override
   public final boolean onTouch(View touched, MotionEvent event) {
      // The checks run in order and are not exclusive: an ACTION_UP outside the view sets the up
      // background twice, and an ACTION_DOWN inside sets the down background.
      if(!ControlUtils.isTouchInside(event, touched)) {
         touched.setBackgroundResource(2131165280);
      }

      if(event.getAction() == 3) {
         touched.setBackgroundResource(2131165280);
      }

      if(event.getAction() == 0) {
         touched.setBackgroundResource(2131165281);
      }

      if(event.getAction() == 1) {
         touched.setBackgroundResource(2131165280);
      }

      // Returning false leaves the event to the click listener.
      return false;
   }
}
