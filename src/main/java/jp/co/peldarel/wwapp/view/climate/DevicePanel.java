/*
 * Builds one group row that switches the power of a list of ClimatePanel units sharing a label.
 * The left button turns every unit on, the right button turns every unit off, and the check button
 * shows or hides the unit rows. The region picks one of two icon sets, and refreshIcons and
 * setMode keep the icons in line with the units' pendingPower. When a session is active, a power
 * tap asks for confirmation and sends at once on OK; otherwise it changes local state and
 * schedules the sends one second later on a Timer, so a newer tap replaces an older one. After
 * sending, a background thread polls until no unit has sending set, then posts a dialog listing
 * the names in the fragment's pending list. Callers fill items with addItem, retainItems or
 * replaceItem and then call rebuild to redraw.
 */
package jp.co.peldarel.wwapp.view.climate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class DevicePanel implements View.OnClickListener, CompletionListener{
	/**
	 * Whether unit rows are shown; starts true, is flipped by the check button and is applied to
	 * every row in rebuild.
	 */
	private boolean allChecked;
	/**
	 * Always this panel; the confirm dialog hands it to each item as its listener so items can
	 * call back into onComplete.
	 */
	private CompletionListener callback;
	private MainActivity activity;
	/**
	 * Counts onComplete calls since the last confirmed send; it is reset to 0 before each
	 * confirmed batch.
	 */
	private int completedCount;
	private ImageView checkIcon;
    private FrameLayout checkButton;
	private TextView countLabel;
    private String label;
    private ImageView leftButton;
    /**
     * Image the left button currently rests on; the touch handlers restore it after a press, and
     * onClick compares it to ignore a repeated all-on tap.
     */
    private int leftIcon;
    private int leftIconDefault;
    private int leftIconOn;
    private int leftIconPressed;
    private int leftIconPartial;
    private int leftIconPartialPressed;
    private LinearLayout listContainer;
    public ArrayList<ClimatePanel> items = new ArrayList<ClimatePanel>();
    public LinearLayout rootView;
    private ImageView rightButton;
    /**
     * Resting image of the right button, used the same way as leftIcon; a value equal to
     * rightIconDefault means there is nothing to turn off.
     */
    private int rightIcon;
    private int rightIconDefault;
    private int rightIconOn;
    private int rightIconPressed;
    private ImageView statusIcon;
    /**
     * Holds the delayed send task of a non-confirmed tap; a new Timer is made each time because a
     * cancelled Timer cannot schedule again.
     */
    private Timer timer;

    public DevicePanel(String label, LayoutInflater inflater, MainActivity paramMainActivity)
    {
      this.allChecked=true;
      this.completedCount=0;
      this.callback=this;
      this.activity=paramMainActivity;
      this.timer=new Timer();
      // Region "jp" picks one full icon set and any other region picks the other; both branches
      // fill the same eight fields.
      if (MainActivity.getNetController().region.toString().equals("jp"))
      {
        this.leftIconDefault=2131165523;
        this.leftIconPressed=2131165522;
        this.leftIconOn=2131165526;
        this.leftIconPartial=2131165494;
        this.leftIconPartialPressed=2131165493;
        this.rightIconOn=2131165511;
        this.rightIconPressed=2131165510;
        this.rightIconDefault=2131165514;
      }
      else
      {
        this.leftIconDefault=2131165516;
        this.leftIconPressed=2131165521;
        this.leftIconOn=2131165525;
        this.leftIconPartial=2131165490;
        this.leftIconPartialPressed=2131165492;
        this.rightIconOn=2131165504;
        this.rightIconPressed=2131165509;
        this.rightIconDefault=2131165513;
      }
      this.label=label;
      // Inflated with a null parent, so nothing is attached here; detachView removes the view from
      // whatever parent it gets later.
      this.rootView = ((LinearLayout)inflater.inflate(2131361944, null));
      this.listContainer = ((LinearLayout)this.rootView.findViewById(2131231510));
      ((TextView)this.rootView.findViewById(2131230959)).setText(this.label);
      this.countLabel=((TextView)rootView.findViewById(2131231504));
      this.checkIcon = ((ImageView)this.rootView.findViewById(2131230737));
      this.checkButton = ((FrameLayout)this.rootView.findViewById(2131231488));
      this.checkButton.setOnClickListener(this);
      this.checkButton.setOnTouchListener(new View.OnTouchListener(){
          @Override
          public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
          {
            // When ControlUtils.isTouchInside returns false, the resting icon is restored first;
            // the action checks below still run afterwards.
            if (!ControlUtils.isTouchInside(paramMotionEvent, paramView)) {
              if (allChecked)
                checkIcon.setImageResource(2131165404);
              else
                checkIcon.setImageResource(2131165402);
            }
            // Action 0 is MotionEvent.ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL; on down,
            // the pressed variant of whichever check icon matches allChecked is shown.
            if (paramMotionEvent.getAction() == 0)
            {
              if (allChecked)
                checkIcon.setImageResource(2131165405);
              else
                checkIcon.setImageResource(2131165403);
            }
            else if (paramMotionEvent.getAction() == 1)
            {
              // restore the unpressed icon shortly after release
              new Thread(){
                @Override
                public final void run()
                {
                  try
                  {
                    // The pause keeps the pressed image visible briefly; even if the sleep is
                    // interrupted, the restore below is still posted.
                    Thread.sleep(50L);
                  }
                  catch (InterruptedException localInterruptedException)
                  {
                  }
                  // View changes must happen on the UI thread, so the restore is posted to
                  // MainActivity.uiHandler rather than done on this worker thread.
                  MainActivity.uiHandler.post(new Runnable(){
                    @Override
                    public final void run()
                    {
                      if (allChecked)
                        checkIcon.setImageResource(2131165404);
                      else
                        checkIcon.setImageResource(2131165402);
                    }
                  });
                }
              }
              .start();
            }
            else if (paramMotionEvent.getAction() == 3)
            {
              if (allChecked)
                checkIcon.setImageResource(2131165404);
              else
                checkIcon.setImageResource(2131165402);
            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
          }
        });
      if (this.allChecked==true)
        this.checkIcon.setImageResource(2131165404);
      else
        this.checkIcon.setImageResource(2131165402);
      this.leftButton = ((ImageView)this.rootView.findViewById(2131231199));
      this.leftButton.setImageResource(this.leftIconDefault);
      this.leftButton.setOnClickListener(this);
      this.leftButton.setOnTouchListener(new View.OnTouchListener(){
        @Override
        public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
        {
          if (!ControlUtils.isTouchInside(paramMotionEvent, paramView)) {
        	  	leftButton.setImageResource(leftIcon);
          }
          if (paramMotionEvent.getAction() == 0) {
            // A partially-on group has its own pressed image; every other resting state shares
            // leftIconPressed.
            if (leftIcon == leftIconPartial){
              leftButton.setImageResource(leftIconPartialPressed);
            }
            else{
              leftButton.setImageResource(leftIconPressed);
            }
          }
          else if (paramMotionEvent.getAction() == 1) {
        	  new Thread(){
                  @Override
                  public final void run(){
                    try{
                      Thread.sleep(50L);
                      MainActivity.uiHandler.post(new Runnable(){
                        @Override
                        public final void run(){
                          leftButton.setImageResource(leftIcon);
                        }
                      });
                    }
                    catch (InterruptedException localInterruptedException)
                    {
                    }
                  }
                }.start();
          }
          else if (paramMotionEvent.getAction() == 3){
            leftButton.setImageResource(leftIcon);
          }
          return false;
        }
      });
      this.rightButton = ((ImageView)this.rootView.findViewById(2131231198));
      this.rightButton.setImageResource(this.rightIconDefault);
      this.rightButton.setOnClickListener(this);
      this.rightButton.setOnTouchListener(new View.OnTouchListener(){
        @Override
        public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
        {
          if (!ControlUtils.isTouchInside(paramMotionEvent, paramView))
            rightButton.setImageResource(rightIcon);
          if (paramMotionEvent.getAction() == 0){
            // The right button has one pressed image whatever its resting state.
            rightButton.setImageResource(rightIconPressed);
          }
          else if (paramMotionEvent.getAction() == 1){
            new Thread(){
              @Override
              public final void run()
              {
                try
                {
                  Thread.sleep(50L);
                  MainActivity.uiHandler.post(new Runnable(){
                    @Override
                    public final void run()
                    {
                      rightButton.setImageResource(rightIcon);
                    }
                  });
                }
                catch (InterruptedException localInterruptedException)
                {
                }
              }
            }
            .start();
          }
          else if (paramMotionEvent.getAction() == 3){
            rightButton.setImageResource(rightIcon);
          }
          return false;
        }
      });
      this.statusIcon = ((ImageView)this.rootView.findViewById(2131231521));
      // The status icon becomes visible only when refreshIcons finds an unavailable unit.
      this.statusIcon.setImageResource(2131165654);
    }
    
    /**
     * Builds, but does not show, a confirmation dialog with the given message; p true means power
     * on and false means power off. On the positive button every item is sent the new state at
     * once, without the one-second Timer delay used when no session is active.
     */
    private AlertDialog.Builder buildConfirmDialog(int messageResId, final boolean p)
    {
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.activity);
      localBuilder.setMessage(messageResId);
      localBuilder.setPositiveButton(2131624084, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          MainActivity activity=DevicePanel.this.activity;
          // Picks the list reported at the end: the mode fragment's changedUnits when
          // loginOverride.enabled is set, otherwise the home fragment's pendingUnits; it is
          // cleared so only this batch is reported.
          ArrayList<ClimatePanel> waitForFinish = MainActivity.getNetController().loginOverride.enabled? MainActivity.getModeFragment().changedUnits: MainActivity.getHomeFragment().pendingUnits;
          waitForFinish.clear();
          // Restarting the count lets onComplete detect when every item in this batch has called
          // back.
          DevicePanel.this.completedCount = 0;
          for (ClimatePanel item:items) {
              item.listener=DevicePanel.this.callback;
              item.setPowerState(p?"1":"0");
              item.pendingPower=(p?"1":"0");
              item.sendControl(p?"1":"0");
          }
          MainActivity activity2= DevicePanel.this.activity;
          // Redraws the fragment that owns the list chosen above.
          if(MainActivity.getNetController().loginOverride.enabled) MainActivity.getModeFragment().updateButtons();
          else MainActivity.getHomeFragment().updateModeIcons();
          setMode(p?"1":"0");
          new Thread(){
            @Override
            public final void run(){
              // The same list choice is made again on the worker thread when it runs.
              final ArrayList<ClimatePanel> list = MainActivity.getNetController().loginOverride.enabled? MainActivity.getModeFragment().changedUnits: MainActivity.getHomeFragment().pendingUnits;
              // wait until no unit is still sending
              int waiting = 1;
              while (waiting==1)
              {
                // Walks a copy of items; waiting ends at 0 only when every item has sending false,
                // because any busy item breaks out with waiting still 1.
                for (ClimatePanel item:new ArrayList<ClimatePanel>(items)) {
                	if(item.sending){
                		waiting=1;
                		break;
                	}
                	waiting=0;
                }
                // With no items the for loop never runs and waiting stays 1, so this exit is what
                // stops an endless wait.
                if(items.size()<=0) break;
                try{
                  Thread.sleep(100);
                }catch (InterruptedException localInterruptedException){}
              }
              // Example: with units named A and B in the list, the dialog text is "A\nB\n"; an
              // empty list shows no dialog.
              if (list.size() > 0) {
                MainActivity.uiHandler.post(new Runnable(){
                  @Override
                  public final void run(){
                    StringBuilder localStringBuilder = new StringBuilder();
                    for (ClimatePanel u:list)
                      localStringBuilder.append(u.displayName + "\n");
                    String message = localStringBuilder.toString();
                    DialogManager.getInstance().showMessageDialog(0, message);
                  }
                });
              }
            }
          }.start();
        }
      });
      // A null listener means the negative button only dismisses the dialog.
      localBuilder.setNegativeButton(2131624061, null);
      return localBuilder;
    }

    /**
     * Sets the visibility and images of the power buttons from the items' state.
     */
    public final void refreshIcons(){
        Iterator<ClimatePanel> localIterator = this.items.iterator();
        while (localIterator.hasNext()) {
            // One unavailable unit is enough to hide both power buttons and show the status icon
            // instead.
            if (!(localIterator.next()).unavailable)continue;
            this.statusIcon.setVisibility(View.VISIBLE);
            this.leftButton.setVisibility(View.INVISIBLE);
            this.rightButton.setVisibility(View.INVISIBLE);
            return;
        }
        this.statusIcon.setVisibility(View.INVISIBLE);
        this.leftButton.setVisibility(View.VISIBLE);
        this.rightButton.setVisibility(View.VISIBLE);
        boolean on = false;
        // on ends true only if items is non-empty and no item has pendingPower "0"; an empty list
        // leaves it false.
        for (ClimatePanel item:items) {
        	if(item.pendingPower.equals("0")) {
        		on=false;
        		break;
        	}
        	on=true;
        }
        boolean off=false;
        // off is true when at least one item has pendingPower "1", which after the check above
        // means a mixed group.
        for (ClimatePanel item:items) {
        	if(item.pendingPower.equals("1")) {
        		off=true;
        		break;
        	}
        }
        // Example: pendingPower "1","1" gives the all-on icons; "1","0" gives the partial left
        // icon with the right icon on; "0","0" or an empty list gives both defaults.
        if (on) {
        	this.leftButton.setImageResource(this.leftIconOn);
            this.rightButton.setImageResource(this.rightIconOn);
            this.leftIcon = this.leftIconOn;
            this.rightIcon = this.rightIconOn;
        }
        else if (off) {
            this.leftButton.setImageResource(this.leftIconPartial);
            this.rightButton.setImageResource(this.rightIconOn);
            this.leftIcon = this.leftIconPartial;
            this.rightIcon = this.rightIconOn;
        }
        else{
            this.leftButton.setImageResource(this.leftIconDefault);
            this.rightButton.setImageResource(this.rightIconDefault);
            this.leftIcon = this.leftIconDefault;
            this.rightIcon = this.rightIconDefault;
        }
    }
    
    /**
     * Walking from the end means removing index i never shifts an index not yet visited. Example:
     * items named A, B, C with the list [A, C] removes B and keeps A, C in order.
     */
    public final void retainItems(ArrayList<String> paramArrayList){
      for (int i = -1 + this.items.size(); i >= 0; i--)
        if (paramArrayList.indexOf(this.items.get(i).unitInfo.name) == -1)
          this.items.remove(i);
    }

    public final void addItem(ClimatePanel item)
    {
      this.items.add(item);
    }

    /**
     * Linear search by unitInfo.name; returns false for an empty list.
     */
    public final boolean containsItem(String unitName)
    {
      Iterator<ClimatePanel> localIterator=this.items.iterator();
      while (localIterator.hasNext())
      {
        if ((localIterator.next()).unitInfo.name.equals(unitName))
          return true;
      }
      return false;
    }
    
    /**
     * rootView can have only one parent, so it must be removed before it is added to another
     * container; when it has no parent, nothing happens.
     */
    public final void detachView()
    {
      ViewGroup localViewGroup=(ViewGroup)this.rootView.getParent();
      if (localViewGroup != null)
        localViewGroup.removeView(this.rootView);
    }
    
    /**
     * Only "1" and "0" change the icons; any other string leaves both buttons as they are.
     */
    public final void setMode(String p){
      if (p.equals("1")){
        this.leftIcon = this.leftIconOn;
        this.rightIcon = this.rightIconOn;
        this.leftButton.setImageResource(this.leftIconOn);
        this.rightButton.setImageResource(this.rightIconOn);
      }
      else if (p.equals("0")){
        this.leftIcon = this.leftIconDefault;
        this.rightIcon = this.rightIconDefault;
        this.leftButton.setImageResource(this.leftIconDefault);
        this.rightButton.setImageResource(this.rightIconDefault);
      }
    }
    
    /**
     * Puts the new panel at the position of the first item with the same unitInfo.name; if no item
     * matches, items is unchanged and the panel is not added.
     */
    public final void replaceItem(ClimatePanel paramClimatePanel)
    {
      int i = 0;
      while (i < this.items.size())
      {
        if (this.items.get(i).unitInfo.name.equals(paramClimatePanel.unitInfo.name))
        {
          this.items.set(i, paramClimatePanel);
          return;
        }
        i++;
      }
    }
    
    /**
     * Redraws the rows from items: they are sorted by displayName, each row is detached before
     * being added here, and visibility follows allChecked.
     */
    public final void rebuild(){
        this.listContainer.removeAllViews();
        Collections.sort(this.items, new Comparator(){
          @Override
          public final int compare(Object paramObject1, Object paramObject2){
            return ((ClimatePanel)paramObject1).displayName.compareTo(((ClimatePanel)paramObject2).displayName);
          }
        });
        Iterator<ClimatePanel> localIterator = this.items.iterator();
        while (localIterator.hasNext())
        {
          ClimatePanel localClimatePanel = localIterator.next();
          localClimatePanel.detach();
          localClimatePanel.setVisible(this.allChecked);
          this.listContainer.addView(localClimatePanel.panel);
        }
        this.refreshIcons();
        // The count label gets one width for fewer than 10 items and another for 10 or more; the
        // text is the count in parentheses, e.g. "(12)".
        if (this.items.size() < 10){
        	this.countLabel.setWidth(this.activity.getResources().getDimensionPixelSize(2131099764));
        }else{
        	this.countLabel.setWidth(this.activity.getResources().getDimensionPixelSize(2131099765));
        }
        this.countLabel.setText("(" + this.items.size() + ")");
    }
    
    /**
     * Scans from the last item and removes only the first one found whose getUnitName differs from
     * label, or that is locked, has networkError or is not selectable. Example: with items X, Y, Z
     * where Y and Z fail, only Z is removed.
     */
    public final void removeFirstMismatch(){
      int i = -1 + this.items.size();
      while (i >= 0)
      {
        if (!this.items.get(i).getUnitName().equals(this.label) || this.items.get(i).locked || this.items.get(i).networkError || !this.items.get(i).isSelectable())
        {
          this.items.remove(i);
          return;
        }
        i--;
      }
    }
    
    @Override
    public final void onComplete(){
    	// Only the call that brings the count to items.size() starts the wait-and-report thread;
    	// later calls pass that value and start nothing.
    	this.completedCount = (1 + this.completedCount);
        if (this.completedCount == this.items.size())
          new Thread(){
            @Override
            public final void run()
            {
              final ArrayList<ClimatePanel> list = MainActivity.getNetController().loginOverride.enabled? MainActivity.getModeFragment().changedUnits: MainActivity.getHomeFragment().pendingUnits;
              int waiting = 1;
              while (waiting==1)
              {
                for (ClimatePanel item:new ArrayList<ClimatePanel>(items)) {
                	if(item.sending){
                		waiting=1;
                		break;
                	}
                	waiting=0;
                }
                if(items.size()<=0) {
                	break;

                }
                try{
                  Thread.sleep(100);
                }catch (InterruptedException localInterruptedException){}
              }
              if (list.size() > 0) {
            	  MainActivity.uiHandler.post(new Runnable(){
                  @Override
                  public final void run()
                  {
                    StringBuilder localStringBuilder = new StringBuilder();
                    for (ClimatePanel u:list)
                      localStringBuilder.append(u.displayName + "\n");
                    String message = localStringBuilder.toString();
                    DialogManager.getInstance().showMessageDialog(0, message);
                  }
                });
              }
            }
          }
          .start();
      }
    
    @Override
    public final void onClick(View view){
      // The ids are those of the views registered in the constructor: the left button, the right
      // button and the check button.
      switch (view.getId()){
          case 2131231199:{
        	  // The group is already all on, so the tap does nothing.
        	  if (this.leftIcon == this.leftIconOn){
        		  break;
        	  }
        	  // With an active session, the change waits for confirmation in a dialog instead of
        	  // taking the delayed path below.
        	  if (MainActivity.getNetController().isSessionActive()) {
                  buildConfirmDialog(2131624341, true).show();
                  break;
              }
              // Cancelling drops a send still waiting from an earlier tap, so taps within one
              // second collapse into the last one.
              this.timer.cancel();
              // Local state changes at once, so the icons react before anything is sent.
              for (ClimatePanel item:items) {
            	  item.setPowerState("1");
            	  item.pendingPower="1";
            	  item.sending=item.getPowerState().equals("0") ? true : false;
              }
              // Runs one second later on the Timer thread: it sends "1" to each unit whose power
              // state reads "0", then waits and reports like the confirm path. The home fragment's
              // pendingUnits is cleared here whatever loginOverride says, while the list reported
              // below still depends on it.
              TimerTask task = new TimerTask() {
                  @Override
                  public final void run() {
                	  MainActivity.getHomeFragment().pendingUnits.clear();
                      for (ClimatePanel panel:new ArrayList<ClimatePanel>(items)) {
                    	  if (panel.getPowerState().equals("0")){
                              panel.sendControl("1");
                    	  }
                      }
                      final ArrayList<ClimatePanel> list = MainActivity.getNetController().loginOverride.enabled? MainActivity.getModeFragment().changedUnits: MainActivity.getHomeFragment().pendingUnits;
                      int waiting = 1;
                      while (waiting==1)
                      {
                          for (ClimatePanel item:new ArrayList<ClimatePanel>(items)) {
                        	  if(item.sending){
                        		  waiting=1;
                        		  break;
                        	  }
                        	  waiting=0;
                          }
                          if(items.size()<=0) {
                        	  break;
                          }                       
                          try{
                        	  Thread.sleep(100);
                          }catch (InterruptedException localInterruptedException){}
                      }
                      if (list.size() > 0) {
            			  MainActivity.uiHandler.post(new Runnable(){
                          @Override
                          public final void run(){
                            StringBuilder localStringBuilder = new StringBuilder();
                            for (ClimatePanel u:list)
                              localStringBuilder.append(u.displayName + "\n");
                            String message = localStringBuilder.toString();
                            DialogManager.getInstance().showMessageDialog(0, message);
                          }
                        });
                      }
                  }
              };
              // A new Timer is needed because the cancelled one cannot schedule again.
              this.timer = new Timer();
              this.timer.schedule(task, 1000L);
              MainActivity.getHomeFragment().updateModeIcons();
              this.setMode("1");
              return;
          }
          case 2131231198:{
        	  // rightIcon at its default means the group is already all off.
        	  if (this.rightIcon == this.rightIconDefault) break;
              if (MainActivity.getNetController().isSessionActive()) {
                (this.buildConfirmDialog(2131624345, false)).show();
                break;
              }
              // Mirror of the all-on path, with "0" and "1" swapped.
              this.timer.cancel();
              for (ClimatePanel item:items) {
            	  item.setPowerState("0");
            	  item.pendingPower="0";
            	  item.sending=item.getPowerState().equals("1") ? true : false;
              }
              TimerTask task = new TimerTask() {
                  @Override
                  public final void run()
                  {
                	  MainActivity.getHomeFragment().pendingUnits.clear();
                      for (ClimatePanel panel:new ArrayList<ClimatePanel>(items)) {
                    	  if (panel.getPowerState().equals("1")){
                              panel.sendControl("0");
                    	  }
                      }
                      final ArrayList<ClimatePanel> list = MainActivity.getNetController().loginOverride.enabled? MainActivity.getModeFragment().changedUnits: MainActivity.getHomeFragment().pendingUnits;
                      int waiting = 1;
                      while (waiting==1)
                      {
                          for (ClimatePanel item:new ArrayList<ClimatePanel>(items)) {
                        	  if(item.sending){
                        		  waiting=1;
                        		  break;
                        	  }
                        	  waiting=0;
                          }
                          if(items.size()<=0) {
                        	  break;
                          }                        
                          try{
                        	  Thread.sleep(100);
                          }catch (InterruptedException localInterruptedException){}
                      }
                      if (list.size() > 0) {
              			  MainActivity.uiHandler.post(new Runnable(){
                          @Override
                          public final void run(){
                            StringBuilder localStringBuilder = new StringBuilder();
                            for (ClimatePanel u:list)
                              localStringBuilder.append(u.displayName + "\n");
                            String message = localStringBuilder.toString();
                            DialogManager.getInstance().showMessageDialog(0, message);
                          }
                        });
                      }
                  }
              };
              this.timer = new Timer();
              this.timer.schedule(task, 1000L);
              MainActivity.getHomeFragment().updateModeIcons();
              this.setMode("0");
              break;
          }
          // Each row takes the opposite of allChecked, the icon swaps to match, then the flag
          // flips; execution then reaches default, which only breaks.
          case 2131231488:
              for (ClimatePanel item : this.items)
                item.setVisible(!allChecked);
              checkIcon.setImageResource(allChecked ? 2131165402 : 2131165404);
              allChecked = !allChecked;
          default:
              break;
      }
    }
}
