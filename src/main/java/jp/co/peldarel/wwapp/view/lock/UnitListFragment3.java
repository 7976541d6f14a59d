package jp.co.peldarel.wwapp.view.lock;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * Fragment: per-unit name and icon settings
 *
 */
@SuppressLint("ClickableViewAccessibility")
public final class UnitListFragment3 extends Fragment implements OnTouchListener {

	private final String className = getClass().getName();

	private LinearLayout contentLayout;
	TextView messageView;
	ScrollView altScrollView,listScrollView;
	MainActivity activity;

	int headerHeight = 0;
	PopupWindow iconPopup;
	IconSelector iconHelper = new IconSelector();

	private HashMap<String,LinearLayout> lockedRows;
	private HashMap<String,LinearLayout> unlockedRows;
	private HashMap<String,String> unitNames;

	private String editedName = "";
	private boolean focusRequested = false;

	float density;
	int tallMargin = 72, shortMargin = 63, itemHeight = 56, padding = 8;

	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings_units_pro, container, false);

		activity = (MainActivity)getActivity();

		contentLayout = (LinearLayout)root.findViewById(R.id.content_layout);
		contentLayout.setOnTouchListener(this);

		messageView = (TextView)root.findViewById(R.id.fragment_pro_message);

		altScrollView = (ScrollView)root.findViewById(R.id.fragment_no_pro_scrollview);
		listScrollView = (ScrollView)root.findViewById(R.id.fragment_settings_pro_scrollview);
		// Touches on the list go to onTouch so that tapping outside a name field ends editing.
		listScrollView.setOnTouchListener(this);
		listScrollView.setFocusable(false);

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);

		SortedMap<String, ArrayList<DeviceNode>>  endpoints = new TreeMap<String, ArrayList<DeviceNode>>();

		for(DeviceNode node : DeviceSession.getDispatcher().accounts)
		{
			// The group key is the label of the node's first endpoint, so every node here needs at
			// least one endpoint.
			String name = node.endpoints.get(0).node.getName();

			if(endpoints.containsKey(name))
				endpoints.get(name).add(node);
			else
			{
				ArrayList<DeviceNode> nodes = new ArrayList<DeviceNode>();
				nodes.add(node);
				endpoints.put(name, nodes);
			}
		}

        lockedRows = new HashMap<String,LinearLayout>();
        unitNames = new HashMap<String,String>();

        LinearLayout lockedList = new LinearLayout(activity);
        lockedList.setOrientation(LinearLayout.VERTICAL);
        list.addView(lockedList);

		// endpoints is a TreeMap, so groups appear in ascending order of label text.
		for(Map.Entry<String,ArrayList<DeviceNode>> set : endpoints.entrySet())
		{
			// vertical layout to contain item layouts
			unlockedRows = new HashMap<String,LinearLayout>();

			LinearLayout items = new LinearLayout(activity);
			items.setOrientation(LinearLayout.VERTICAL);

			for(int i = 0; i < set.getValue().size(); i++)
			{
				try
				{
                    addUnitRow(inflater, items, set.getValue().get(i));
                }
                catch(NullPointerException e)
                {
                    DeviceNode failed = set.getValue().get(i);
                    lockedRows.remove(failed.name);
                    unlockedRows.remove(failed.name);
                    Log.e(className, "Unit row setup failed", e);
                }
            }

			if(unlockedRows.size() > 0) {
                LinearLayout subheader = (LinearLayout) inflater.inflate(R.layout.settings_subheader, null);
                ((TextView) subheader.findViewById(R.id.name_label)).setText(set.getKey());
                items.addView(subheader);

                ArrayList<Entry<String, LinearLayout>> composite = new ArrayList<Entry<String, LinearLayout>>(unlockedRows.entrySet());
                Collections.sort(composite, new Comparator<Entry<String, LinearLayout>>() {
                    public int compare(Entry<String, LinearLayout> obj1, Entry<String, LinearLayout> obj2) {
                        // Rows are ordered by display name, looked up by unit id. This relies on
                        // addUnitRow having put every row's id into unitNames.
                        return unitNames.get(obj1.getKey()).compareTo(unitNames.get(obj2.getKey()));
                    }
                });

                for (Entry<String, LinearLayout> row : composite)
                    items.addView(row.getValue());

                list.addView(items);
            }
		}

		ArrayList<Entry<String, LinearLayout>> composite = new ArrayList<Entry<String, LinearLayout>>(lockedRows.entrySet());
        Collections.sort(composite, new Comparator<Entry<String, LinearLayout>>() {
            public int compare(Entry<String, LinearLayout> obj1, Entry<String, LinearLayout> obj2) {
                return unitNames.get(obj1.getKey()).compareTo(unitNames.get(obj2.getKey()));
            }
        });

        for (Entry<String, LinearLayout> row : composite)
            lockedList.addView(row.getValue());

        // add content height hack view to the main layout
        density = activity.getResources().getDisplayMetrics().density;

		final View bottom = new View(activity);
		// This trailing view pads the list so it fills at least the screen height. Its height is
		// set after the first layout, once the message line count is known.
		bottom.setMinimumWidth(activity.getContentWidth());
		ViewTreeObserver vto = bottom.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
			    ViewTreeObserver v = bottom.getViewTreeObserver();
			    // The listener is removed first so the sizing below runs only once. The
			    // requestLayout() call would otherwise trigger it again.
			    v.removeGlobalOnLayoutListener(this);

	            // Header height is the message text height plus four paddings. For example, a 20
	            // px line height, 2 lines and density 2 give 40 + 64 = 104.
	            headerHeight = messageView.getLineHeight() * messageView.getLineCount() + (int)(padding * 4 * density);
				if(density < 1)
					headerHeight += 1;

		        // With density 1 or less the header height is not subtracted. For example, content
		        // height 1000 at density 1 gives 1000 - 63 = 937. At density 2 with a 104 header
		        // it gives 1000 - 104 - 144 = 752.
		        if(density <= 1)
		        	bottom.getLayoutParams().height = activity.getContentHeight() - (int)(shortMargin * density);
		        else
		        	bottom.getLayoutParams().height = activity.getContentHeight() - headerHeight - (int)(tallMargin * density);
		        bottom.requestLayout();
			}
		});
		bottom.setBackgroundColor(getResources().getColor(R.color.list_bottom_background));
		list.addView(bottom);

		listScrollView.addView(list);

        activity.setTitleAndNavMode(getString(R.string.settings_pro_title), 2);

        return root;
    }

	private static int getIconId(DeviceNode node)
	{
		// Reads the stored icon number from the basic-info values.
		HashMap<String,String> basic = DeviceSession.getListenerRegistry().findListener(node, MessageType.DKBasicInfo).getValues();

		try
		{
			// A missing or non-numeric "icon" value makes parseInt throw NumberFormatException, so
			// the result is 0.
			return Integer.parseInt(basic.get("icon"));
		}
		catch(NumberFormatException exception)
		{
			return 0;
		}
	}

    @SuppressLint("ClickableViewAccessibility")
	private void addUnitRow(LayoutInflater inflater, final LinearLayout parent, final DeviceNode node)
    {
    	final LinearLayout row = (LinearLayout)inflater.inflate(R.layout.pro_unit_row, null);

    	final ImageView unitIcon = (ImageView)row.findViewById(R.id.unit_icon);
    	final ImageView badge = (ImageView)row.findViewById(R.id.unit_status);
    	final LinearLayout iconWell = (LinearLayout)row.findViewById(R.id.icon_well);
    	final LinearLayout iconPress = (LinearLayout)row.findViewById(R.id.icon_press);
    	final EditText unitName = (EditText)row.findViewById(R.id.unit_name);

    	String text = ControlUtils.getDisplayName(node);
    	unitName.setText(text);

    	String unitId = node.name;
    	unitNames.put(unitId, text);

        // A unit that is locked, or not in a group, goes to the locked list at the top of the
        // screen. All other units are listed under their label group.
        if(UnitState.resolveWithDemand(node, false) == UnitState.UNIT_LOCKED || !node.config.paired)
        	lockedRows.put(unitId, row);
    	else
    		unlockedRows.put(unitId, row);

    	int icon = getIconId(node);

    	// CommonAdapter units return before the icon popup is built, so their icon can never be
    	// changed from this screen.
    	if(node.config.address.category == DeviceType.CommonAdapter)
    	{
    		unitIcon.setImageResource(iconHelper.altIconFor(icon, node));
			badge.setVisibility(View.INVISIBLE);

        	bindNameEditor(unitName, row, parent, node);

            UnitState state = UnitState.resolve(node);
            // The name editor is already bound above. For an error or locked state, the field is
            // made non-focusable so it cannot be edited.
            if(state == UnitState.NETWORK_ERROR || state == UnitState.UNIT_LOCKED) {
                unitName.setFocusable(false);
                unitName.setTextColor(getResources().getColor(R.color.disabled_text));
            }
            else if(state == UnitState.UNIT_UNAUTHENTICATED)
            {
        		unitIcon.setImageResource(iconHelper.altIconFor(icon, node));
    			badge.setVisibility(View.INVISIBLE);

            	// Binding again replaces the listeners and filters set just above, so the result
            	// is the same.
            	bindNameEditor(unitName, row, parent, node);
            }

            return;
    	}

    	UnitState state = UnitState.resolveWithDemand(node, false);

        if(state == UnitState.NETWORK_ERROR || state == UnitState.UNIT_LOCKED)
        {
    		unitIcon.setImageResource(iconHelper.altIconFor(icon, node));
			badge.setVisibility(View.INVISIBLE);

        	unitName.setFocusable(false);
        	// Locked rows still route touches to onTouch, so tapping one ends editing in another
        	// row.
        	unitName.setOnTouchListener(this);
        	unitName.setTextColor(getResources().getColor(R.color.disabled_text));
        }
        else if(state == UnitState.UNIT_UNAUTHENTICATED)
        {
    		unitIcon.setImageResource(iconHelper.altIconFor(icon, node));
			badge.setVisibility(View.INVISIBLE);

        	bindNameEditor(unitName, row, parent, node);
        }
        else
        {
        	unitIcon.setImageResource(iconHelper.iconFor(icon, node));

    		final LinearLayout iconList = new LinearLayout(activity);
    		iconList.setOrientation(LinearLayout.VERTICAL);

    		View topSpacer = inflater.inflate(R.layout.popup_spacer, null);
    		iconList.addView(topSpacer);

    		// Icon values run from 1 to iconIds.length inclusive, and the chosen value is sent as
    		// the "icon" parameter.
    		for(int i = 1; i <= iconHelper.iconIds.length; i++)
    		{
    			// A final copy is required because the anonymous listeners below cannot capture
    			// the changing loop variable.
    			final int iconValue = i; // hack for java scoping oddity

    			final View item = inflater.inflate(R.layout.unit_icon_item, null);
    			ImageView itemIcon = (ImageView)item.findViewById(R.id.unit_icon);
    			itemIcon.setImageResource(iconHelper.iconFor(iconValue, node));
        		item.setOnTouchListener(new OnTouchListener()
    		    {
    		        public boolean onTouch(View view, MotionEvent event)
    		        {
		                // Highlight on press. A move outside the item bounds, a release or a
		                // cancel removes it. Returning false lets the click listener still receive
		                // the tap.
		                if(event.getAction() == MotionEvent.ACTION_DOWN)
		                	item.setBackgroundColor(getResources().getColor(R.color.icon_highlight));

    		            if(event.getAction() == MotionEvent.ACTION_MOVE)
    		            {
                            // boundary check
                            // note: event.getX(), event.getY() is relative to the view
    		                if (event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight())
    		                	item.setBackgroundColor(getResources().getColor(R.color.transparent));
    		            }

    		            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    	                	item.setBackgroundColor(getResources().getColor(R.color.transparent));

    		            return false;
    		        }
    		    });
        		item.setOnClickListener(new OnClickListener()
        		{
            		public void onClick(View view)
            		{
            			ModeHolder holder = new ModeHolder();
            			Message2 message = new Message2();
                		HashMap<String,String> params = new HashMap<String,String>();
                		params.put("icon", String.valueOf(iconValue));
            	    	holder.addValue("icon");
            	    	message.setParams(params);
                		holder.result = message;
                		holder.id = RequestMode.ICON;
                		holder.callback = new ResponseCallback()
                		{
							public void	onFailure(final RequestInfo request,ResponseEnvelope response)
                			{
                				final ResultCode result = response.getStatus();
    				    		MainActivity.uiHandler.post(new Runnable()
    				    		{
    				    			public void run()
    				    			{
    		            				// Every status reaching onFailure is handled here. An OK
    		            				// status still updates the row icon; all others pick a
    		            				// dialog by result code.
    		            				if(result == ResultCode.OK)
    		            					unitIcon.setImageResource(iconHelper.iconFor(iconValue, node));
    		            				else
    		            	    	    	if(result == ResultCode.UNKNOWN)
    		            	    	    	{
    		            	    	    		if(node.config.readOnly)
    		            	    	    			DialogManager.getInstance().showRetryDialog(0);
    		            	    	    		else
    		            	    	    			DialogManager.getInstance().showNavigationDialog(0);
    		            	    	    	}
    		            	    	    	else if(result == ResultCode.LPW_NG)
    		            	    	    		DialogManager.getInstance().showChoiceDialog(0);
    		            	    	    	else if(result == ResultCode.AUTH_NG)
    		            	    	    	{
    		            	        	    	if(StateChecker.isFlagged(request))
    		            	        	    		DialogManager.getInstance().showRestartDialog(2);
    		            	    	    		else
    		            	        	    		DialogManager.getInstance().showBackStackDialog();
    		            	    	    	}
	    		                    		else if(result == ResultCode.TRUST_NG)
	    		                    		{
	    		                    			MainActivity.uiHandler.post(new Runnable()
	    				    		    	    {
	    				    			        	public void run()
	    				    			        	{
	    		                		        		DialogManager.getInstance().showLogoutDialog(2);
	    				    					    }
	    		    		                	});
	    		                    		}
								            else if(result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG)
								                DialogManager.getInstance().showDeferredDialog();
	    		            	    	    	else
	    		        	    	    		DialogManager.getInstance().showStepDialog(0);
    				    			}
    				    		});
                			}
                			public void	onSuccess(RequestInfo request,ResponseEnvelope response) {}
                		};
        		    	DeviceSession.getTransport().handleRequestRetry(node, holder);
        		    	// The popup closes as soon as the request is sent, without waiting for the
        		    	// response.
        		    	iconPopup.dismiss();
            		}
        		});
    			iconList.addView(item);
    		}

    		View bottomSpacer = inflater.inflate(R.layout.popup_spacer, null);
    		iconList.addView(bottomSpacer);

    		iconPress.setOnTouchListener(this);
    		iconPress.setOnClickListener(new OnClickListener()
    		{
        		public void onClick(View view)
        		{
        			if(altScrollView != null)
            			altScrollView.post(new Runnable()
            			{
            				public void	run()
            				{
                   				// altScrollView positions include the header above the list, so
                   				// headerHeight is added to the row's offset.
                   				altScrollView.scrollTo(0, headerHeight + parent.getTop() + row.getTop());
            				}
            			});
            		else
            			listScrollView.post(new Runnable()
            			{
            				public void	run()
            				{
            					listScrollView.scrollTo(0, parent.getTop() + row.getTop());
            				}
            			});

            		iconPopup = new PopupWindow(activity);

            		LayoutInflater inflater = (LayoutInflater)activity.getLayoutInflater();
            		View content = inflater.inflate(R.layout.unit_icon_popup, null);
            		ScrollView popupScroll = (ScrollView)content.findViewById(R.id.popup_scroll_view);

            		// iconList is built once per row and reused each time the popup opens. A view
            		// can have only one parent, so it is detached from the previous popup's scroll
            		// view before being added again.
            		ViewGroup parent = (ViewGroup)iconList.getParent();
            		if (parent != null)
            		{
            			parent.removeView(iconList);
            		}
            		popupScroll.addView(iconList);

            		iconPopup.setContentView(content);
            		iconPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
            		iconPopup.setOutsideTouchable(true);
            		iconPopup.setFocusable(true);
            		iconPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
            		{
						public void onDismiss()
						{
	            			// Closing the popup scrolls the list back to the top, undoing the
	            			// scroll made when it opened.
	            			listScrollView.post(new Runnable()
	            			{
	            				public void	run()
	            				{
	            		        	listScrollView.smoothScrollTo(0, 0);
	            				}
	            			});
						}
            		});

        			// The popup may fill the content height minus the header (only when density is
        			// above 1), the top margin and two paddings. For example, content 1000, header
        			// 104 and density 2 give 896 - 176 = 720.
        			int maxHeight = (density <= 1 ? activity.getContentHeight() : activity.getContentHeight() - headerHeight) - (int)((tallMargin + padding * 2) * density);
        			// Height the popup would need to show every icon. With 8 icons at density 2 it
        			// is (448 + 16) * 2 = 928, which is capped to the 720 above.
        			int unbounded = (int)((itemHeight * iconHelper.iconIds.length + padding * 2) * density);

        			if(maxHeight <= unbounded)
        			{
        				iconPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, maxHeight);
        				iconPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                   		iconPopup.setHeight(maxHeight);
        			}
        			else
        			{
        				iconPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        				iconPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                   		iconPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        			}

               		// The popup drops down beneath the row's icon well.
               		iconPopup.showAsDropDown(iconWell);
        		}
    		});

        	bindNameEditor(unitName, row, parent, node);
        }
    }

    private void setInputFilters(final EditText unitName) {
        InputFilter[] filterArray = new InputFilter[2];

        filterArray[0] = new InputFilter() {
            // Each chunk of typed or pasted text is accepted or rejected as a whole. One surrogate
            // or disallowed character makes the whole chunk return "", not just that character.
            // For example, "ab" is kept, but "a" followed by an emoji pair is dropped entirely.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 入力文字を許可するかどうか.
                boolean isCheckedSrc = false;

                // 入力された文字を一文字ずつ参照する.
                for (int i = 0; i < source.toString().length(); i++) {

                    // サロゲートペア（外字）の場合抜け出す.
                    if (Character.isHighSurrogate(source.toString().charAt(i)) || Character.isLowSurrogate(source.toString().charAt(i))) {
                        isCheckedSrc = false;
                        break;
                    }

                    // 一文字抜き出す.
                    String temp = String.valueOf(source.toString().charAt(i));

                    // 半角英数字等、許可したい文字を正規表現で記述する.
                    if (    temp.matches("^[ -~]+$")          // ASCII 文字
                            || temp.matches("^[¡-¬]+$")     // Latin-1
                            || temp.matches("^[®-¯]+$")      // Latin-1
                            || temp.matches("^[°-ÿ]+$")    // Latin-1
                            || temp.matches("^[\u0100-\udfff]+$")    // Unicode
                            || temp.matches("^[\uf900-\uffef]+$")  // Unicode
                            ) {
                        isCheckedSrc = true;
                    } else {
                        // 許可されていない文字列の登録しかされていなければ登録文字列を空にする.
                        isCheckedSrc = false;
                        break;
                    }
                }

                if (isCheckedSrc) {
                    return source;
                } else {
                    return "";
                }
            }
        };

        // Applied after the character filter, so at most 16 UTF-16 chars of accepted text reach
        // the field.
        filterArray[1] = new InputFilter.LengthFilter(16);
        unitName.setFilters(filterArray);
    }

	private void bindNameEditor(final EditText unitName, final LinearLayout row, final LinearLayout parent, final DeviceNode node)
    {
		unitName.setOnEditorActionListener(new OnEditorActionListener()
		{
		    public boolean onEditorAction(TextView v, int action, KeyEvent event)
		    {
		        if (action == EditorInfo.IME_ACTION_DONE)
		        {
		        	// An empty name is never sent. The field reverts to the text it held when it
		        	// gained focus.
		        	if(unitName.getText().toString().length() == 0)
		        		unitName.setText(editedName);
		        	else
		        	{
	        			if(!unitName.getText().toString().equals(editedName))
	        			{
	                    	// Update editedName before clearFocus() below. The focus-loss handler
	                    	// then sees matching text and does not send the same SET_NAME request
	                    	// a second time.
	                    	editedName = unitName.getText().toString();
	                		ModeHolder holder = new ModeHolder();
	                		Message2 message = new Message2();
	                		HashMap<String,String> params = new HashMap<String,String>();
	                		params.put("name", unitName.getText().toString());
	            	    	holder.addValue("name");
	            	    	message.setParams(params);
	                		holder.result = message;
	                		holder.id = RequestMode.NAME;
	                		holder.callback = new ResponseCallback()
	                		{
	                			public void	onFailure(final RequestInfo request,ResponseEnvelope response)
	                			{
	                				final ResultCode result = response.getStatus();
	    		                    MainActivity.uiHandler.post(new Runnable()
	    		            		{
	    		                    	public void run()
	    		                    	{
	    		            				if(result != ResultCode.OK)
	    			    				    	if(result == ResultCode.UNKNOWN)
	    			    				    	{
	    			    				    		if(node.config.readOnly)
	    			    	    	    			DialogManager.getInstance().showRetryDialog(0);
	    			    					    	else
	    			    	    	    				DialogManager.getInstance().showNavigationDialog(0);
	    			    				    	}
	    				    				    else if(result == ResultCode.LPW_NG)
	    		            	    	    		DialogManager.getInstance().showChoiceDialog(0);
	    		            	    	    	else if(result == ResultCode.AUTH_NG)
	    		            	    	    	{
	    		            	        	    	if(StateChecker.isFlagged(request))
	    		            	        	    		DialogManager.getInstance().showRestartDialog(2);
	    		            	    	    		else
	    		            	        	    		DialogManager.getInstance().showBackStackDialog();
	    		            	    	    	}
	    		                    		else if(result == ResultCode.TRUST_NG)
	    		                    		{
	    		                    			MainActivity.uiHandler.post(new Runnable()
	    		    				    		    {
	    		    				    			public void run()
	    		    				    			{
	    		                		        		DialogManager.getInstance().showLogoutDialog(2);
	    		    					    		}
	    		    		                    });
	    		                    		}
								            else if(result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG)
								                DialogManager.getInstance().showDeferredDialog();
	    		            	    	    	else
	    		        	    	    			DialogManager.getInstance().showStepDialog(0);
	    		                    	}
	    		                    });
	                			}
	                			public void	onSuccess(RequestInfo request,ResponseEnvelope response) {}
	                		};
	        		    	DeviceSession.getTransport().handleRequestRetry(node, holder);
	        			}
		        	}

		        	// Clearing focus here also runs the focus-change listener. editedName already
		        	// matches, so that listener only hides the keyboard and scrolls.
		        	unitName.clearFocus();
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
					if(imm != null)
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					listScrollView.post(new Runnable()
					{
	    				public void	run()
	    				{
	    		        	listScrollView.smoothScrollTo(0, 0);
	    				}
					});

		        	return true;
		        }
		        // Other editor actions are not consumed and keep their default behaviour.
		        return false;
		    }
		});
		unitName.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				if(hasFocus)
				{
                    focusRequested = true;
					if(altScrollView != null)
						altScrollView.post(new Runnable()
						{
							public void	run()
							{
								altScrollView.scrollTo(0, headerHeight + parent.getTop() + row.getTop());
							}
						});
					else
						listScrollView.post(new Runnable()
						{
	        				public void	run()
	        				{
								listScrollView.scrollTo(0, parent.getTop() + row.getTop());
	        				}
	        			});
                    // editedName is one field shared by every row. It holds the text of whichever
                    // name field gained focus last and is the value both save paths compare
                    // against.
                    editedName = unitName.getText().toString();
				}
				else
				{
		        	// Same rules as the Done action: an empty name reverts, and unchanged text
		        	// sends nothing.
		        	if(unitName.getText().toString().length() == 0)
		        		unitName.setText(editedName);
		        	else
                    {
                        if(!unitName.getText().toString().equals(editedName))
                        {
                            editedName = unitName.getText().toString();
                        	ModeHolder holder = new ModeHolder();
                        	Message2 message = new Message2();
	                    	HashMap<String,String> params = new HashMap<String,String>();
	                    	params.put("name", unitName.getText().toString());
                	    	holder.addValue("name");
                	    	message.setParams(params);
                        	holder.result = message;
	                    	holder.id = RequestMode.NAME;
	                    	holder.callback = new ResponseCallback()
	                    	{
	                        	public void	onFailure(final RequestInfo request,ResponseEnvelope response)
	                        	{
	                        		final ResultCode result = response.getStatus();
	    		                    MainActivity.uiHandler.post(new Runnable()
	    		            		{
	    		                    	public void run()
	    		                    	{
	    		                    		if(result != ResultCode.OK)
	    		                    			if(result == ResultCode.UNKNOWN)
		    			    		    	    {
		    			    		    	    	if(node.config.readOnly)
		    			    		    	    		DialogManager.getInstance().showRetryDialog(0);
		    			    		    	    	else
		    			    		    	    		DialogManager.getInstance().showNavigationDialog(0);
		    			    		    	    }
		    			    		    	    else if(result == ResultCode.LPW_NG)
		            	    	    		DialogManager.getInstance().showChoiceDialog(0);
		            	    	    	else if(result == ResultCode.AUTH_NG)
		            	    	    	{
		            	        	    	if(StateChecker.isFlagged(request))
		            	        	    		DialogManager.getInstance().showRestartDialog(2);
		            	    	    		else
		            	        	    		DialogManager.getInstance().showBackStackDialog();
		            	    	    	}
		                    		else if(result == ResultCode.TRUST_NG)
		                    		{
		                    			MainActivity.uiHandler.post(new Runnable()
		    				    		    {
		    				    			public void run()
		    				    			{
		                		        		DialogManager.getInstance().showLogoutDialog(2);
		    					    		}
		    		                    });
		                    		}
					                else if(result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG)
					                    DialogManager.getInstance().showDeferredDialog();
		            	    	    	else
		        	    	    			DialogManager.getInstance().showStepDialog(0);
	    		                	}
	    		                });
	                    	}
	                    	public void	onSuccess(RequestInfo request,ResponseEnvelope response) {}
                        };
                        	DeviceSession.getTransport().handleRequestRetry(node, holder);
                        }
                    }

					final InputMethodManager imm = (InputMethodManager)activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
					if(imm != null)
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					listScrollView.post(new Runnable()
					{
	    				public void	run()
	    				{
	    		        	listScrollView.smoothScrollTo(0, 0);
	    				}
					});
				}
			}
		});

        setInputFilters(unitName);
    }

    /**
     * The popup is not tied to the fragment's views, so it is closed explicitly when they are
     * destroyed.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (iconPopup != null) {
            iconPopup.dismiss();
        }
    }
    /*
     * 名前の編集中にタッチされたら、EditText からフォーカスを外す.
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    public boolean onTouch(View view, MotionEvent event) {
        // Once a name field has taken focus, the next touch anywhere on the list only moves focus
        // to contentLayout. That focus loss runs the save path in bindNameEditor. The touch is
        // consumed, so it does not also scroll or click.
        if (focusRequested) {
            contentLayout.requestFocus();
            focusRequested = false;
            return true;
        }
        return false;
    }
}
