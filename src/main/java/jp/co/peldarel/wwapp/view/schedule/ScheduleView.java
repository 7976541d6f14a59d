/*
 * Drives one device's schedule card. It binds a fixed layout of six rows, fills those rows and a
 * 24-hour bar timeline from the active program of the device's ScheduleTimer for the selected day,
 * and handles touches and switch toggles. loadSchedule is the main render path; reload and the
 * send's response handler call it after resetView or resetTimeline so that old rows, bars, tints
 * and switch listeners are gone first. refreshNodeStatus turns the device state into flags and
 * badges, and the schedule button reads those flags to pick a screen or dialog. Switch toggles
 * write enabled flags straight into the shared schedule entries, are batched on a timer and sent
 * through DeviceSession, and for most failure codes are rolled back from a snapshot taken at the
 * first toggle.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTime;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.a.a.state.ControlValues;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.wwapp.view.climate.IconSelector;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * Serves as both listeners itself. onTouch handles the add panel, the accordion header and the six
 * cells, and onCheckedChanged handles the six enable switches, telling the sources apart only by
 * view id.
 */
public final class ScheduleView implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Handed unchanged to the week and edit fragments opened from this card; no method here reads
     * its contents.
     */
    HashMap<String, String> scheduleParams;
    /**
     * Holds the device's programs. activeNo is one-based, so every lookup here uses
     * getEntry(activeNo - 1). It must be assigned before loadSchedule runs, and after a send that
     * reports OK the response handler replaces it with the copy registered in the session.
     */
    ScheduleTimer timerSetting;
    /**
     * The active program as last loaded. setCellChecked writes enabled flags into its entries by
     * the key day + "_" + time, and the rollback path restores them through the same key.
     */
    DaySchedule scheduleStore;
    /**
     * The row arrays are index-matched: row i of each one shows entry i of the sorted entries
     * list. All of them, and cellFilled, hold six slots, which is why no day can show more than
     * maxCells rows.
     */
    private LinearLayout[] cellLayouts = new LinearLayout[6]; //セル
    private TextView[] timeLabels = new TextView[6]; //時刻表示
    private LinearLayout[] valueLayouts = new LinearLayout[6]; //セル内レイアウト
    private ImageView[] modeIcons = new ImageView[6]; //モードアイコン
    private ImageView[] statusIcons = new ImageView[6]; //ステータスアイコン
    private TextView[] valueTexts = new TextView[6]; //値表示用テキスト
    SwitchCompat[] enableSwitches = new SwitchCompat[6]; //有効（無効）Switch
    private TextView[] noneLabels = new TextView[6]; //セルの中の操作なし
    String iconId = ""; //アイコン
    /**
     * Image ids for mode values 0 to 5. They are chosen again, by locale, each time loadSchedule
     * draws a powered row, so their values before the first load are never read.
     */
    private int modeIcon0;
    private int modeIcon1;
    private int modeIcon2;
    private int modeIcon3;
    private int modeIcon4;
    private int modeIcon5;
    /**
     * Per-day row limit. The add panel only reacts to touches and shows its available image while
     * the day holds fewer entries than this.
     */
    int maxCells = 6; //セルの表示数
    /**
     * Snapshot taken at the first toggle of a batch. Each key is day.toString() + "_" +
     * time.toString(), and pendingStates maps it to that entry's enabled flag before any change,
     * for the rollback after a failed send.
     */
    ArrayList<String> pendingKeys = new ArrayList<>();
    HashMap<String, Boolean> pendingStates = new HashMap<>();
    /**
     * Rows toggled in the current batch, keyed like pendingKeys and mapped to the 0-based switch
     * index. A second toggle of the same row overwrites the value rather than adding a key.
     */
    HashMap<String, Integer> changedIndices = new HashMap<>(); //インデックス管理
    /**
     * Sorted entries of the displayed day from the last successful load. setCellChecked finds a
     * toggled row's entry by its position in this list, and showContentLayout decides between the
     * empty and content layouts from its size.
     */
    private ArrayList<ScheduleEntry> entries = new ArrayList<>();
    /**
     * When false, loadSchedule draws every switch as off and draws no bars, and the send copies
     * switch states only for rows listed in changedIndices. An OK result in the response handler
     * sets it back to true.
     */
    boolean isDefaultState = true;
    private boolean accordionOpen = true;
    /**
     * While true the add panel ignores touches. loadSchedule clears it at the end of a load that
     * finds the active program.
     */
    boolean touchBusy = false; //多重タッチ防止Flag
    /**
     * The day on display. loadSchedule only updates it after the program lookup succeeds, so a
     * failed load keeps the previous day.
     */
    DayOfWeek mode = DayOfWeek.Unknown; //曜日切替
    private boolean[] cellFilled = new boolean[6];
    /**
     * Gates onCheckedChanged. loadSchedule sets it while attaching the switch listeners and
     * resetView clears it, so switch positions set during a rebuild are not taken as user toggles.
     */
    boolean hasCells = false;
    /**
     * Set when a toggle batch starts. No method in this class reads or clears it.
     */
    boolean initialized = false;

    //Node System State
    boolean statusError = false;
    /**
     * These flags are set one at a time by refreshNodeStatus, and comErrorFlag also by a failed
     * load. The schedule button handler reads them and acts on the first one set, in its own
     * priority order.
     */
    private boolean networkErrorFlag = false;
    private boolean unauthFlag = false;
    private boolean firmwareFlag = false;
    private boolean lockedFlag = false;
    private boolean unitErrorFlag = false;
    private boolean comErrorFlag = false;
    private boolean holidayFlag = false;
    /**
     * unitOnline, together with showAdvanced, showHeader, indexSet and readOnly below, is passed
     * as given to configure on each fragment that this card opens.
     */
    boolean unitOnline = false;
    boolean trackingEnabled = false;
    ItemHolder<Integer> indexSet = new ItemHolder<>();
    boolean showAdvanced = false;
    boolean showHeader = false;
    /**
     * Either locked or navigating makes onTouch return false at once. navigating is set when a
     * touch opens a fragment and nothing in this class clears it, so the card's touches stay
     * ignored until another class resets it.
     */
    boolean locked = false;
    boolean navigating = false;

    /**
     * resetView reopens a closed accordion only when this equals 2.
     */
    int accordionState = 0;
    /**
     * Zero means no batch is pending. setCellChecked raises it to 1 at the first toggle, and only
     * the second request's response handler sets it back to 0, so any toggle in between joins the
     * pending batch.
     */
    int initCount = 0;
    boolean readOnly = false;
    /**
     * The editors skip the per-day limit for a card with this set. Nothing sets it, so every card
     * keeps the limit.
     */
    boolean unlimited = false;
    private boolean commonDefault = false;

    MainActivity activity;

    /**
     * Created in the constructor so that the first cancel in setCellChecked has a timer to cancel.
     * A cancelled Timer cannot schedule again, so each batch replaces it with a new one.
     */
    private Timer timer; //ＯＮＯＦＦタイマー

    /**
     * Display density, used to turn the dp margins below into pixels.
     */
    private double density;
    LinearLayout rootView;
    LinearLayout timelineContainer;
    LinearLayout emptyLayout;
    LinearLayout contentLayout;
    TextView nameLabel;
    ImageView iconView;
    DeviceNode node;
    /**
     * Raw basic-info values of the device, read once in the constructor for its icon number; it
     * stays null when the session has no basic-info listener.
     */
    HashMap basicInfo;
    String nodeName;
    private ImageView plusIcon;
    RelativeLayout addPanel;
    RelativeLayout sectionPanel;
    private ImageView accordionIcon;
    ImageView statusBadge;
    private ImageView hintIcon;
    ImageView holidayIcon;
    private int timelineWidth;
    private int timelineInnerWidth;
    private LinearLayout timelineHost;
    private LinearLayout timelineRow;
    /**
     * The left edge's tint shows the state carried over from earlier days, and the right edge's
     * tint the state after the day's last entry; both are cleared by resetTimeline.
     */
    private TimeLineCustomViewLeft leftTimeline;
    private TimeLineCustomViewRight rightTimeline;
    private LinearLayout scheduleButton;


    /**
     * Binds every row widget, hides the rows until a load fills them, builds the timeline header
     * and ruler, and wires the schedule button. It loads no schedule: timerSetting has to be
     * assigned and loadSchedule called before the card shows any entry.
     */
    ScheduleView(LayoutInflater inflater, MainActivity activity, DeviceNode node) {
        this.activity = activity;
        // The timer starts out idle; setCellChecked cancels it and makes a new one for each batch.
        timer = new Timer();

        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        density = metrics.density;
        rootView = (LinearLayout) inflater.inflate(2131361924, null);
        this.timelineContainer = (LinearLayout) rootView.findViewById(2131231449);
        this.emptyLayout = (LinearLayout) rootView.findViewById(2131231111);
        this.emptyLayout.setVisibility(View.GONE);
        this.contentLayout = (LinearLayout) rootView.findViewById(2131231480);

        //1行目
        cellLayouts[0] = (LinearLayout) rootView.findViewById(2131231461); //セル
        cellLayouts[0].setVisibility(View.GONE); //1行目
        cellLayouts[0].setOnTouchListener(this);

        //2行目
        cellLayouts[1] = (LinearLayout) rootView.findViewById(2131231462); //セル
        cellLayouts[1].setVisibility(View.GONE); //2行目
        cellLayouts[1].setOnTouchListener(this);

        //3行目
        cellLayouts[2] = (LinearLayout) rootView.findViewById(2131231463); //セル
        cellLayouts[2].setVisibility(View.GONE); //3行目
        cellLayouts[2].setOnTouchListener(this);

        //4行目
        cellLayouts[3] = (LinearLayout) rootView.findViewById(2131231464); //セル
        cellLayouts[3].setVisibility(View.GONE); //4行目
        cellLayouts[3].setOnTouchListener(this);

        //5行目
        cellLayouts[4] = (LinearLayout) rootView.findViewById(2131231465); //セル
        cellLayouts[4].setVisibility(View.GONE); //5行目
        cellLayouts[4].setOnTouchListener(this);

        //6行目
        cellLayouts[5] = (LinearLayout) rootView.findViewById(2131231466); //セル
        cellLayouts[5].setVisibility(View.GONE); //6行目
        cellLayouts[5].setOnTouchListener(this);

        //Node
        nameLabel = (TextView) rootView.findViewById(2131231502);
        iconView = (ImageView) rootView.findViewById(2131231478);
        this.node = node;
        // When no basic-info listener is found, findListener returns null or throws and the
        // getValues call ends in a NullPointerException; it is swallowed here and basicInfo stays
        // null, which the icon block below turns into the default image.
        try {
            basicInfo = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKBasicInfo).getValues();
        } catch (NullPointerException e) {
        }
        nodeName = ControlUtils.getDisplayName(this.node);
        this.nameLabel.setText(this.nodeName);

        //アイコン + エラー変更
        try {
            // A null basicInfo throws NullPointerException before iconId is assigned, and a
            // missing or non-numeric icon value makes parseInt throw NumberFormatException; both
            // paths set the same default image.
            iconId = (String) basicInfo.get("icon");
            IconSelector nodeIcon = new IconSelector();
            int nodeAI = Integer.parseInt(iconId);
            this.iconView.setImageResource(nodeIcon.iconFor(nodeAI, this.node));
        } catch (NullPointerException e) {
            iconView.setImageResource(2131165563);
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("Icon Null : ");
            logMsg.append(e);
        } catch (NumberFormatException e) {
            iconView.setImageResource(2131165563);
        }

        //1行目
        timeLabels[0] = (TextView) rootView.findViewById(2131231451); //時刻
        //2行目
        timeLabels[1] = (TextView) rootView.findViewById(2131231452); //時刻
        //3行目
        timeLabels[2] = (TextView) rootView.findViewById(2131231453); //時刻
        //4行目
        timeLabels[3] = (TextView) rootView.findViewById(2131231454); //時刻
        //5行目
        timeLabels[4] = (TextView) rootView.findViewById(2131231455); //時刻
        //6行目
        timeLabels[5] = (TextView) rootView.findViewById(2131231456); //時刻

        //1行目 セル
        valueLayouts[0] = (LinearLayout) rootView.findViewById(2131231086); //セルレイアウト
        //2行目 セル
        valueLayouts[1] = (LinearLayout) rootView.findViewById(2131231087); //セルレイアウト
        //3行目 セル
        valueLayouts[2] = (LinearLayout) rootView.findViewById(2131231088); //セルレイアウト
        //4行目 セル
        valueLayouts[3] = (LinearLayout) rootView.findViewById(2131231089); //セルレイアウト
        //5行目 セル
        valueLayouts[4] = (LinearLayout) rootView.findViewById(2131231090); //セルレイアウト
        //6行目 セル
        valueLayouts[5] = (LinearLayout) rootView.findViewById(2131231091); //セルレイアウト

        //1行目 アイコン
        modeIcons[0] = (ImageView) rootView.findViewById(2131231078); //モードアイコン
        //2行目 アイコン
        modeIcons[1] = (ImageView) rootView.findViewById(2131231079); //モードアイコン
        //3行目 アイコン
        modeIcons[2] = (ImageView) rootView.findViewById(2131231080); //モードアイコン
        //4行目 アイコン
        modeIcons[3] = (ImageView) rootView.findViewById(2131231081); //モードアイコン
        //5行目 アイコン
        modeIcons[4] = (ImageView) rootView.findViewById(2131231082); //モードアイコン
        //6行目 アイコン
        modeIcons[5] = (ImageView) rootView.findViewById(2131231083); //モードアイコン

        //1行目 テキスト
        valueTexts[0] = (TextView) rootView.findViewById(2131231400); //ステータステキスト
        //2行目 テキスト
        valueTexts[1] = (TextView) rootView.findViewById(2131231401); //ステータステキスト
        //3行目 テキスト
        valueTexts[2] = (TextView) rootView.findViewById(2131231402); //ステータステキスト
        //4行目 テキスト
        valueTexts[3] = (TextView) rootView.findViewById(2131231403); //ステータステキスト
        //5行目 テキスト
        valueTexts[4] = (TextView) rootView.findViewById(2131231404); //ステータステキスト
        //6行目 テキスト
        valueTexts[5] = (TextView) rootView.findViewById(2131231405); //ステータステキスト

        //1行目 アイコン
        statusIcons[0] = (ImageView) rootView.findViewById(2131231392); //ステータスアイコン
        // Status icons stay invisible until showCellValue shows a real temperature in that row.
        statusIcons[0].setVisibility(View.INVISIBLE);
        //2行目 アイコン
        statusIcons[1] = (ImageView) rootView.findViewById(2131231393); //ステータスアイコン
        statusIcons[1].setVisibility(View.INVISIBLE);
        //3行目 アイコン
        statusIcons[2] = (ImageView) rootView.findViewById(2131231394); //ステータスアイコン
        statusIcons[2].setVisibility(View.INVISIBLE);
        //4行目 アイコン
        statusIcons[3] = (ImageView) rootView.findViewById(2131231395); //ステータスアイコン
        statusIcons[3].setVisibility(View.INVISIBLE);
        //5行目 アイコン
        statusIcons[4] = (ImageView) rootView.findViewById(2131231396); //ステータスアイコン
        statusIcons[4].setVisibility(View.INVISIBLE);
        //6行目 アイコン
        statusIcons[5] = (ImageView) rootView.findViewById(2131231397); //ステータスアイコン
        statusIcons[5].setVisibility(View.INVISIBLE);
        // Outside Celsius the status icons get a different image. This is the same mode in
        // which showCellValue writes Fahrenheit values.
        if (!MainActivity.getNetController().isCelsius()) {
            statusIcons[0].setImageResource(2131165652);
            statusIcons[1].setImageResource(2131165652);
            statusIcons[2].setImageResource(2131165652);
            statusIcons[3].setImageResource(2131165652);
            statusIcons[4].setImageResource(2131165652);
            statusIcons[5].setImageResource(2131165652);
        }

        //1行目 スイッチ
        enableSwitches[0] = (SwitchCompat) rootView.findViewById(2131231381); //有効（無効）Switch
        //2行目 スイッチ
        enableSwitches[1] = (SwitchCompat) rootView.findViewById(2131231382); //有効（無効）Switch
        //3行目 スイッチ
        enableSwitches[2] = (SwitchCompat) rootView.findViewById(2131231383); //有効（無効）Switch
        //4行目 スイッチ
        enableSwitches[3] = (SwitchCompat) rootView.findViewById(2131231384); //有効（無効）Switch
        //5行目 スイッチ
        enableSwitches[4] = (SwitchCompat) rootView.findViewById(2131231385); //有効（無効）Switch
        //6行目 スイッチ
        enableSwitches[5] = (SwitchCompat) rootView.findViewById(2131231386); //有効（無効）Switch

        // 1行目-1列目 操作なしのテキスト
        noneLabels[0] = (TextView) this.rootView.findViewById(2131231118);
        noneLabels[0].setVisibility(View.GONE); //1行目
        // 2行目-1列目 操作なしのテキスト
        noneLabels[1] = (TextView) this.rootView.findViewById(2131231119);
        noneLabels[1].setVisibility(View.GONE); //2行目
        // 3行目-1列目 操作なしのテキスト
        noneLabels[2] = (TextView) this.rootView.findViewById(2131231120);
        noneLabels[2].setVisibility(View.GONE); //3行目
        // 4行目-1列目 操作なしのテキスト
        noneLabels[3] = (TextView) this.rootView.findViewById(2131231121);
        noneLabels[3].setVisibility(View.GONE); //4行目
        // 5行目-1列目 操作なしのテキスト
        noneLabels[4] = (TextView) this.rootView.findViewById(2131231122);
        noneLabels[4].setVisibility(View.GONE); //5行目
        // 6行目-1列目 操作なしのテキスト
        noneLabels[5] = (TextView) this.rootView.findViewById(2131231123);
        noneLabels[5].setVisibility(View.GONE); //6行目

        //ScheduleGroup
        // スケジュールグループのプラスアイコン
        this.plusIcon = (ImageView) rootView.findViewById(2131230766);
        // The add icon starts in its available state; loadSchedule swaps it for the full image
        // once a day reaches maxCells entries.
        this.plusIcon.setImageResource(2131165533);
        this.addPanel = (RelativeLayout) rootView.findViewById(2131230765);
        this.addPanel.setOnTouchListener(this);
        // スケジュールグループセクションパネル
        this.sectionPanel = (RelativeLayout) rootView.findViewById(2131230738);
        this.sectionPanel.setOnTouchListener(this);
        //Icon
        this.accordionIcon = (ImageView) rootView.findViewById(2131230739);
        // The accordion starts open, matching the initial value of accordionOpen, so the open icon
        // is shown.
        this.accordionIcon.setImageResource(2131165404);

        this.statusBadge = (ImageView) rootView.findViewById(2131231357);
        this.hintIcon = (ImageView) rootView.findViewById(2131230792);
        this.holidayIcon = (ImageView) rootView.findViewById(2131230964);

        // Both widths are pixels. The ruler leaves 40 dp of the content width and the inner width
        // a further 32 dp. Example: 1080 px of content at density 3 gives 1080 - 120 = 960 and
        // 1080 - 96 - 120 = 864.
        double contentWidth = this.activity.getContentWidth();
        this.timelineWidth = (int) (contentWidth - density * 40.0);
        this.timelineInnerWidth = (int) (contentWidth - density * 32.0 - density * 40.0);

        // The time labels are added to the container before the ruler, and the schedule's bar row
        // is later nested inside the ruler's own root view.
        TimeLabelRow timeLabels = new TimeLabelRow(this.activity, this.timelineWidth, density);
        this.timelineContainer.addView(timeLabels.root);

        //Ruler
        TimelineRuler timeLine = new TimelineRuler(this.activity, this.timelineWidth, this.timelineInnerWidth, density);
        this.timelineContainer.addView(timeLine.root);

        //Schedule TimeLine Parent View
        View scheduleTLView = this.activity.getLayoutInflater().inflate(2131361922, null);
        this.timelineHost = (LinearLayout) scheduleTLView.findViewById(2131230801);
        this.timelineRow = (LinearLayout) scheduleTLView.findViewById(2131230830);
        this.leftTimeline = (TimeLineCustomViewLeft) scheduleTLView.findViewById(2131231459);
        this.rightTimeline = (TimeLineCustomViewRight) scheduleTLView.findViewById(2131231460);

        ViewTreeObserver scheduleTLObserver = this.timelineHost.getViewTreeObserver();
        // Forces the host to timelineWidth once, after the first layout pass. The listener removes
        // itself first, so that the requestLayout it triggers does not call it again.
        scheduleTLObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                timelineHost.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ViewGroup.LayoutParams timelineHostlp = timelineHost.getLayoutParams();
                timelineHostlp.width = timelineWidth;
                timelineHost.requestLayout();
            }
        });

        // The bar row is 2 dp wider than the inner width: with the example above, 864 + 6 = 870
        // px. loadSchedule adds all bars and spacers to this row from left to right.
        LinearLayout.LayoutParams timelineRowLP = new LinearLayout.LayoutParams(timelineInnerWidth + (int) (density * 2.0), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.timelineRow.setLayoutParams(timelineRowLP);
        timeLine.root.addView(scheduleTLView);

        this.scheduleButton = (LinearLayout) rootView.findViewById(2131231507);
        // The click posts its work to the UI handler, which checks the flags in a fixed order:
        // unauthenticated, locked, firmware, network error, unit error, communication error, then
        // common default. Only the first flag that is set acts; with none set the click does
        // nothing.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Runnable scheduleRun = new Runnable() {
                    public final void run() {
                        if (unauthFlag) {
                            AccountPasswordFragment accountPasswordFragment = new AccountPasswordFragment();
                            accountPasswordFragment.device = node;
                            accountPasswordFragment.scheduleFragment = ScheduleView.this;
                            activity.showFragmentWithBack(accountPasswordFragment, true);
                            return;
                        }
                        if (lockedFlag) {
                            LockCodeFragment lockCodeFragment = new LockCodeFragment();
                            lockCodeFragment.unit = node;
                            lockCodeFragment.scheduleController = ScheduleView.this;
                            activity.showFragmentWithBack(lockCodeFragment, true);
                            return;
                        }
                        if (firmwareFlag) {
                            DeviceInfoFragment deviceInfoFragment = new DeviceInfoFragment();
                            deviceInfoFragment.unit = node;
                            activity.showFragmentWithBack(deviceInfoFragment, true);
                            return;
                        }
                        if (networkErrorFlag) {
                            // On a network error, a read-only node gets the retry dialog and any
                            // other node the navigation dialog.
                            if (node.config.readOnly) {
                                DialogManager.getInstance().showRetryDialog(0);
                                return;
                            } else {
                                DialogManager.getInstance().showNavigationDialog(0);
                                return;
                            }
                        }
                        if (unitErrorFlag) {
                            DialogManager.getInstance().showNoticeDialog();
                            return;
                        }
                        if (comErrorFlag) {
                            DialogManager.getInstance().showAlertDialog();
                            return;
                        } else if (commonDefault) {
                            // The common-default notice has a single button with no listener and
                            // cannot be cancelled, so the only way out is that button.
                            MainActivity.uiHandler.post(new Runnable() {
                                public final void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setPositiveButton(2131624063, null);
                                    builder.setMessage(2131624254);
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            });
                        }
                    }
                };
                MainActivity.uiHandler.post(scheduleRun);
            }
        });
    }

    /**
     * Returns true for the three known kinds of target, so Android keeps delivering MOVE and UP
     * events after DOWN. Returning false while locked or navigating lets the event pass on without
     * any pressed feedback.
     */
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.locked) {
            return false;
        }
        if (this.navigating) {
            return false;
        }
        int id = view.getId();
        // The add panel shows its pressed image on DOWN and goes back to the available image on
        // CANCEL or when the finger leaves it, but only while the day still has room; at the limit
        // the full image set by loadSchedule stays.
        if (id == 2131230765) {
            if (this.touchBusy) {
                return false;
            }
            boolean isTouchInside = ControlUtils.isTouchInside(motionEvent, view);
            if (!isTouchInside && scheduleStore.getEntriesFor(this.mode).size() < this.maxCells) {
                this.plusIcon.setImageResource(2131165533);
            }
            if (entries.size() < maxCells) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    this.plusIcon.setImageResource(2131165535);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (scheduleStore.getEntriesFor(this.mode).size() < this.maxCells) {
                        this.plusIcon.setImageResource(2131165533);
                    }
                }
                // Only an UP inside the panel opens the week editor, with the program, the
                // displayed day and the row limit. Setting navigating then blocks further touches
                // on this card.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && isTouchInside) {
                    WeekScheduleFragment weekScheduleFragment = new WeekScheduleFragment();
                    weekScheduleFragment.initialize(this.timerSetting, this.node, this.mode, this.scheduleParams, this.maxCells);
                    weekScheduleFragment.configure(this.unitOnline, this.showAdvanced, this.showHeader, this.indexSet, this.readOnly);
                    activity.showFragmentWithBack(weekScheduleFragment, true);
                    this.navigating = true;
                }
            }
            return true;
        } else if (id == 2131230738) {
            if (this.scheduleStore == null) {
                return false;
            }
            if (this.timelineContainer == null || this.emptyLayout == null || this.contentLayout == null) {
                return false;
            }
            boolean isTouchInside2 = ControlUtils.isTouchInside(motionEvent, view);
            // Icons come in open and closed pairs, each with a pressed variant for DOWN. Moving
            // outside or cancelling restores the unpressed icon of the current state.
            if (!isTouchInside2) {
                if (this.accordionOpen) {
                    this.accordionIcon.setImageResource(2131165404);
                } else {
                    this.accordionIcon.setImageResource(2131165402);
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (this.accordionOpen) {
                    this.accordionIcon.setImageResource(2131165405);
                } else {
                    this.accordionIcon.setImageResource(2131165403);
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (this.accordionOpen) {
                    this.accordionIcon.setImageResource(2131165404);
                } else {
                    this.accordionIcon.setImageResource(2131165402);
                }
            }
            // An UP inside flips accordionOpen and hides or shows only the chosen layout; the
            // timeline container keeps its own visibility.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && isTouchInside2) {
                if (this.accordionOpen) {
                    LinearLayout linearLayout = this.emptyLayout;
                    if (this.scheduleStore.getEntriesFor(this.mode).size() != 0) {
                        linearLayout = this.contentLayout;
                    }
                    linearLayout.setVisibility(View.GONE);
                    this.accordionIcon.setImageResource(2131165402);
                    this.accordionOpen = false;
                } else {
                    LinearLayout linearLayout2 = this.emptyLayout;
                    if (this.scheduleStore.getEntriesFor(this.mode).size() != 0) {
                        linearLayout2 = this.contentLayout;
                    }
                    linearLayout2.setVisibility(View.VISIBLE);
                    this.accordionIcon.setImageResource(2131165404);
                    this.accordionOpen = true;
                }
            }
            return true;
        } else {
            // Cell ids map to a 1-based index, so the first row passes 1, unlike the 0-based row
            // index that onCheckedChanged uses. Other ids are consumed and ignored.
            int cellIndex = 0;
            switch (id) {
                case 2131231461:
                    cellIndex = 1;
                    break;
                case 2131231462:
                    cellIndex = 2;
                    break;
                case 2131231463:
                    cellIndex = 3;
                    break;
                case 2131231464:
                    cellIndex = 4;
                    break;
                case 2131231465:
                    cellIndex = 5;
                    break;
                case 2131231466:
                    cellIndex = 6;
                    break;
                default:
                    return true;
            }
            onCellTouch(cellIndex, motionEvent, view);
            return true;
        }
    }

    /**
     * Highlights the row on DOWN and clears the highlight on CANCEL. An UP counts as a tap only
     * when it lies more than 10 px inside each side edge and within the height: for a 300 px wide
     * row, x = 5 or x = 295 restores the colour instead of opening the editor. A tap leaves the
     * highlight in place for resetCellBackgrounds to clear.
     */
    private void onCellTouch(int cellIndex, MotionEvent motionEvent, View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundColor(this.activity.getResources().getColor(2131034442));
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundColor(this.activity.getResources().getColor(2131034370));
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            if (10.0f < x && x < ((float) (width - 10)) && 0.0f < y && y < ((float) height)) {
                ScheduleEditFragment2 editFragment = new ScheduleEditFragment2();
                // The editor receives the whole active program, the displayed day and the 1-based
                // cell index, not the row's entry itself.
                editFragment.setup(this.timerSetting, timerSetting.getEntry(timerSetting.activeNo - 1), this.mode, this.node, cellIndex, this.scheduleParams);
                editFragment.configure(this.unitOnline, this.showAdvanced, this.showHeader, this.indexSet, this.readOnly);
                this.activity.showFragmentWithBack(editFragment, true);
                this.navigating = true;
                return;
            }
            view.setBackgroundColor(this.activity.getResources().getColor(2131034370));
        }
    }

    /**
     * Removes every bar and spacer from the row and clears both edge tints. The margin logic in
     * loadSchedule depends on the row having no children when drawing starts, so this must run
     * before each redraw.
     */
    final void resetTimeline() {
        this.timelineRow.removeAllViews();
        this.rightTimeline.clearTint();
        this.leftTimeline.clearTint();
    }

    /**
     * Returns every row to hidden, unpressed and empty, and detaches the switch listeners. Callers
     * then run loadSchedule, which sets each switch's position before reattaching the listener, so
     * the rebuild is never recorded as a toggle.
     */
    final void resetView() {
        int i = 0;
        while (i < this.cellLayouts.length) {
            LinearLayout linearLayout = this.cellLayouts[i];
            linearLayout.setBackgroundColor(this.activity.getResources().getColor(2131034370));
            linearLayout.setVisibility(View.GONE);
            i++;
        }
        for (int i2 = 0; i2 < this.valueTexts.length; i2++) {
            TextView textView = this.valueTexts[i2];
            this.statusIcons[i2].setVisibility(View.INVISIBLE);
            textView.setText("");
        }
        for (int i3 = 0; i3 < this.timeLabels.length; i3++) {
            this.timeLabels[i3].setText("");
        }
        for (int i4 = 0; i4 < this.cellFilled.length; i4++) {
            this.cellFilled[i4] = false;
        }
        this.emptyLayout.setVisibility(View.GONE);
        this.plusIcon.setImageResource(2131165533);
        // Only in accordion state 2 is a closed accordion reopened, which also shows the timeline
        // and content; in any other state the accordion keeps its open or closed state through the
        // reset.
        if (this.accordionState == 2) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Accordion : ");
            stringBuilder.append(this.accordionOpen);
            if (!this.accordionOpen) {
                this.accordionIcon.setImageResource(2131165404);
                this.accordionOpen = true;
                this.timelineContainer.setVisibility(View.VISIBLE);
                this.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        for (SwitchCompat onCheckedChangeListener : this.enableSwitches) {
            onCheckedChangeListener.setOnCheckedChangeListener(null);
        }
        this.resetTimeline();
        this.hasCells = false;
    }

    /**
     * Renders the given day from the active program: the rows, the add icon and, in the default
     * state, the timeline bars. A NullPointerException during the lookup, from a missing
     * timerSetting or program, shows a communication-error state instead, hides the card body and
     * returns before mode changes.
     */
    final void loadSchedule(DayOfWeek selectedMode) {
        try {
            this.scheduleStore = this.timerSetting.getEntry(this.timerSetting.activeNo - 1);
            this.entries = this.timerSetting.getEntry(this.timerSetting.activeNo - 1).getEntriesFor(selectedMode);
        } catch (NullPointerException e) {
            ImageView nodeImage;
            ImageView statusImage;
            final UnitState nodeStatus = UnitState.COM_ERROR;
            if (nodeStatus == UnitState.NETWORK_ERROR) {
                this.networkErrorFlag = true;
            } else if (nodeStatus == UnitState.COM_ERROR) {
                this.comErrorFlag = true;
            }
            this.statusError = true;
            // The error look matches refreshNodeStatus's COM_ERROR case: error badge, alternate
            // device icon, error name colour and hidden panels.
            nodeImage = this.statusBadge;
            nodeImage.setVisibility(View.VISIBLE);
            nodeImage.setImageResource(2131165450);
            statusImage = this.iconView;
            statusImage.setImageResource(this.altIconOrDefault());
            this.nameLabel.setTextColor(this.activity.getResources().getColor(2131034342));
            this.addPanel.setVisibility(View.GONE);
            this.sectionPanel.setVisibility(View.GONE);
            this.timelineContainer.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.GONE);
            // resetView runs last on this path, so rows and switch listeners are cleared as well
            // and hasCells turns false.
            this.resetView();
            e.getClass();
            return;
        }
        this.mode = selectedMode;
        if (this.entries.size() == 0) {
            // With the accordion closed neither layout is shown, and the container keeps whatever
            // visibility it had.
            if (this.accordionOpen) {
                this.timelineContainer.setVisibility(View.VISIBLE);
                this.emptyLayout.setVisibility(View.VISIBLE);
            } else {
                this.emptyLayout.setVisibility(View.GONE);
            }
        } else {
            this.emptyLayout.setVisibility(View.GONE);
            if (this.accordionOpen) {
                this.timelineContainer.setVisibility(View.VISIBLE);
                this.contentLayout.setVisibility(View.VISIBLE);
            } else {
                this.contentLayout.setVisibility(View.GONE);
            }
            // Sorting fixes which row each entry gets. The send in setCellChecked sorts with the
            // same comparator, so switch i again lines up with entry i there. A day with more than
            // six entries would index past the row arrays.
            Collections.sort(this.entries, new ScheduleOrderComparator());
            for (int i = 0; i < this.entries.size(); i++) {
                ScheduleEntry scheduleEntry = this.entries.get(i);
                // The switch position is set before this row's listener is attached; with
                // listeners detached by resetView, the change is not recorded as a toggle.
                if (!this.isDefaultState) {
                    this.enableSwitches[i].setChecked(false);
                } else {
                    boolean enabled = scheduleEntry.enabled;
                    this.enableSwitches[i].setChecked(enabled);
                }
                this.hasCells = true;
                this.enableSwitches[i].setOnCheckedChangeListener(this);

                ScheduleTime scheduleTime = scheduleEntry.time;
                int hour = scheduleTime.hour;
                int minute = scheduleTime.minute;
                // Two-digit fields: hour 7 and minute 5 show as "07:05".
                this.timeLabels[i].setText(String.format("%02d:%02d", new Object[]{hour, minute}));
                ControlValues controlValues = scheduleEntry.settings;
                // A powered entry shows its mode icon and value, while an unpowered one hides them
                // and shows only the "none" label.
                if (controlValues.power) {
                    this.noneLabels[i].setVisibility(View.GONE);
                    this.valueLayouts[i].setVisibility(View.VISIBLE);
                    this.modeIcons[i].setVisibility(View.VISIBLE);
                    String modeId = String.valueOf(controlValues.mode);
                    // Any default locale whose language is Japanese, "ja_JP" included, takes the
                    // first icon set.
                    if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                        this.modeIcon0 = 2131165424;
                        this.modeIcon1 = 2131165438;
                        this.modeIcon2 = 2131165465;
                        this.modeIcon3 = 2131165457;
                        this.modeIcon4 = 2131165447;
                        this.modeIcon5 = 2131165473;
                    } else {
                        this.modeIcon0 = 2131165420;
                        this.modeIcon1 = 2131165434;
                        this.modeIcon2 = 2131165461;
                        this.modeIcon3 = 2131165453;
                        this.modeIcon4 = 2131165443;
                        this.modeIcon5 = 2131165469;
                    }
                    // Modes 0 to 2 also show a set value through showCellValue; modes 3 to 5 show
                    // only the icon and hide the status icon, so the text stays blank from
                    // resetView. Any other mode value leaves the icon with its previous image.
                    switch (modeId) {
                        case "0":
                            this.modeIcons[i].setImageResource(this.modeIcon0);
                            this.showCellValue(controlValues, this.valueTexts[i], this.statusIcons[i]);
                            break;
                        case "1":
                            this.modeIcons[i].setImageResource(this.modeIcon1);
                            this.showCellValue(controlValues, this.valueTexts[i], this.statusIcons[i]);
                            break;
                        case "2":
                            this.modeIcons[i].setImageResource(this.modeIcon2);
                            this.showCellValue(controlValues, this.valueTexts[i], this.statusIcons[i]);
                            break;
                        case "3":
                            this.modeIcons[i].setImageResource(this.modeIcon3);
                            this.statusIcons[i].setVisibility(View.INVISIBLE);
                            break;
                        case "4":
                            this.modeIcons[i].setImageResource(this.modeIcon4);
                            this.statusIcons[i].setVisibility(View.INVISIBLE);
                            break;
                        case "5":
                            this.modeIcons[i].setImageResource(this.modeIcon5);
                            this.statusIcons[i].setVisibility(View.INVISIBLE);
                            break;
                    }
                } else {
                    this.valueLayouts[i].setVisibility(View.GONE);
                    this.modeIcons[i].setVisibility(View.GONE);
                    this.noneLabels[i].setVisibility(View.VISIBLE);
                    this.statusIcons[i].setVisibility(View.GONE);
                }
                this.cellLayouts[i].setVisibility(View.VISIBLE);
                this.cellFilled[i] = true;
            }
            // The add icon shows the available image while the day has room and the full image at
            // maxCells.
            if (this.timerSetting.getEntry(this.timerSetting.activeNo - 1).getEntriesFor(this.mode).size() < this.maxCells) {
                this.plusIcon.setImageResource(2131165533);
            } else {
                this.plusIcon.setImageResource(2131165534);
            }
        }
        // The panels are shown again on every successful load, because the error paths of this
        // method and of refreshNodeStatus hide them.
        this.addPanel.setEnabled(true);
        this.addPanel.setVisibility(View.VISIBLE);
        this.sectionPanel.setVisibility(View.VISIBLE);
        if (this.activity != null) {
            // Outside the default state both edges get one colour and no bars are drawn.
            if (this.isDefaultState) {
                DayTimeline dayTimeline = new DayTimeline(this.scheduleStore, this.entries, this.activity, selectedMode, this.nodeName);
                this.leftTimeline.setTint(this.activity.getResources().getColor(2131034365));
                this.rightTimeline.setTint(this.activity.getResources().getColor(2131034365));
                LinearLayout layout = this.timelineRow;
                TimeLineCustomViewLeft timelineLeft = this.leftTimeline;
                TimeLineCustomViewRight timelineRight = this.rightTimeline;
                if (dayTimeline.selectedItems.size() > 0) {
                    // 各スケジュール時刻をタイムライン上の位置に変換
                    for (int i = 0; i < dayTimeline.selectedItems.size(); i++) {
                        ScheduleTime scheduleTime3 = dayTimeline.selectedItems.get(i).time;
                        int hour3 = scheduleTime3.hour;
                        int minute3 = scheduleTime3.minute;
                        // The day spans the screen width in dp minus 72 dp. For 1080 px at density
                        // 3 that is 360 dp, (360 - 72) / 24 = 12 dp per hour and 0.2 dp per
                        // minute, so 07:30 lands at 7 * 12 + 30 * 0.2 = 90 dp. The cast then
                        // truncates to whole dp.
                        double widthPixels = (double) dayTimeline.resources.getDisplayMetrics().widthPixels;
                        double density3 = widthPixels / dayTimeline.density;
                        double dpPerHour = (density3 - 72.0d) / 24.0d;
                        double dpPerMinute = dpPerHour / 60.0d;
                        double min2 = minute3;
                        double min3 = ((double) hour3) * dpPerHour;
                        dayTimeline.positions[i] = (int) ((min2 * dpPerMinute) + min3);
                    }
                    DayOfWeek dayOfWeek = dayTimeline.previousDay;
                    // Chooses which position ends the carried-over bar: index 0 normally, index 1
                    // when the first two entries are less than 4 dp apart. Example at density 3:
                    // 90 dp and 91 dp give 270 and 273 px, and 3 < 12, so the bar runs to the
                    // second entry.
                    int roundint = 0;

                    if (dayTimeline.positions.length > 1 && dayTimeline.positions.length > 0 && dayTimeline.positions.length - 1 > roundint) {
                        double min4 = (double) dayTimeline.positions[1];
                        double density5 = dayTimeline.density;
                        double min5 = (double) dayTimeline.positions[0];
                        double density6 = dayTimeline.density;
                        if ((min4 * density5) - (min5 * density6) < 4.0d * dayTimeline.density) {
                            roundint = 1;
                        }
                    }
                    // The previous day's enabled entries decide how the timeline starts, before
                    // the day's first entry.
                    ArrayList<ScheduleEntry> entriesFor = dayTimeline.schedule.getEntriesFor(dayOfWeek);
                    boolean anyEnabled = false;
                    for (int i2 = 0; i2 < entriesFor.size(); i2++) {
                        if (entriesFor.get(i2).enabled) {
                            anyEnabled = true;
                        }
                    }
                    if (entriesFor.size() == 0 || !anyEnabled) {
                        // 有効なスケジュールがない場合は前の曜日から探す
                        int searchDay = dayTimeline.dayIndex - 2;
                        ScheduleEntry scheduleEntry = null;

                        switch (searchDay) {
                            case -2:
                                searchDay = 5;
                                break;
                            case -1:
                                searchDay = 6;
                                break;
                        }

                        boolean found = false;
                        for (int i4 = 0; i4 < 6; i4++) {
                            ArrayList<ScheduleEntry> entriesFor2 = dayTimeline.schedule.getEntriesFor(DayTimeline.toDay(searchDay));
                            if (entriesFor2.size() != 0) {
                                Collections.sort(entriesFor2, new ScheduleOrderComparator());
                                // Within each day the latest enabled entry in sorted order wins,
                                // and finding one ends the search.
                                for (int size = entriesFor2.size(); size > 0; size = size - 1) {
                                    if (entriesFor2.get(size - 1).enabled) {
                                        scheduleEntry = entriesFor2.get(size - 1);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (searchDay <= 0) {
                                searchDay = 6;
                            } else {
                                searchDay--;
                            }
                            if (found) {
                                break;
                            }
                        }
                        if (found) {
                            // A powered entry draws the carried-over bar from the left edge to 2
                            // dp before the chosen position, in its mode's colour, and tints the
                            // left edge to match. Example: 90 dp at density 3 gives 270 - 6 = 264
                            // px; a width of zero or less becomes 0 and marks the bar as not
                            // enabled.
                            if (scheduleEntry.settings.power) {
                                double density7 = (double) dayTimeline.positions[roundint];
                                double density8 = dayTimeline.density;
                                int density9 = ((int) (density7 * density8)) - ((int) (2.0d * dayTimeline.density));
                                if (density9 <= 0) {
                                    dayTimeline.enabled = false;
                                    density9 = 0;
                                } else {
                                    dayTimeline.enabled = true;
                                }
                                View view = new View(dayTimeline.activity);
                                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(density9, -1);
                                view.setBackgroundColor(dayTimeline.resources.getColor(DayTimeline.getColorResId(String.valueOf(scheduleEntry.settings.mode))));
                                layout.addView(view, layoutParams2);
                                timelineLeft.setTint(dayTimeline.resources.getColor(DayTimeline.getColorResId(String.valueOf(scheduleEntry.settings.mode))));
                            } else {
                                // An unpowered entry draws no bar and gives the left edge the same
                                // colour that the right edge gets after a final power-off entry.
                                dayTimeline.enabled = false;
                                timelineLeft.setTint(dayTimeline.resources.getColor(2131034469));
                            }
                            dayTimeline.selected = true;
                        }
                    } else {
                        // Scanning backwards skips disabled entries, so the latest enabled entry
                        // decides: if it is powered the carried bar is drawn as above and
                        // setLeftColors tints the left edge; if not, the left edge takes the off
                        // colour and the scan stops.
                        Collections.sort(entriesFor, new ScheduleOrderComparator());
                        for (int i6 = entriesFor.size(); i6 > 0; i6 = i6 - 1) {
                            if (!entriesFor.get(i6 - 1).enabled || entriesFor.get(i6 - 1).settings.power) {
                                if (entriesFor.get(i6 - 1).enabled && entriesFor.get(i6 - 1).settings.power) {
                                    double density10 = (double) dayTimeline.positions[roundint];
                                    double density11 = dayTimeline.density;
                                    int density12 = ((int) (density10 * density11)) - ((int) (2.0d * dayTimeline.density));
                                    if (density12 <= 0) {
                                        dayTimeline.enabled = false;
                                        density12 = 0;
                                    } else {
                                        dayTimeline.enabled = true;
                                    }
                                    View view2 = new View(dayTimeline.activity);
                                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(density12, -1);
                                    view2.setBackgroundColor(dayTimeline.resources.getColor(DayTimeline.getColorResId(String.valueOf(entriesFor.get(i6 - 1).settings.mode))));
                                    layout.addView(view2, layoutParams3);
                                    dayTimeline.setLeftColors(timelineLeft);
                                    dayTimeline.selected = true;
                                    break;
                                }
                            } else {
                                timelineLeft.setTint(dayTimeline.resources.getColor(2131034469));
                                dayTimeline.enabled = false;
                                break;
                            }
                        }
                    }
                    // Powered entries with mode 0 to 5 are drawn by addSegment. A powered entry
                    // with any other mode is skipped, because the continue applies to the for
                    // loop, not to the switch.
                    for (int i7 = 0; i7 < dayTimeline.positions.length; i7++) {
                        ControlValues controlValues2 = dayTimeline.selectedItems.get(i7).settings;
                        String valueOf = String.valueOf(controlValues2.mode);
                        boolean power = controlValues2.power;
                        View view3 = new View(dayTimeline.activity);
                        if (power) {
                            switch (valueOf) {
                                case "0":
                                case "1":
                                case "2":
                                case "3":
                                case "4":
                                    break;
                                case "5":
                                    break;
                                default:
                                    continue;
                            }

                            dayTimeline.addSegment(i7, valueOf, view3, layout, timelineRight);
                        } else {
                            // An off marker is drawn only for the last entry or when the next
                            // entry is at least 4 dp later, so entries closer than that leave the
                            // marker to the next one. startIndex keeps the first off entry drawn.
                            if (i7 == dayTimeline.positions.length - 1 || ((double) dayTimeline.positions[i7 + 1]) * dayTimeline.density - ((double) dayTimeline.positions[i7]) * dayTimeline.density >= 4.0d * dayTimeline.density) {
                                if (dayTimeline.startIndex.equals("")) {
                                    dayTimeline.startIndex = String.valueOf(i7);
                                }

                                View timelineBar = new View(dayTimeline.activity);
                                LinearLayout.LayoutParams indicatorLP = new LinearLayout.LayoutParams((int) (4.0d * dayTimeline.density), -1);
                                // Only the row's first child gets a left margin, which places it 2
                                // px before the startIndex position; later children follow one
                                // after another.
                                if (layout.getChildCount() == 0) {
                                    double minm = (double) dayTimeline.positions[Integer.parseInt(dayTimeline.startIndex)];
                                    double mind = dayTimeline.density;
                                    indicatorLP.setMargins(((int) (minm * mind)) - 2, 0, 0, 0);
                                    timelineBar.setLayoutParams(indicatorLP);
                                }
                                timelineBar.setBackgroundColor(dayTimeline.resources.getColor(2131034483));
                                layout.addView(timelineBar, indicatorLP);
                                // A blank spacer fills up to the next entry, less the 4 dp marker:
                                // positions 90 and 150 dp at density 3 give 450 - 12 - 270 = 168
                                // px. At the last position the spacer fills the rest of the row
                                // and the right edge takes the off colour.
                                if (dayTimeline.positions[i7] != dayTimeline.positions[dayTimeline.positions.length - 1]) {
                                    double min9 = (double) dayTimeline.positions[i7 + 1];
                                    double density15 = dayTimeline.density;
                                    double min10 = (double) dayTimeline.positions[i7];
                                    double density16 = dayTimeline.density;
                                    View rightBar = new View(dayTimeline.activity);
                                    LinearLayout.LayoutParams rightBarLP = new LinearLayout.LayoutParams(((int) (min9 * density15)) - ((int) (4.0d * dayTimeline.density)) - ((int) (min10 * density16)), -1);
                                    layout.addView(rightBar, rightBarLP);
                                } else if (dayTimeline.positions.length > 0 && dayTimeline.positions[i7] == dayTimeline.positions[dayTimeline.positions.length - 1]) {
                                    View rightMostBar = new View(dayTimeline.activity);
                                    LinearLayout.LayoutParams rightMostLP = new LinearLayout.LayoutParams(-1, -1);
                                    layout.addView(rightMostBar, rightMostLP);
                                    timelineRight.setTint(dayTimeline.resources.getColor(2131034469));
                                }
                            }
                            dayTimeline.selected = true;
                        }
                    }
                    // If nothing marked the timeline as selected, setLeftColors chooses the left
                    // edge's colour. selected is cleared afterwards so the next load starts fresh.
                    if (!dayTimeline.selected) {
                        dayTimeline.setLeftColors(timelineLeft);
                    }
                } else {
                    // A day with no entries gets the off colour on the right, and addDayBar draws
                    // the bar carried over from the previous day.
                    timelineRight.setTint(dayTimeline.resources.getColor(2131034469));
                    dayTimeline.setLeftColors(timelineLeft);
                    dayTimeline.addDayBar(dayTimeline.previousDay, layout, timelineLeft, timelineRight);
                }
                dayTimeline.selected = false;
            } else {
                this.leftTimeline.setTint(this.activity.getResources().getColor(2131034365));
                this.rightTimeline.setTint(this.activity.getResources().getColor(2131034365));
            }
        }

        // Reached only after a successful lookup; this re-enables add-panel touches.
        this.touchBusy = false;
    }

    /**
     * The string form of setTemp must be a plain integer. The values 0, 1, -1, -2, 2 and -9 are
     * codes shown as "M", "H", "L", "LL", "HH" and "--". Any other value is tenths of a degree
     * Celsius and also makes the status icon visible.
     */
    private static void showCellValue(ControlValues controlValues, TextView statusText, ImageView statusImage) {
        String str;
        int parseInt = Integer.parseInt(String.valueOf(controlValues.setTemp));
        if (parseInt == 0) {
            str = "M";
        } else if (parseInt == 1) {
            str = "H";
        } else if (parseInt == -1) {
            str = "L";
        } else if (parseInt == -2) {
            str = "LL";
        } else if (parseInt == 2) {
            str = "HH";
        } else {
            if (parseInt == -9) {
                str = "--";
            } else {
                if (MainActivity.getNetController().isCelsius()) {
                    // Integer division truncates toward zero: 235 shows "23" and -55 shows "-5".
                    str = String.valueOf(parseInt / 10);
                } else {
                    double scShort = (double) parseInt;
                    // The Fahrenheit path first converts to degrees, so 235 is passed as 23.5 and
                    // the rounding is left to TemperatureCodec.
                    int fahrenheit = TemperatureCodec.celsiusToFahrenheit(scShort / 10.0d);
                    str = String.valueOf(fahrenheit);
                }
                statusImage.setVisibility(View.VISIBLE);
            }
        }
        statusText.setText(str);
    }

    /**
     * Recomputes the device status from the session and returns true for any of the eight
     * non-normal states listed in the switch. Field flags change at once on the calling thread,
     * while the badge, icon and panel changes are posted to the UI handler.
     */
    final boolean refreshNodeStatus() {
        boolean flag = false;
        // Undoes the error look of an earlier call (normal icon, normal name colour) before the
        // new state is applied.
        if (this.statusError) {
            try {
                this.iconView.setImageResource(new IconSelector().iconFor(Integer.parseInt(this.iconId), this.node));
            } catch (NumberFormatException e) {
                this.iconView.setImageResource(2131165563);
            }
            this.nameLabel.setTextColor(this.activity.getResources().getColor(2131034341));
            this.statusError = false;
        }
        // All flags are cleared first, so after the switch below exactly one flag is set for a
        // listed state, or none for any other.
        this.networkErrorFlag = false;
        this.unauthFlag = false;
        this.firmwareFlag = false;
        this.lockedFlag = false;
        this.comErrorFlag = false;
        this.unitErrorFlag = false;
        this.commonDefault = false;
        this.statusBadge.setVisibility(View.GONE);
        this.hintIcon.setVisibility(View.GONE);
        if (this.holidayFlag) {
            this.holidayIcon.setVisibility(View.GONE);
            this.holidayFlag = false;
        }
        final Result basicResult = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKBasicInfo);
        // Unlike the constructor, this lookup tolerates a missing listener and leaves basic null.
        final HashMap basic = basicResult != null ? basicResult.getValues() : null;
        final UnitState getState;
        // Nodes whose category is Aircon resolve their state through resolveWithDemand, which also
        // receives the node's readOnly setting.
        if (this.node.config.address.category == DeviceType.Aircon) {
            getState = UnitState.resolveWithDemand(this.node, this.node.config.readOnly);
        } else {
            getState = UnitState.resolve(this.node);
        }
        switch (getState) {
            case COMMON_DEFAULT:
                this.commonDefault = true;
                flag = true;
                break;
            case FW_UPDATE:
                this.firmwareFlag = true;
                flag = true;
                break;
            case UNIT_UNAUTHENTICATED:
                this.unauthFlag = true;
                flag = true;
                break;
            case NETWORK_ERROR:
                this.networkErrorFlag = true;
                flag = true;
                break;
            case UNIT_ERROR:
                this.unitErrorFlag = true;
                flag = true;
                break;
            case COM_ERROR:
                this.comErrorFlag = true;
                flag = true;
                break;
            case UNIT_LOCKED:
                this.lockedFlag = true;
                flag = true;
                break;
            case HOLIDAY:
                this.holidayFlag = true;
                flag = true;
                break;
        }

        // Runs later on the UI thread with the state captured here. NORMAL and unlisted states
        // return early; every other listed state ends by hiding the schedule body.
        MainActivity.uiHandler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public final void run() {
                int i2 = 0;
                switch (getState) {
                    case FW_UPDATE:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165484);
                        break;
                    case UNIT_UNAUTHENTICATED:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165641);
                        break;
                    case NETWORK_ERROR:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165450);
                        iconView.setImageResource(altIconOrDefault());
                        nameLabel.setTextColor(activity.getResources().getColor(2131034342));
                        break;
                    case UNIT_LOCKED:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165487);
                        break;
                    case UNIT_ERROR:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165450);
                        iconView.setImageResource(altIconOrDefault());
                        nameLabel.setTextColor(activity.getResources().getColor(2131034342));
                        break;
                    case HOLIDAY:
                        // statusError is read when the runnable runs, not when it is posted.
                        if (statusError) {
                            statusBadge.setVisibility(View.GONE);
                        }
                        nameLabel.setTextColor(activity.getResources().getColor(2131034342));
                        holidayIcon.setVisibility(View.VISIBLE);
                        holidayIcon.setImageResource(2131165467);
                        break;
                    case COM_ERROR:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165450);
                        iconView.setImageResource(altIconOrDefault());
                        nameLabel.setTextColor(activity.getResources().getColor(2131034342));
                        break;
                    case COMMON_DEFAULT:
                        statusBadge.setVisibility(View.VISIBLE);
                        statusBadge.setImageResource(2131165450);
                        // This state passes 0 to altIconFor instead of the device's own icon
                        // number.
                        iconView.setImageResource(new IconSelector().altIconFor(i2, node));
                        nameLabel.setTextColor(activity.getResources().getColor(2131034342));
                        break;
                    case NORMAL:
                        // Shows the body only when basic info has lpw_flag set to "1" and the
                        // connection values hold a non-empty lpw; otherwise the panels are left as
                        // they were.
                        if (basic != null && basic.containsKey("lpw_flag") && ((String) basic.get("lpw_flag")).equals("1") &&
                                node.config.connectionInfo.values.containsKey("lpw") && !node.config.connectionInfo.values.get("lpw").isEmpty()) {
                            showContentLayout();
                        }
                        return;
                    default:
                        return;
                }
                // 異常時はスケジュール表示を隠す
                addPanel.setVisibility(View.GONE);
                sectionPanel.setVisibility(View.GONE);
                timelineContainer.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            }
        });

        // The field takes the result only after posting, so it becomes true for any listed
        // non-normal state and false otherwise.
        this.statusError = flag;
        this.getClass().getSimpleName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("NodeStatus : ");
        stringBuilder.append(this.nodeName);
        stringBuilder.append(getState);
        return flag;
    }

    /**
     * Picks the device's alternate icon from iconId, falling back to the default image when iconId
     * is not a number.
     */
    private int altIconOrDefault() {
        try {
            return new IconSelector().altIconFor(Integer.parseInt(this.iconId), this.node);
        } catch (NumberFormatException e) {
            return 2131165563;
        }
    }

    /**
     * Forces the card body visible: clears statusError and lockedFlag, swaps the badge for the
     * hint icon, and shows the empty or content layout from the entries last loaded, whatever the
     * accordion state.
     */
    public final void showContentLayout() {
        LinearLayout linearLayout;
        this.statusError = false;
        this.lockedFlag = false;
        this.statusBadge.setVisibility(View.GONE);
        this.hintIcon.setVisibility(View.VISIBLE);
        this.hintIcon.setImageResource(2131165488);
        this.sectionPanel.setVisibility(View.VISIBLE);
        this.addPanel.setVisibility(View.VISIBLE);
        if (this.entries.size() == 0) {
            this.timelineContainer.setVisibility(View.VISIBLE);
            linearLayout = this.emptyLayout;
        } else {
            this.emptyLayout.setVisibility(View.GONE);
            this.timelineContainer.setVisibility(View.VISIBLE);
            linearLayout = this.contentLayout;
        }
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the pressed highlight that onCellTouch leaves on a tapped row and resets the add icon
     * to its available image.
     */
    final void resetCellBackgrounds() {
        for (LinearLayout linearLayout : this.cellLayouts) {
            linearLayout.setBackgroundColor(this.activity.getResources().getColor(2131034370));
        }
        this.plusIcon.setImageResource(2131165533); //セームグループのプラスアイコン
    }

    /**
     * resetView must run first: it detaches the switch listeners and clears hasCells, so the
     * switch positions set by loadSchedule are not recorded as toggles.
     */
    final void reload() {
        this.resetView();
        this.loadSchedule(this.mode);
    }

    /**
     * Ignored until loadSchedule has attached listeners to rows. Switch ids map to 0-based rows
     * that index the sorted entries list.
     */
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        if (this.hasCells) {
            int cellIndex;
            switch (compoundButton.getId()) {
                case 2131231381:
                    cellIndex = 0;
                    break;
                case 2131231382:
                    cellIndex = 1;
                    break;
                case 2131231383:
                    cellIndex = 2;
                    break;
                case 2131231384:
                    cellIndex = 3;
                    break;
                case 2131231385:
                    cellIndex = 4;
                    break;
                case 2131231386:
                    cellIndex = 5;
                    break;
                default:
                    return;
            }
            this.setCellChecked(cellIndex, z);
        }
    }

    /**
     * Applies one toggle to the shared program at once and records the row in changedIndices. The
     * first toggle of a batch also snapshots the day's enabled flags and schedules the send 2000
     * ms later; later toggles only join that batch and never push the timer back. Example: toggles
     * at 0 s and 1.5 s both go with the request that fires at 2 s.
     */
    private void setCellChecked(int position, boolean isChecked) {
        if (this.initCount == 0) {
            this.initialized = true;
            // The snapshot covers every entry of the displayed day, not just the toggled row, so a
            // rollback restores the whole day.
            ArrayList entriesFor = this.scheduleStore.getEntriesFor(this.mode);
            for (int i = 0; i < entriesFor.size(); i++) {
                if (entriesFor.size() <= i) {
                    return;
                }
                try {
                    this.pendingKeys.add(((ScheduleEntry) entriesFor.get(i)).day.toString() + "_" + ((ScheduleEntry) entriesFor.get(i)).time.toString());
                    this.pendingStates.put(((ScheduleEntry) entriesFor.get(i)).day.toString() + "_" + ((ScheduleEntry) entriesFor.get(i)).time.toString(), ((ScheduleEntry) entriesFor.get(i)).enabled);
                } catch (IndexOutOfBoundsException e) {
                    e.getClass();
                }
            }
            this.initCount++;
            // Any earlier task still waiting on the old timer is dropped before the new one is
            // scheduled.
            this.timer.cancel();
            // 切替をまとめて2秒後に送信する
            TimerTask timerTask = new TimerTask() {
                // Runs on the Timer's background thread. The first request sends timerSetting with
                // enabled set to true; the day's switch states go out in a second request that is
                // built and sent from this request's onFailure callback.
                public final void run() {
                    Envelope timerEnv = new ModeHolder();
                    timerEnv.id = RequestMode.SWING;

                    ResponseCallback timerCallback = new ResponseCallback() {
                        public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
                        }

                        public final void onFailure(RequestInfo request, ResponseEnvelope response) {
                            final Runnable handlerAnon;
                            // Session errors are shown in a dialog, and the second request is
                            // still built and sent afterwards.
                            final ResultCode resultCode = response.getStatus();
                            handlerAnon = new Runnable() {
                                public final void run() {
                                    if (resultCode == ResultCode.TRUST_NG) {
                                        DialogManager.getInstance().showLogoutDialog(2);
                                    } else if (resultCode == ResultCode.EXPIRE || resultCode == ResultCode.ACCOUNT_NG) {
                                        DialogManager.getInstance().showDeferredDialog();
                                    }
                                }
                            };

                            MainActivity.uiHandler.post(handlerAnon);

                            Envelope scheduleEnv = new ModeHolder();
                            scheduleEnv.id = RequestMode.POWER;

                            ResponseCallback scheduleCallback = new ResponseCallback() {
                                public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
                                }

                                public final void onFailure(RequestInfo request, ResponseEnvelope response) {
                                    final Runnable handlerAnon;
                                    final ResultCode resultCode = response.getStatus();
                                    handlerAnon = new Runnable() {
                                        @SuppressWarnings("unchecked")
                                        public final void run() {
                                            ScheduleEntry client;

                                            // On OK the card returns to the default state, adopts
                                            // the registry's timer setting when one of the right
                                            // type is registered, and redraws the day.
                                            if (resultCode == ResultCode.OK) {
                                                isDefaultState = true;
                                                Result timerResult = DeviceSession.getListenerRegistry().findListener(node, MessageType.DKScheduleTimerSetting);

                                                if (timerResult != null && timerResult instanceof ScheduleTimer) {
                                                    timerSetting = (ScheduleTimer) timerResult;
                                                }

                                                resetTimeline();
                                                loadSchedule(mode);
                                            } else if (resultCode == ResultCode.TRUST_NG) {
                                                DialogManager.getInstance().showLogoutDialog(2);
                                            } else if (resultCode == ResultCode.EXPIRE || resultCode == ResultCode.ACCOUNT_NG) {
                                                DialogManager.getInstance().showDeferredDialog();
                                                return;
                                            } else {
                                                switch (resultCode) {
                                                    case UNKNOWN:
                                                        // For UNKNOWN the dialog depends on the node's
                                                        // readOnly setting, as it does for the schedule
                                                        // button's network-error case.
                                                        if (node.config.readOnly) {
                                                            DialogManager.getInstance().showRetryDialog(0);
                                                        } else {
                                                            DialogManager.getInstance().showNavigationDialog(0);
                                                        }
                                                        break;
                                                    case LPW_NG:
                                                        DialogManager.getInstance().showChoiceDialog(0);
                                                        break;
                                                    default:
                                                        DialogManager.getInstance().showStepDialog(0);
                                                        break;
                                                }

                                                // 送信失敗時は元の状態に戻す
                                                Iterator iterator = pendingKeys.iterator();

                                                while (iterator.hasNext()) {
                                                    String dateTime = (String) iterator.next();
                                                    client = scheduleStore.findEntry(dateTime);
                                                    client.enabled = pendingStates.get(dateTime);
                                                }

                                                if (changedIndices.size() > 0) {
                                                    ArrayList indexList = new ArrayList(changedIndices.entrySet());

                                                    for (Iterator entryIterator = indexList.iterator(); entryIterator.hasNext(); ) {
                                                        Map.Entry<String, Integer> index = (Map.Entry<String, Integer>) entryIterator.next();
                                                        enableSwitches[index.getValue()].setChecked(scheduleStore.findEntry(index.getKey()).enabled);
                                                    }
                                                }
                                            }

                                            // Switches disabled before the send are enabled again
                                            // and the batch state is cleared, so the next toggle
                                            // takes a new snapshot and starts a new timer.
                                            SwitchCompat[] switchArr = enableSwitches;

                                            for (SwitchCompat indexSwitch : switchArr) {
                                                indexSwitch.setEnabled(true);
                                            }

                                            initCount = 0;
                                            pendingKeys.clear();
                                            pendingStates.clear();
                                            changedIndices.clear();
                                        }
                                    };

                                    MainActivity.uiHandler.post(handlerAnon);
                                }
                            };
                            scheduleEnv.callback = scheduleCallback;

                            // The request carries a copy of the active program in which each entry
                            // of the displayed day is copied, given a flag and passed to addEntry.
                            // Sorting with the same comparator as loadSchedule keeps entry i
                            // paired with switch i.
                            DaySchedule daySchedule = new DaySchedule(timerSetting.getEntry(timerSetting.activeNo - 1));
                            ArrayList entriesList = daySchedule.getEntriesFor(mode);
                            Collections.sort(entriesList, new ScheduleOrderComparator());

                            for (int size = 0; size < entriesList.size(); size++) {
                                ScheduleEntry entry = (ScheduleEntry) entriesList.get(size);
                                boolean enabled = enableSwitches[size].isChecked();
                                ScheduleEntry entryCopy = new ScheduleEntry(entry);

                                // Outside the default state, only rows listed in changedIndices
                                // take their switch's position; every other entry keeps the flag
                                // it was copied with.
                                if (!isDefaultState) {
                                    String pendingKey = entry.day.toString() + "_" + entry.time.toString();

                                    if (changedIndices.containsKey(pendingKey)) {
                                        entryCopy.enabled = enabled;
                                    }
                                } else {
                                    entryCopy.enabled = enabled;
                                }

                                daySchedule.addEntry(entryCopy);
                            }

                            scheduleEnv.result = daySchedule;

                            // Switch changes are posted to the UI handler because this code may
                            // run off the UI thread; the switches stay disabled until the response
                            // handler enables them again.
                            if (activity != null) {
                                Runnable disableSwitches = new Runnable() {
                                    public final void run() {
                                        SwitchCompat[] switchArr = enableSwitches;
                                        for (SwitchCompat switchView : switchArr) {
                                            switchView.setEnabled(false);
                                        }
                                    }
                                };

                                MainActivity.uiHandler.post(disableSwitches);
                                DeviceSession.getTransport().handleRequestRetry(node, scheduleEnv);
                            }
                        }
                    };
                    timerEnv.callback = timerCallback;

                    // The setting object itself is changed before it is attached to the first
                    // request.
                    timerSetting.enabled = true;
                    timerEnv.result = timerSetting;
                    DeviceSession.getTransport().handleRequestRetry(node, timerEnv);
                }
            };
            this.timer = new Timer();
            // One-shot delay: the task runs once, 2000 ms after the first toggle of the batch.
            this.timer.schedule(timerTask, 2000);
        }

        // position indexes the sorted entries list, the same order as the rows, and the store
        // entry is found by the same day + "_" + time key that the snapshot uses.
        String day = ((ScheduleEntry)this.entries.get(position)).day.toString();
        String time = ((ScheduleEntry)this.entries.get(position)).time.toString();
        // Both branches write the flag and record the row, so toggling a row twice leaves one key
        // holding its latest position; with no store loaded nothing is written or recorded.
        if (isChecked) {
            if (this.scheduleStore != null) {
                this.scheduleStore.findEntry(day + "_" + time).enabled = true;
                this.changedIndices.put(day + "_" + time, position);
            }
        } else if (this.scheduleStore != null) {
            this.scheduleStore.findEntry(day + "_" + time).enabled = false;
            this.changedIndices.put(day + "_" + time, position);
        }
    }
}
