/*
 * Shows the user's units as a fragment: each unit's panel is drawn either on its own or inside a
 * group panel keyed by its unit name, and two buttons switch every unit on or off after a
 * confirmation dialog. Unit data enters through addOrUpdateUnit, which binds or creates a
 * ClimatePanel and then redraws everything through clearViews and onUnitsLoaded. updateButtons
 * derives the resting icons of the two buttons from each unit's pendingPower and stores them in
 * currentLeftIcon and currentRightIcon, which onClick and the touch listeners read back.
 * onCreateView picks icons by region, wires the views and starts a refresh, or registers a demo
 * login first when there is no connection; onPause and onDestroyView stop the dispatcher.
 */
package jp.co.peldarel.wwapp.view.unitlist;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.TokenParser;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.climate.DevicePanel;
import jp.co.peldarel.wwapp.view.climate.UnitStatusPoller;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.RegistrationRequests;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment2;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment3;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class UnitListFragment extends Fragment implements View.OnClickListener {

   private final String logTag = this.getClass().getName();

   private MainActivity mainActivity;
   private LayoutInflater layoutInflater;
   private ButtonPanel emptyViewFactory;
   private FrameLayout noUnitsFrame;
   private FrameLayout listFrame;
   private ImageView statusIcon;
   private TextView messageText;
   private ScrollView scrollView;
   public LinearLayout unitContainer;
   private TextView countText;
   public TextView titleText;
   private ImageView pendingIcon;
   private ImageView leftImage;
   private ImageView rightImage;
   /**
    * Resting drawable ids of the two power buttons. Touch listeners restore these after a press,
    * and onClick compares them with leftIconOn and rightIconAlt to decide whether a press should
    * act.
    */
   private int currentLeftIcon;
   private int currentRightIcon;

   /**
    * Drawable ids for the button states, assigned in onCreateView from one of two sets chosen by
    * region; they are zero until then.
    */
   private int leftIconDefault;
   private int leftIconPressed;
   private int leftIconOn;
   private int leftIconAlt;
   private int leftIconAltPressed;
   private int rightIconDefault;
   private int rightIconAlt;
   private int rightIconPressed;

   /**
    * Master list of unit panels. It is kept sorted by displayName in onUnitsLoaded and matched to
    * incoming nodes by unitInfo.name.
    */
   public ArrayList<ClimatePanel> units = new ArrayList<>();

   private UnitStatusPoller unitController;

   /**
    * Units drawn on their own rather than in a group, rebuilt from scratch on each
    * refreshUnitViews.
    */
   private ArrayList<ClimatePanel> visibleUnits = new ArrayList<>();
   /**
    * Group panels keyed by unit name; the TreeMap makes groups appear in ascending key order after
    * the ungrouped units.
    */
   public TreeMap<String, DevicePanel> unitGroups = new TreeMap<>();
   /**
    * Cleared before each all-on or all-off send; its display names are listed in a dialog once
    * sending finishes.
    */
   public ArrayList<ClimatePanel> changedUnits = new ArrayList<>();

   /**
    * Dialog callback installed for the logout and restart dialogs in onCreateView: it leaves demo
    * mode and goes back to the home fragment, posting to the UI thread.
    */
   private DialogManager.DialogCallback connectionListener = new DialogManager.DialogCallback() {
      @Override
      public final void onDialogAction() {
         // mainActivity is only set in onCreateView, so before that the callback does nothing.
         if(UnitListFragment.this.mainActivity != null) {
            MainActivity.uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  UnitListFragment.this.mainActivity.setDemoMode(false);
                  UnitListFragment.this.mainActivity.replaceFragment(MainActivity.getHomeFragment());
               }
            });
         }
      }
   };

   /**
    * Stores the given credentials in the net controller together with a token parsed from the
    * response values.
    */
   static void saveDemoLogin(String user, String password, HashMap values) {
      MainActivity.getNetController().setLoginInfo(user, password, false, false, TokenParser.parseToken(values));
   }

   private void showRetryDialog() {
      // getString needs an attached fragment, so nothing is shown once the fragment is detached.
      if(this.isAdded()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
         builder.setTitle(2131624035);
         builder.setMessage(this.getString(2131624140));
         builder.setPositiveButton(this.getString(2131624063), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               UnitListFragment.this.mainActivity.setDemoMode(false);
               UnitListFragment.this.mainActivity.replaceFragment(MainActivity.getHomeFragment());
            }
         });
         // With cancel disabled the button is the only way out, so dismissing always ends demo
         // mode and returns home.
         builder.setCancelable(false);
         builder.create().show();
      }
   }

   /**
    * Splits units into grouped and ungrouped panels and adds them to unitContainer: ungrouped
    * units first, sorted by displayName, then groups in key order. A unit is grouped only if it is
    * selectable, not locked, has no network error and has a non-empty unit name.
    */
   private void refreshUnitViews() {
      this.visibleUnits.clear();

      for(ClimatePanel unit : this.units) {
         if(unit.isSelectable() && !unit.locked && !unit.networkError && !unit.getUnitName().equals("")) {
            // A grouped unit whose unitInfo.name is already in its group replaces that entry,
            // otherwise it is added; a new group is created for a unit name seen for the first
            // time.
            if(this.unitGroups.containsKey(unit.getUnitName())) {
               if(this.unitGroups.get(unit.getUnitName()).containsItem(unit.unitInfo.name)) {
                  this.unitGroups.get(unit.getUnitName()).replaceItem(unit);
               } else {
                  this.unitGroups.get(unit.getUnitName()).addItem(unit);
               }
            } else {
               DevicePanel group = new DevicePanel(unit.getUnitName(), this.layoutInflater, this.mainActivity);
               group.addItem(unit);
               this.unitGroups.put(unit.getUnitName(), group);
            }
         } else if(!this.visibleUnits.contains(unit)) {
            this.visibleUnits.add(unit);
         }
      }

      // Sorted by displayName, so units named "B" and "A" are added as "A" then "B".
      Collections.sort(this.visibleUnits, new Comparator() {
         @Override
         public final int compare(Object first, Object second) {
            ClimatePanel firstUnit = (ClimatePanel)first;
            ClimatePanel secondUnit = (ClimatePanel)second;
            return firstUnit.displayName.compareTo(secondUnit.displayName);
         }
      });

      // addView does not accept a child that still has a parent, so each panel is detached before
      // being added.
      for(ClimatePanel unit : this.visibleUnits) {
         unit.detach();
         this.unitContainer.addView(unit.panel);
      }

      // Each group drops its first mismatching item, which can leave it empty.
      for(DevicePanel group : this.unitGroups.values()) {
         group.removeFirstMismatch();
      }

      // Removing through the iterator is needed because removing from the map while a for-each
      // loop walks its values throws ConcurrentModificationException.
      Iterator<DevicePanel> iterator = this.unitGroups.values().iterator();

      while(iterator.hasNext()) {
         if(iterator.next().items.size() == 0) {
            iterator.remove();
         }
      }

      // Only groups that still hold items reach this point; each is detached and rebuilt before
      // its root view is added.
      for(DevicePanel group : this.unitGroups.values()) {
         group.detachView();
         group.rebuild();
         this.unitContainer.addView(group.rootView);
      }
   }

   // Waits until no unit is sending any more, then lists the units that reported a change.
   private static void waitForSendsAndReport(final UnitListFragment fragment) {
      // The flag is set by the last unit checked: one sending unit breaks out with true, otherwise
      // every idle unit sets false.
      boolean waiting = true;

      while(waiting) {
         // A copy is scanned so the loop does not iterate the live list, which the UI thread may
         // change meanwhile.
         for(ClimatePanel unit : new ArrayList<>(fragment.units)) {
            if(unit.sending) {
               waiting = true;
               break;
            }

            waiting = false;
         }

         // With no units the scan leaves the flag unchanged, so this check ends the wait.
         if(fragment.units.size() <= 0) {
            break;
         }

         // Polls every 100 ms; with one of three units still sending, the loop sleeps and scans
         // again.
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // The dialog must be shown on the UI thread, so building and showing it is posted to
      // uiHandler; nothing is shown when no unit changed.
      if(fragment.changedUnits.size() > 0) {
         MainActivity.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               StringBuilder builder = new StringBuilder();

               // One display name per line, so units "A" and "B" give the message "A\nB\n".
               for(ClimatePanel unit : fragment.changedUnits) {
                  builder.append(unit.displayName);
                  builder.append("\n");
               }

               String message = builder.toString();
               DialogManager.getInstance().showMessageDialog(0, message);
            }
         });
      }
   }

   /**
    * Sets the two power buttons from the units' state. Groups refresh their own icons first.
    */
   public final void updateButtons() {
      for(DevicePanel group : this.unitGroups.values()) {
         group.refreshIcons();
      }

      // If any unit is unavailable, the pending icon replaces both buttons and the icons are left
      // as they were.
      for(ClimatePanel unit : this.units) {
         if(unit.unavailable) {
            this.pendingIcon.setVisibility(View.VISIBLE);
            this.leftImage.setVisibility(View.INVISIBLE);
            this.rightImage.setVisibility(View.INVISIBLE);
            return;
         }
      }

      this.pendingIcon.setVisibility(View.INVISIBLE);
      this.leftImage.setVisibility(View.VISIBLE);
      this.rightImage.setVisibility(View.VISIBLE);

      // True only when the list is not empty and no unit has pendingPower "0"; an empty list
      // leaves it false.
      boolean allOn = false;

      for(ClimatePanel unit : this.units) {
         if(unit.pendingPower.equals("0")) {
            allOn = false;
            break;
         }

         allOn = true;
      }

      // True when at least one unit has pendingPower "1".
      boolean anyOn = false;

      for(ClimatePanel unit : this.units) {
         if(unit.pendingPower.equals("1")) {
            anyOn = true;
         }
      }

      // Example: pendingPower values "1", "1", "0" give allOn false and anyOn true, so the left
      // button gets leftIconAlt and the right one rightIconDefault.
      if(allOn) {
         this.leftImage.setImageResource(this.leftIconOn);
         this.rightImage.setImageResource(this.rightIconDefault);
         this.currentLeftIcon = this.leftIconOn;
         this.currentRightIcon = this.rightIconDefault;
         return;
      }

      // Mixed state: some units on, at least one off.
      if(anyOn) {
         this.leftImage.setImageResource(this.leftIconAlt);
         this.rightImage.setImageResource(this.rightIconDefault);
         this.currentLeftIcon = this.leftIconAlt;
         this.currentRightIcon = this.rightIconDefault;
         return;
      }

      // No unit is on (or the list is empty): the right button takes its alt icon, which onClick
      // treats as already all off.
      this.leftImage.setImageResource(this.leftIconDefault);
      this.rightImage.setImageResource(this.rightIconAlt);
      this.currentLeftIcon = this.leftIconDefault;
      this.currentRightIcon = this.rightIconAlt;
   }

   /**
    * Binds the node to every unit whose unitInfo.name matches, or creates one new panel when none
    * matches, then redraws the whole list. The loop does not stop at the first match, so duplicate
    * names all get bound.
    */
   public final void addOrUpdateUnit(HashMap<String, String> first, HashMap<String, String> second, HashMap<String, String> third, DeviceNode node) {
      new StringBuilder("create Unit : ").append(node.name);
      // The branch with units present and the branch for an empty list both create a panel the
      // same way when no match is found.
      if(this.units.size() > 0) {
         boolean found = false;

         for(int index = 0; index < this.units.size(); ++index) {
            try {
               if(this.units.get(index).unitInfo.name.equals(node.name)) {
                  // A unit that is still sending keeps its current state; it still counts as
                  // found, so no duplicate panel is created.
                  if(!this.units.get(index).sending) {
                     this.units.get(index).bind(first, second, third, node);
                  }

                  found = true;
               }
            } catch (NullPointerException e) {
            }
         }

         if(!found) {
            // A new panel needs the inflater and the activity; without them the method returns
            // before redrawing anything.
            if(this.layoutInflater == null || this.getActivity() == null) {
               return;
            }

            ClimatePanel unit = new ClimatePanel(this.layoutInflater, (MainActivity)this.getActivity());
            unit.bind(first, second, third, node);
            this.units.add(unit);
         }
      } else {
         if(this.layoutInflater == null || this.getActivity() == null) {
            return;
         }

         ClimatePanel unit = new ClimatePanel(this.layoutInflater, (MainActivity)this.getActivity());
         unit.bind(first, second, third, node);
         this.units.add(unit);
      }

      // ScrollView accepts only one direct child, so old views are removed before onUnitsLoaded
      // adds unitContainer again.
      this.clearViews();
      this.onUnitsLoaded(ResultCode.OK);
   }

   /**
    * Redraws the list after units are loaded. The sort, count and button update run even on
    * failure; drawing only happens when result is OK.
    */
   public final void onUnitsLoaded(ResultCode result) {
      Collections.sort(this.units, new Comparator() {
         @Override
         public final int compare(Object first, Object second) {
            ClimatePanel firstUnit = (ClimatePanel)first;
            ClimatePanel secondUnit = (ClimatePanel)second;
            return firstUnit.displayName.compareTo(secondUnit.displayName);
         }
      });
      // The count is shown in parentheses, for example three units give "(3)".
      this.countText.setText("(" + this.units.size() + ")");
      this.updateButtons();
      // On any other result the retry dialog is shown, a default registration request is sent and
      // the stored connection is cleared.
      if(result != ResultCode.OK) {
         this.showRetryDialog();
         RegistrationRequests.sendDefaultRequest(null);
         MainActivity.getNetController().getLoginInfo().clearConnection();
         return;
      }

      // With no units both frames are hidden and the scroll view shows the view from
      // emptyViewFactory instead of unitContainer.
      if(this.units.size() == 0) {
         this.noUnitsFrame.setVisibility(View.GONE);
         this.listFrame.setVisibility(View.GONE);
         this.clearViews();
         this.scrollView.addView(this.emptyViewFactory.getView());
         return;
      }

      this.listFrame.setVisibility(View.VISIBLE);

      // Every panel is first added in sorted order; refreshUnitViews then detaches and re-adds
      // them as grouped or ungrouped.
      for(int index = 0; index < this.units.size(); ++index) {
         this.units.get(index).detach();
         this.unitContainer.addView(this.units.get(index).panel);
      }

      this.refreshUnitViews();

      // The banner shows the holiday notice for the first unit with holiday set; non-holiday units
      // before it keep the banner hidden.
      boolean holidayShown = false;

      for(ClimatePanel unit : this.units) {
         if(!unit.holiday) {
            this.noUnitsFrame.setVisibility(View.GONE);
            continue;
         }

         this.noUnitsFrame.setVisibility(View.VISIBLE);
         this.statusIcon.setImageResource(2131165467);
         this.messageText.setText(2131623992);
         holidayShown = true;
         break;
      }

      // Only without a holiday notice is the demand notice checked; the first unit with
      // demandRunning shows it, otherwise the banner stays hidden.
      if(!holidayShown) {
         for(ClimatePanel unit : this.units) {
            if(unit.demandRunning) {
               this.noUnitsFrame.setVisibility(View.VISIBLE);
               this.statusIcon.setImageResource(2131165440);
               this.messageText.setText(2131623996);
               break;
            }

            this.noUnitsFrame.setVisibility(View.GONE);
         }
      }

      // unitContainer is the scroll view's single child in the non-empty case.
      this.scrollView.addView(this.unitContainer);
   }

   /**
    * Updates the buttons only when no unit is sending; with an empty list the flag stays false and
    * nothing changes.
    */
   public final void refreshIfUpdating() {
      boolean allIdle = false;

      for(ClimatePanel unit : this.units) {
         if(unit.sending) {
            allIdle = false;
            break;
         }

         allIdle = true;
      }

      if(allIdle) {
         this.updateButtons();
      }
   }

   /**
    * Empties unitContainer and then the scroll view, so a following onUnitsLoaded can add
    * unitContainer again without it already having a parent.
    */
   public final void clearViews() {
      this.unitContainer.removeAllViews();
      this.scrollView.removeAllViews();
   }

   @Override
   public final void onClick(View view) {
      // The left button acts only when its resting icon is not leftIconOn and the session is
      // active; after confirmation it turns every unit on.
      if(view == this.leftImage && this.currentLeftIcon != this.leftIconOn && MainActivity.getNetController().isSessionActive()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
         builder.setMessage(2131624339);
         builder.setPositiveButton(2131624084, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               UnitListFragment.this.currentLeftIcon = UnitListFragment.this.leftIconOn;
               UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.leftIconOn);
               UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.rightIconDefault);
               // changedUnits is emptied before sending so the later report covers only this send.
               UnitListFragment.this.changedUnits.clear();

               // Each unit gets the new power state, sends control "1" and records "1" as pending,
               // which updateButtons then reads.
               for(ClimatePanel unit : UnitListFragment.this.units) {
                  unit.setPowerState("1");
                  unit.sendControl("1");
                  unit.pendingPower = "1";
               }

               // Group panels are switched to the same mode as their units.
               for(DevicePanel group : UnitListFragment.this.unitGroups.values()) {
                  group.setMode("1");
               }

               // A background thread waits for the sends so the UI thread is not blocked by the
               // 100 ms polling.
               UnitListFragment.this.updateButtons();
               (new Thread() {
                  @Override
                  public final void run() {
                     UnitListFragment.waitForSendsAndReport(UnitListFragment.this);
                  }
               }).start();
            }
         });
         // The negative button only closes the dialog.
         builder.setNegativeButton(2131624061, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {}
         });
         builder.show();
      }

      // The right button mirrors the left one: it acts only when its resting icon is not
      // rightIconAlt and turns every unit off with "0".
      if(view == this.rightImage && this.currentRightIcon != this.rightIconAlt && MainActivity.getNetController().isSessionActive()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
         builder.setMessage(2131624342);
         builder.setPositiveButton(2131624084, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               UnitListFragment.this.currentRightIcon = UnitListFragment.this.rightIconAlt;
               UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.leftIconDefault);
               UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.rightIconAlt);
               // The report after this send again starts from an empty changedUnits.
               UnitListFragment.this.changedUnits.clear();

               for(ClimatePanel unit : UnitListFragment.this.units) {
                  unit.setPowerState("0");
                  unit.sendControl("0");
                  unit.pendingPower = "0";
               }

               for(DevicePanel group : UnitListFragment.this.unitGroups.values()) {
                  group.setMode("0");
               }

               UnitListFragment.this.updateButtons();
               (new Thread() {
                  @Override
                  public final void run() {
                     UnitListFragment.waitForSendsAndReport(UnitListFragment.this);
                  }
               }).start();
            }
         });
         builder.setNegativeButton(2131624061, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {}
         });
         builder.show();
      }
   }

   /**
    * Held as a field because its touch listener swaps its image from inside an inner class.
    */
   private ImageButton menuButton;

   @Override
   public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      // Inflates the options menu and turns two menu items into image buttons with a transparent
      // background.
      inflater.inflate(2131427335, menu);
      final ImageButton refreshButton = (ImageButton)menu.findItem(2131231278).getActionView();
      refreshButton.setImageResource(2131165540);
      refreshButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
      // ACTION_DOWN (0) shows the pressed image and ACTION_UP (1) restores it; returning false
      // lets the click listener still run.
      refreshButton.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touchedView, MotionEvent event) {
            if(event.getAction() == 0) {
               refreshButton.setImageResource(2131165541);
            } else if(event.getAction() == 1) {
               refreshButton.setImageResource(2131165540);
            }

            return false;
         }
      });
      // The progress indicator is shown before the busy check, so it stays visible when a refresh
      // is already running.
      refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clickedView) {
            UnitListFragment.this.mainActivity.setProgressVisible(true);
            // A busy dispatcher means a refresh is in progress, so no second one is started.
            if(DeviceSession.getDispatcher().isBusy()) {
               return;
            }

            DeviceSlot loginInfo = MainActivity.getNetController().getLoginInfo();
            UnitListFragment.this.unitController.startRefresh(loginInfo);
         }
      });
      // Same pressed-image handling as the refresh button.
      this.menuButton = (ImageButton)menu.findItem(2131231073).getActionView();
      this.menuButton.setImageResource(2131165496);
      this.menuButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
      this.menuButton.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touchedView, MotionEvent event) {
            if(event.getAction() == 0) {
               UnitListFragment.this.menuButton.setImageResource(2131165498);
            } else if(event.getAction() == 1) {
               UnitListFragment.this.menuButton.setImageResource(2131165496);
            }

            return false;
         }
      });
      this.menuButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View clickedView) {
            // Opens a popup menu; the listener is set after show and is called when an item is
            // picked.
            PopupMenu popupMenu = new PopupMenu(UnitListFragment.this.getActivity(), UnitListFragment.this.menuButton);
            popupMenu.getMenuInflater().inflate(2131427337, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
               @Override
               public final boolean onMenuItemClick(MenuItem item) {
                  Fragment fragment;
                  // Two item ids open UnitListFragment3 or UnitListFragment2 with back navigation;
                  // other items open nothing.
                  switch(item.getItemId()) {
                  case 2131230756:
                     fragment = new UnitListFragment3();
                     break;
                  case 2131230757:
                     fragment = new UnitListFragment2();
                     break;
                  default:
                     fragment = null;
                     break;
                  }

                  if(fragment != null) {
                     UnitListFragment.this.mainActivity.showFragmentWithBack(fragment, true);
                  }

                  // Returning true marks the item click as handled.
                  return true;
               }
            });
         }
      });
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.mainActivity = (MainActivity)this.getActivity();
      this.layoutInflater = inflater;
      // The region string chooses between two icon sets; any value other than "jp" gets the second
      // set.
      if(MainActivity.getNetController().region.toString().equals("jp")) {
         this.leftIconDefault = 2131165523;
         this.leftIconPressed = 2131165522;
         this.leftIconOn = 2131165526;
         this.leftIconAlt = 2131165494;
         this.leftIconAltPressed = 2131165493;
         this.rightIconDefault = 2131165511;
         this.rightIconPressed = 2131165510;
         this.rightIconAlt = 2131165514;
      } else {
         this.leftIconDefault = 2131165516;
         this.leftIconPressed = 2131165521;
         this.leftIconOn = 2131165525;
         this.leftIconAlt = 2131165490;
         this.leftIconAltPressed = 2131165492;
         this.rightIconDefault = 2131165504;
         this.rightIconPressed = 2131165509;
         this.rightIconAlt = 2131165513;
      }

      // Inflated without attaching to the container, as the fragment framework attaches the
      // returned view.
      View view = this.layoutInflater.inflate(2131361945, container, false);
      this.emptyViewFactory = new ButtonPanel(this.mainActivity, inflater, container);
      this.noUnitsFrame = (FrameLayout)view.findViewById(2131230795);
      this.statusIcon = (ImageView)view.findViewById(2131230796);
      this.messageText = (TextView)view.findViewById(2131230799);
      this.scrollView = (ScrollView)view.findViewById(2131231307);
      // Built in code, not from the layout; orientation 1 is LinearLayout.VERTICAL, so panels
      // stack top to bottom.
      this.unitContainer = new LinearLayout(view.getContext());
      this.unitContainer.setOrientation(1);
      this.countText = (TextView)view.findViewById(2131231487);
      this.listFrame = (FrameLayout)view.findViewById(2131231503);
      this.titleText = (TextView)view.findViewById(2131231274);
      this.pendingIcon = (ImageView)view.findViewById(2131231521);
      this.pendingIcon.setImageResource(2131165654);
      this.pendingIcon.setVisibility(View.INVISIBLE);
      this.leftImage = (ImageView)view.findViewById(2131230781);
      this.leftImage.setImageResource(this.leftIconDefault);
      this.currentLeftIcon = this.leftIconDefault;
      this.leftImage.setOnClickListener(this);
      // Shows a pressed image while the left button is touched and restores currentLeftIcon
      // afterwards; returning false lets onClick still run.
      this.leftImage.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touchedView, MotionEvent event) {
            // A touch that moves outside the button puts the resting icon back at once.
            if(!ControlUtils.isTouchInside(event, touchedView)) {
               UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.currentLeftIcon);
            }

            // ACTION_DOWN picks the alt pressed image when the resting icon is leftIconAlt;
            // ACTION_UP restores the resting icon on a new thread.
            if(event.getAction() == 0) {
               if(UnitListFragment.this.currentLeftIcon == UnitListFragment.this.leftIconAlt) {
                  UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.leftIconAltPressed);
               } else {
                  UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.leftIconPressed);
               }
            } else if(event.getAction() == 1) {
               (new Thread() {
                  @Override
                  public final void run() {
                     try {
                        // The 50 ms delay keeps the pressed image briefly visible after release;
                        // the restore is posted back to the UI thread.
                        Thread.sleep(50L);
                        MainActivity.uiHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.currentLeftIcon);
                           }
                        });
                     } catch (InterruptedException e) {
                     }
                  }
               }).start();
            } else if(event.getAction() == 3) {
               // ACTION_CANCEL (3) restores the resting icon without delay.
               UnitListFragment.this.leftImage.setImageResource(UnitListFragment.this.currentLeftIcon);
            }

            return false;
         }
      });
      this.rightImage = (ImageView)view.findViewById(2131230780);
      this.rightImage.setImageResource(this.rightIconAlt);
      this.currentRightIcon = this.rightIconAlt;
      this.rightImage.setOnClickListener(this);
      // Same handling as the left button, with a single pressed image.
      this.rightImage.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View touchedView, MotionEvent event) {
            if(!ControlUtils.isTouchInside(event, touchedView)) {
               UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.currentRightIcon);
            }

            // Unlike the left button there is no alt pressed image, so ACTION_DOWN always shows
            // rightIconPressed.
            if(event.getAction() == 0) {
               UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.rightIconPressed);
            } else if(event.getAction() == 1) {
               (new Thread() {
                  @Override
                  public final void run() {
                     try {
                        Thread.sleep(50L);
                        MainActivity.uiHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.currentRightIcon);
                           }
                        });
                     } catch (InterruptedException e) {
                     }
                  }
               }).start();
            } else if(event.getAction() == 3) {
               UnitListFragment.this.rightImage.setImageResource(UnitListFragment.this.currentRightIcon);
            }

            return false;
         }
      });
      // The activity's presenter drives the refreshes started here and from the refresh button.
      this.unitController = this.mainActivity.presenter;

      try {
         // With a stored connection a refresh starts right away; otherwise a demo registration is
         // sent first.
         if(MainActivity.getNetController().getLoginInfo().hasConnection()) {
            this.mainActivity.setProgressVisible(true);
            this.unitController.startRefresh(new DeviceSlot());
         } else {
            // The outcome is handled in onFailure, which switches on the response status;
            // onSuccess does nothing.
            RegistrationRequests.sendRegistration("DEMO", "12345678", "", "th", new ResponseCallback() {
               @Override
               public final void onSuccess(RequestInfo request, ResponseEnvelope response) {}

               @Override
               public final void onFailure(RequestInfo request, ResponseEnvelope response) {
                  // UI work for the error statuses is posted to the UI thread; the loading dialog
                  // is hidden before each dialog is shown.
                  switch(response.getStatus()) {
                  case OK:
                     // On OK the demo login and the token from the response are stored, then a
                     // refresh is started.
                     UnitListFragment.saveDemoLogin("DEMO", "12345678", response.getResult().getValues());
                     UnitListFragment.this.unitController.startRefresh(new DeviceSlot());
                     return;
                  // TRUST_NG shows the logout dialog, with connectionListener set to leave demo
                  // mode when it is answered.
                  case TRUST_NG:
                     MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           UnitListFragment.this.mainActivity.showLoadingDialog(false);
                           DialogManager.getInstance().callback = UnitListFragment.this.connectionListener;
                           DialogManager.getInstance().showLogoutDialog(2);
                        }
                     });
                     return;
                  // AUTH_NG shows the restart dialog with the same callback.
                  case AUTH_NG:
                     MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           UnitListFragment.this.mainActivity.showLoadingDialog(false);
                           DialogManager.getInstance().callback = UnitListFragment.this.connectionListener;
                           DialogManager.getInstance().showRestartDialog(2);
                        }
                     });
                     return;
                  // Any other status leads to the retry dialog.
                  default:
                     MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           UnitListFragment.this.mainActivity.showLoadingDialog(false);
                           UnitListFragment.this.showRetryDialog();
                        }
                     });
                     return;
                  }
               }
            });
         }
      } catch (NullPointerException e) {
      }

      // Units already held are drawn immediately instead of waiting for the refresh.
      if(this.units.size() != 0) {
         this.onUnitsLoaded(ResultCode.OK);
      }

      ((MainActivity)this.getActivity()).setTitleAndNavMode(this.getString(2131624352), 1);
      // Needed so onCreateOptionsMenu is called and the refresh and menu buttons appear.
      this.setHasOptionsMenu(true);
      ControlUtils.updateClockText(this.titleText);
      return view;
   }

   @Override
   public final void onDestroyView() {
      // Tears down the list: views, units and groups are dropped, the dispatcher is stopped and
      // the progress indicator is hidden, so a new view starts from an empty list.
      super.onDestroyView();
      this.clearViews();
      this.units.clear();
      this.unitGroups.clear();
      // Stopping the dispatcher keeps it from running while the view is gone.
      DeviceSession.getDispatcher().stop();
      this.mainActivity.setProgressVisible(false);
   }

   @Override
   public final void onPause() {
      super.onPause();
      // The dispatcher is stopped on every pause; onDestroyView stops it again.
      DeviceSession.getDispatcher().stop();
   }

}
