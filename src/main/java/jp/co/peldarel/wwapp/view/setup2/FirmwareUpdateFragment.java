/*
 * Shows the firmware update step of the setup wizard. The Next button opens a progress dialog and
 * restarts device discovery with a FirmwareUpdateCallback, which picks the next screen. The
 * activity and progressDialog fields are package-visible because FirmwareUpdateCallback and
 * FirmwareResponseListener use them to navigate and to close the dialog. In setup mode 2, a retry
 * button rebuilds the wizard path through ProgressFragment and WizardStepFragment back to this
 * fragment.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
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

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.wwapp.view.common.GifImageView;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class FirmwareUpdateFragment extends Fragment implements View.OnTouchListener {
   MainActivity activity;
   /**
    * Built in onCreateView and not cancelable, so it stays up until a callback or onDestroyView
    * dismisses it.
    */
   Dialog progressDialog;

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(2131361868, container, false);
      this.activity = (MainActivity)this.getActivity();
      this.progressDialog = new Dialog(this.activity, 2131689634);
      this.progressDialog.setContentView(2131361842);
      this.progressDialog.setCancelable(false);
      ProgressBar progressBar = (ProgressBar)view.findViewById(2131231251);
      // The progress bar uses ten steps, and this screen shows 8 of 10.
      progressBar.setMax(10);
      progressBar.setProgress(8);
      Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(), 2131166232);
      Display display = ((WindowManager)this.getActivity().getSystemService("window")).getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      // Scale the animation to the screen width less a 32dp margin
      int margin = (int)(this.getResources().getDisplayMetrics().density * 32.0F);
      // The height keeps the bitmap's aspect ratio: a 1080 px wide screen at density 3 gives a 96
      // px margin and a 984 px width, so a 492×246 bitmap yields 984 / 492 × 246 = 492 px.
      int imageHeight = (int)((float)(size.x - margin) / (float)bitmap.getWidth() * (float)bitmap.getHeight());
      // A scaled copy is made only to read its height, which becomes the GIF view's minimum
      // height.
      int scaledHeight = Bitmap.createScaledBitmap(bitmap, size.x - margin, imageHeight, true).getHeight();
      GifImageView gifView = (GifImageView)view.findViewById(2131230952);
      gifView.setGif(2131166232, size.x - margin, imageHeight);
      gifView.setMinimumHeight(scaledHeight);
      Button nextButton = (Button)view.findViewById(2131230816);
      Button retryButton = (Button)view.findViewById(2131230814);
      nextButton.setOnTouchListener(this);
      nextButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            FirmwareUpdateFragment.this.progressDialog.show();
            // Each tap builds a new callback, so its first-device flag starts fresh;
            // DeviceSession.getTransport() is passed as the callback's dispatcher.
            DeviceSession.getDispatcher().restart(new FirmwareUpdateCallback(FirmwareUpdateFragment.this, DeviceSession.getTransport()), null);
         }
      });
      // Only mode 2 wires the retry button. Mode 3 hides it. Any other mode
      // leaves it visible with no listener.
      switch(MainActivity.getNetController().setupMode) {
      default:
         break;
      case 2:
         retryButton.setOnTouchListener(this);
         retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
               AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpdateFragment.this.activity);
               builder.setTitle(2131624035);
               builder.setMessage(2131624319);
               builder.setCancelable(false);
               builder.setPositiveButton(2131624063, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // Confirming builds a chain: ProgressFragment at step 5 leads to
                     // WizardStepFragment at step 6, whose next fragment is this same instance.
                     WizardStepFragment wizardStep = new WizardStepFragment();
                     wizardStep.progress = 6;
                     wizardStep.nextFragment = FirmwareUpdateFragment.this;
                     ProgressFragment progressFragment = new ProgressFragment();
                     progressFragment.progress = 5;
                     progressFragment.nextFragment = wizardStep;
                     FirmwareUpdateFragment.this.activity.showFragmentWithBack(progressFragment, true);
                  }
               });
               builder.show();
            }
         });
         break;
      case 3:
         retryButton.setVisibility(View.GONE);
      }

      // The same title string and nav mode 2 are used by the other setup screens here.
      this.activity.setTitleAndNavMode(this.getString(2131624190), 2);
      return view;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Dismissing here keeps the dialog from staying on screen after the view is gone.
      this.progressDialog.dismiss();
   }

   @Override
   public final boolean onTouch(View touched, MotionEvent event) {
      // Outside touches, ACTION_CANCEL (3) and ACTION_UP (1) restore one background, and
      // ACTION_DOWN (0) sets the other.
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

      // Returning false leaves the event unconsumed, so the click listener still fires.
      return false;
   }
}
