/*
 * Shows step 7 of the setup wizard: an animation scaled to the screen width and a Next button that
 * opens FirmwareUpdateFragment. Setup mode 3 picks a different image from other modes. The
 * button's touch listener swaps its background by motion event, as the other setup screens do.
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

public final class SetupStepFragment extends Fragment {
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(2131361867, container, false);
      // Captured as final so the click listener can use it after onCreateView returns.
      final MainActivity activity = (MainActivity)this.getActivity();
      ProgressBar progressBar = (ProgressBar)view.findViewById(2131231251);
      progressBar.setMax(10);
      progressBar.setProgress(7);
      int imageId;
      // Mode 3 uses one image and every other mode the other; the same id feeds both the bitmap
      // decode and the GIF view.
      if(3 == MainActivity.getNetController().setupMode) {
         imageId = 2131165656;
      } else {
         imageId = 2131165655;
      }

      Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), imageId);
      Display display = ((WindowManager)activity.getSystemService("window")).getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // Scale the animation to the screen width less a 32dp margin
      int margin = (int)(this.getResources().getDisplayMetrics().density * 32.0F);
      // Width is the screen width minus the margin, and height scales by the bitmap's height over
      // its width, as on the other setup screens.
      int imageHeight = (int)((float)(size.x - margin) / (float)bitmap.getWidth() * (float)bitmap.getHeight());
      int scaledHeight = Bitmap.createScaledBitmap(bitmap, size.x - margin, imageHeight, true).getHeight();
      GifImageView gifView = (GifImageView)view.findViewById(2131230952);
      gifView.setGif(imageId, size.x - margin, imageHeight);
      gifView.setMinimumHeight(scaledHeight);
      final Button nextButton = (Button)view.findViewById(2131230816);
      // The listener changes the captured nextButton rather than the touched view, and returns
      // false so the click still fires.
      nextButton.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touched, MotionEvent event) {
            if(!ControlUtils.isTouchInside(event, touched)) {
               nextButton.setBackgroundResource(2131165280);
            }

            if(event.getAction() == 3) {
               nextButton.setBackgroundResource(2131165280);
            }

            if(event.getAction() == 0) {
               nextButton.setBackgroundResource(2131165281);
            }

            if(event.getAction() == 1) {
               nextButton.setBackgroundResource(2131165280);
            }

            return false;
         }
      });
      // Each tap adds a new FirmwareUpdateFragment with back navigation.
      nextButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            activity.showFragmentWithBack(new FirmwareUpdateFragment(), true);
         }
      });
      activity.setTitleAndNavMode(this.getString(2131624190), 2);
      return view;
   }
}
