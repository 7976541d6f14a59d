/*
 * Shows a summary row for demand control across the user's devices and a name-sorted list of each
 * device's row view. onCreateView builds the views, creates the DemandSender, clears items and
 * asks the dispatcher for the device list; onComplete then posts one BASIC_INFO request per
 * device, each carrying an ApplyCallback bound to that sender. The string-keyed items map is the
 * state shared by showItems, refreshContent, the click bindings and the settings comparison;
 * refreshContent chooses between the zero, one and many device layouts. Toggling the switch
 * schedules a cntThread task on the scheduler's timer one second later. onResume registers a
 * screen receiver, and onPause and onDestroyView unregister it and stop the scheduler.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.demand.ControlMode;
import jp.co.peldarel.dknetlib.demand.DemandEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.wwapp.view.common.ButtonPanel;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.common.ScreenStateReceiver;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * デマンドの一覧画面用フラグメントです。
 */
public final class UnitListFragment extends Fragment implements OnTouchListener,
        OnCheckedChangeListener, EventListener
{
    /** メインアクティビティ */
    MainActivity activity;
    
    /** フラグメントのルートビュー */
    FrameLayout rootLayout;
    
    /** 一覧表示時に表示されるビュー */
    private LinearLayout placeholderLayout;
    
    /** 名称テキスト */
    private TextView nameText;
    
    /** デマンドのON/OFFを決定するスイッチ */
    SwitchCompat powerSwitch;
    
    /** 状態テキスト */
    private TextView statusText;
    
    /** 機器をタッチしたときの背景レイアウト */
    private RelativeLayout rowLayout;
    
    /** 一覧表示用のスクロール */
    private ScrollView listScroll;
    
    /** レコードが1件もないときに表示するスクロールです */
    private ScrollView emptyScroll;
    
    /** レコードが1件もないときに表示するテキスト */
    private TextView emptyText;
    
    /** デマンド設定状態 */
    private TextView modeText;
    
    /** 詳細ボタン 編集ボタン */
    private TextView actionText;
    
    /** 項目を編集する必要があることを伝える警告アイコン */
    private ImageView warningIcon;
    
    /** 子ビューを含むレイアウト */
    private LinearLayout itemsLayout;
    
    /** ビューが生成されているか */
    public boolean viewActive = false;
    
    /** 機器一覧取得時のログイン情報 */
    DeviceSlot pendingRequest = null;
    
    /** レコード部分のテキスト */
    private TextView headerText;
    
    /** 機器が0件のときに表示するビュー */
    private ButtonPanel loadingView;
    
    /** 機器の一覧項目 */
    HashMap<String, UnitItemView> items = new HashMap<String, UnitItemView>();
    
    /** 受信すべきデマンド情報の件数 */
    int pendingCount = 0;
    
    /** デマンド設定を変更したかを記したフラグです */
    boolean changed = false;
    
    /** デマンド設定のリクエストに関するヘルパー */
    DemandSender retryHelper;
    
    /** デマンド一覧の定期更新用の変数です */
    AutoRefresher scheduler;
    
    /** カウンタ */
    int retryCount = 0;
    
    /** フラグメント生成用 */
    LayoutInflater inflater;
    
    /** 再開時に再読み込みを行うかのフラグです */
    public boolean refreshOnResume = false;
    
    /** 画面の状態を監視するレシーバーです */
    private ScreenStateReceiver screenReceiver = null;
    
    /** スクリーン状態を監視するレシーバー用のフィルター */
    private IntentFilter intentFilter;
    
    /**
     * Per-device results are ignored here, so only onComplete drives the list.
     */
    @Override
    public void onReceive(InfoProvider results)
    {
        // 受信処理を行わない
    }
    
    /**
     * 機器一覧の取得完了時に呼ばれるメソッドです
     */
    @Override
    public void onComplete(final InfoProvider results)
    {
        // リトライのカウントをリセット
        retryHelper.completed = 0;
        
        // デマンド状態を設定したかのフラグを解除
        changed = false;
        
        // pendingCountに受信する件数を設定
        pendingCount = results.getItems().size();
        String.valueOf(pendingCount);
        
        // On an expired session or an account error only the deferred dialog is shown: no device
        // requests are sent and the UI is left as it was.
        if (results.getStore() == ResultCode.EXPIRE
                || results.getStore() == ResultCode.ACCOUNT_NG)
        {
            // セッション期限切れまたはアカウントエラーの場合
            DialogManager.getInstance().showDeferredDialog();
        }
        else
        {
            // UIを更新する場合はUIスレッドのキューに投入
            MainActivity.uiHandler.post(new Runnable()
            {
                // Runs on the UI thread and reads pendingCount when it runs, not when it was
                // posted, so a clearItems call in between makes it take the zero-device branch.
                @Override
                public void run()
                {
                    // 受信した機器が0件の場合
                    if (pendingCount == 0)
                    {
                        // プログレスを非表示にする
                        activity.setProgressVisible(false);
                        
                        // プレースホルダーを非表示にする
                        placeholderLayout.setVisibility(View.GONE);
                        
                        // 項目が1件もない場合のスクロールを表示する
                        emptyScroll.setVisibility(View.VISIBLE);
                        
                        // 機器が0件のときのビューを表示する
                        emptyScroll.addView(loadingView.getView());
                        
                        // 処理を終えるためreturnする
                        return;
                    }
                    
                    // すべての項目に通信をリクエスト
                    for (final DeviceNode item : results.getItems())
                    {
                        // Every device gets its own ModeHolder envelope set to BASIC_INFO, whose
                        // ApplyCallback pairs the one shared retryHelper with that device; the
                        // request goes to the transport only while the sender still holds an
                        // activity.
                        DemandSender sender = retryHelper;
                        String.valueOf(sender.completed);
                        Envelope envelope = new ModeHolder();
                        envelope.id = RequestMode.BASIC_INFO;
                        envelope.callback = new ApplyCallback(sender, item);
                        if (sender.activity != null)
                        {
                            DeviceSession.getTransport().handleRequest(item, envelope);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * すべての一覧項目と表示インスタンスを削除するメソッドです。
     */
    public void clearItems()
    {
        // Only the map and the expected count are reset; views already in itemsLayout stay until
        // showItems or refreshContent rebuilds the layouts.
        items.clear();
        pendingCount = 0;
    }
    
    /**
     * 一覧項目を名前順に並べて表示するメソッドです。
     */
    final void showItems()
    {
        // Removes the zero-device panel from the root layout before the list is rebuilt, so it
        // does not sit over the restored placeholder.
        rootLayout.removeView(loadingView.getView());

        // プレースホルダーの表示
        placeholderLayout.setVisibility(View.VISIBLE);
        
        // 項目が1件もない場合のスクロールを非表示にする
        emptyScroll.setVisibility(View.GONE);
        
        // 項目レイアウトをクリア
        itemsLayout.removeAllViews();
        
        // スクロールの項目をクリア
        listScroll.removeAllViews();
        
        // テキストの色をグレーアウトさせる
        headerText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
        
        // エントリ一覧を作成
        ArrayList<Map.Entry<String, UnitItemView>> entryList = new ArrayList<Map.Entry<String, UnitItemView>>(
                items.entrySet());
        
        // 名前の昇順で並び替え
        Collections.sort(entryList, new Comparator<Map.Entry<String, UnitItemView>>()
        {
            // Orders rows by the display name of each item's unit; for example "Hall" comes before
            // "Kitchen". Collections.sort is stable, so equal names keep the HashMap's iteration
            // order, which is unspecified.
            @Override
            public int compare(Map.Entry<String, UnitItemView> o1, Map.Entry<String, UnitItemView> o2)
            {
                return ControlUtils.getDisplayName(o1.getValue().unit).compareTo(ControlUtils.getDisplayName(o2.getValue().unit));
            }
        });
        
        // The header stays grayed out during the loop and gets its normal color only if at least
        // one row was added.
        for (Map.Entry<String, UnitItemView> entry : entryList)
        {
            String unitIdentifier = entry.getKey();
            String item = String.valueOf(entry.getValue());
            String itemType = String.valueOf(entry.getValue().view);
            
            // 最大電力の表示を非表示にする
            UnitItemView unitItem = entry.getValue();
            // Rows in this list never show maximum power; the demand icon is shown only when
            // enDemand is exactly "1", and INVISIBLE rather than GONE keeps the icon's space so
            // rows stay aligned.
            unitItem.setMaxPowVisibility(View.GONE);
            if (unitItem.enDemand.equals("1"))
            {
                // デマンドのアイコンを表示にする
                unitItem.setDemandIconVisibility(View.VISIBLE);
            }
            else
            {
                // デマンドのアイコンを非表示にする
                unitItem.setDemandIconVisibility(View.INVISIBLE);
            }
            
            // ビューを親から切り離す
            FrameLayout view = unitItem.view;
            // A View can have only one parent and addView throws IllegalStateException otherwise,
            // so each row view is detached from any earlier container before being re-added.
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null)
            {
                // 親ビューから削除する
                viewGroup.removeView(view);
            }
            
            // 項目エリアに追加
            itemsLayout.addView(view);
        }
        
        // 表示する項目がある場合
        if (items.size() > 0)
        {
            // テキストの色を通常にする
            headerText.setTextColor(activity.getResources().getColor(R.color.text_gray));
        }
        
        // スクロールに項目を追加
        listScroll.addView(itemsLayout);
        
    }
    
    /**
     * 一覧項目の数に応じて画面表示を更新するメソッドです。
     */
    final void refreshContent()
    {
        // The switch listener is removed first so that the setChecked calls below do not fire
        // onCheckedChanged and send a new setting; it is re-attached near the end.
        // IllegalStateException, which getString and getResources throw while the fragment is
        // detached, is caught around the whole method.
        try
        {
            // イベントを取り除く
            powerSwitch.setOnCheckedChangeListener(null);
            
            // 配置されているアイテムの数が0の場合の表示
            if (items.size() == 0)
            {
                // プレースホルダーの削除
                rootLayout.removeView(loadingView.getView());

                // プレースホルダーの表示
                placeholderLayout.setVisibility(View.VISIBLE);
                
                // 項目が1件もない場合のスクロールを非表示にする
                emptyScroll.setVisibility(View.GONE);
                
                // 項目レイアウトをクリア
                itemsLayout.removeAllViews();
                
                // スクロールの項目をクリア
                listScroll.removeAllViews();
                
                // 各テキストの色をグレーアウトする
                nameText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
                statusText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
                modeText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
                
                // リスナを削除する
                rowLayout.setOnTouchListener(null);
                // With no devices the row is not tappable and shows the unregistered text, and the
                // list scroll shows only the empty-data text.
                rowLayout.setOnClickListener(null);
                
                // ON/OFFスイッチを非表示
                powerSwitch.setVisibility(View.GONE);
                
                // 未登録の表示
                modeText.setText(activity.getString(R.string.unregistered));
                
                // 編集ボタンのテキストを設定する
                this.actionText.setText(getString(R.string.edit));
                
                // 項目を編集する必要があることを伝えるアイコンを非表示
                warningIcon.setVisibility(View.GONE);
                
                // スクロールの項目をクリア
                listScroll.removeAllViews();
                
                // 空データテキストを表示する
                listScroll.addView(emptyText);
            }
            
            // 項目数が1の場合
            else if (items.size() == 1)
            {
                // 配置されていた項目数が1の場合
                
                // ON/OFFスイッチを表示
                powerSwitch.setVisibility(View.VISIBLE);
                
                // アイテム エントリーを作成
                ArrayList<UnitItemView> entryList = new ArrayList<UnitItemView>(
                        items.values());
                
                // 先頭の項目を取得
                UnitItemView item = entryList.get(0);
                
                // デマンドが有効な場合
                if (item.enDemand.equals("1"))
                {
                    // デマンドON状態に設定
                    powerSwitch.setChecked(true);
                }
                else
                {
                    // デマンドOFF状態に設定
                    powerSwitch.setChecked(false);
                }
                
                // 状態
                String status = item.modeLabel;
                
                // 状態に応じてモードの表示と編集ボタンをセットする
                if (status.equals(getString(R.string.demand_settings)))
                {
                    // The mode text comes from the single item's modeLabel: the demand settings
                    // label and the maximum power label are shown as they are, and any other
                    // label, including one not recognised, is shown as the auto text. The action
                    // text is edit in every case.
                    modeText.setText(getString(R.string.demand_settings));
                    this.actionText.setText(getString(R.string.edit));
                }
                else if (!status.equals(getString(R.string.demand_auto)) && status.equals(getString(R.string.maxpower)))
                {
                    // 最大電力モードの表示
                    modeText.setText(getString(R.string.maxpower));
                    this.actionText.setText(getString(R.string.edit));
                }
                else
                {
                    // それ以外の場合
                    modeText.setText(getString(R.string.demand_auto));
                    this.actionText.setText(getString(R.string.edit));
                }
                
                // 項目を編集する必要があることを伝えるアイコンを非表示
                warningIcon.setVisibility(View.GONE);
                
                // With one device, tapping the row opens that device's DemandFragment.
                bindEditClick();
                
                // 各テキストの色を通常にする
                nameText.setTextColor(activity.getResources().getColor(R.color.text_default));
                statusText.setTextColor(activity.getResources().getColor(R.color.text_default));
                // The mode text uses a lower-contrast gray than the name and status so that it
                // reads as secondary information.
                modeText.setTextColor(activity.getResources().getColor(R.color.text_gray_low));
                // 表示切替スイッチをタップ可能
                powerSwitch.setEnabled(true);
                
                // 行をタップ可能にする
                rowLayout.setOnTouchListener(this);
            }
            else
            {
                // 項目数が1より大きい場合
                
                // デマンドの設定状態
                refreshSwitch();
                
                // 設定内容に違いがある場合はtrue、同じ場合はfalse
                if (hasDifferentSettings())
                {
                    // フラグメントがアクティビティに追加されている場合
                    if (isAdded())
                    {
                        // 項目を編集する必要があることを伝えるアイコンを表示
                        modeText.setText(getString(R.string.several));
                        // getString needs an attached fragment, so the several-settings text and
                        // the warning icon are set only when the fragment is added; the detail
                        // click is bound either way.
                        this.actionText.setText(getString(R.string.edit));
                        warningIcon.setVisibility(View.VISIBLE);
                    }
                    
                    // When settings differ, tapping the row opens the list of all devices instead
                    // of one device's editor.
                    bindDetailClick();
                }
                else
                {
                    // アイテム エントリーを作成
                    ArrayList<UnitItemView> entryList = new ArrayList<UnitItemView>(
                            items.values());
                    
                    // 先頭の項目を取得
                    UnitItemView item = entryList.get(0);
                    
                    // 状態
                    String status = item.modeLabel;
                    
                    // 状態に応じてモードの表示と編集ボタンをセットする
                    if (status.equals(getString(R.string.demand_settings)))
                    {
                        // All devices agree here, so whichever item the HashMap yields first
                        // stands for all of them.
                        modeText.setText(getString(R.string.demand_settings));
                        this.actionText.setText(getString(R.string.edit));
                    }
                    else if (!status.equals(getString(R.string.demand_auto)) && status.equals(getString(R.string.maxpower)))
                    {
                        // 最大電力モードの表示
                        modeText.setText(getString(R.string.maxpower));
                        this.actionText.setText(getString(R.string.edit));
                    }
                    else
                    {
                        // それ以外の場合
                        modeText.setText(getString(R.string.demand_auto));
                        this.actionText.setText(getString(R.string.edit));
                    }
                    
                    // 項目を編集する必要があることを伝えるアイコンを非表示
                    warningIcon.setVisibility(View.GONE);
                    
                    // The edit target is again the HashMap's first value, which here has the same
                    // settings as every other device.
                    bindEditClick();
                }
                
                // 各テキストの色を通常にする
                nameText.setTextColor(activity.getResources().getColor(R.color.text_default));
                statusText.setTextColor(activity.getResources().getColor(R.color.text_default));
                // The switch is re-enabled and the listener restored below for every case,
                // including zero devices, where the switch is hidden.
                modeText.setTextColor(activity.getResources().getColor(R.color.text_gray_low));
                
                // 行をタップ可能にする
                rowLayout.setOnTouchListener(this);
            }
            
            // 表示切替スイッチをタップ可能
            powerSwitch.setEnabled(true);
            
            // リスナーを再登録する
            powerSwitch.setOnCheckedChangeListener(this);
            
            // プログレスを非表示にする
            activity.setProgressVisible(false);
            
            // 定期更新が必要でアクティビティが前面にある場合
            if (scheduler.inactive && MainActivity.isInForeground())
            {
                // 機器情報の更新を行うタイマーを開始する
                scheduler.start();
            }
        }
        catch (IllegalStateException e)
        {
            String cls = getClass().getSimpleName();
        }
    }
    
    /**
     * 一覧の表示スイッチの変更検出時に呼び出されるメソッドです。<br>
     * 操作を無効化した後、変更内容を処理するタイマタスクを1秒後に実行します。
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // 送信ヘルパーをリセット
        retryHelper.reset();
        
        // デマンド状態を設定したので、changedをtrueにする
        changed = true;
        
        // 一覧項目を取得
        Collection<UnitItemView> collection = items.values();
        
        // エントリーリストを生成
        List<UnitItemView> entryList = new ArrayList<UnitItemView>(collection);
        
        // targetを作成
        final String target;
        
        // スイッチの状態
        boolean OnKey = isChecked;
        
        // スイッチのON/OFFで設定値を変える
        if (OnKey)
        {
            // 1の場合
            target = "1";
        }
        else
        {
            // 0の場合
            target = "0";
        }
        
        // スイッチと行をタップ不可にし、状態テキストをグレーアウトする
        powerSwitch.setEnabled(false);
        // Row taps are blocked and the status is grayed until the next refreshContent restores
        // them, so no second change can start while one is pending.
        rowLayout.setOnTouchListener(null);
        rowLayout.setOnClickListener(null);
        statusText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
        
        // Periodic refreshing stops before scheduler.timer is replaced below, and a
        // RefreshRunnable is then queued on the UI thread.
        scheduler.stopRefreshing();

        // UIスレッドのキューに投入
        MainActivity.uiHandler.post(new RefreshRunnable(scheduler));
        
        // 新しいタイマを作成
        scheduler.timer = new Timer();
        
        // タイマータスクを生成
        TimerTask timerTask = new cntThread(scheduler, entryList, target);
        
        // The cntThread task runs one second (1000 ms) later on the timer's thread, with a
        // snapshot of the items taken when the switch changed and target "1" for on or "0" for
        // off.
        scheduler.timer.schedule(timerTask, 1000);
    }
    
    /**
     * 先頭の機器の設定画面に遷移するリスナを設定するメソッドです
     */
    private void bindEditClick()
    {
        // 一覧項目のリストを作成
        ArrayList<UnitItemView> entryList = new ArrayList<UnitItemView>(
                items.values());
        
        // リストの要素を取得
        final UnitItemView first = entryList.get(0);
        
        // OnClickListenerを設定
        rowLayout.setOnClickListener(new OnClickListener()
        {
            // The target item is captured when the listener is bound, not when the row is clicked,
            // so it reflects items as of the last refreshContent.
            @Override
            public void onClick(View arg0)
            {
                // Each click creates a new DemandFragment and shows it on the back stack with this
                // fragment set as its origin.
                final DemandFragment fragment = new DemandFragment();
                
                // 遷移元と対象の項目を設定
                fragment.setup(UnitListFragment.this, first);
                
                // フラグメントを表示する
                activity.showFragmentWithBack(fragment, true);
            }
        });
    }
    
    /**
     * 複数の機器の一覧画面に遷移するリスナを設定するメソッドです<br>
     */
    private void bindDetailClick()
    {
        // OnClickListenerを設定
        rowLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // This fragment is passed as the session so the detail list can refer back to it.
                final DemandListFragment fragment = new DemandListFragment();
                
                // 遷移元を設定
                fragment.session = UnitListFragment.this;
                
                // A copy of items is handed over, so later clearItems or map changes here do not
                // alter the list already shown.
                fragment.unitEntries = new HashMap<String, UnitItemView>(items);
                
                // フラグメントを表示する
                activity.showFragmentWithBack(fragment, true);
            }
        });
    }
    
    /**
     * 配置されている機器の設定状態に違いがあるかを取得します。
     * 
     * @return 設定状態に違いがある場合はtrue
     */
    private boolean hasDifferentSettings()
    {
        // エントリーリストを作成
        ArrayList<UnitItemView> entryList = new ArrayList<UnitItemView>(items.values());
        
        // 1つ目のアイテムを取得
        UnitItemView first = entryList.get(0);
        
        // 状態
        String mode = first.modeLabel;
        
        // 現状の設定の最大電力
        String maxpow = first.maxPowLabel;
        
        // 設定ファイル
        HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> schedule = first.detail.schedules;
        
        // 自動・手動の場合
        if (mode.equals(ScheduleLabels.modeLabel(ControlMode.Auto)) || mode.equals(ScheduleLabels.modeLabel(ControlMode.Manual)))
        {
            // Used for auto and manual modes: each other device is compared with the first on mode
            // label and maximum power label, and the first mismatch returns true; for example Auto
            // at one maximum power against Auto at another is a difference. Callers reach this
            // only with at least two items, because get(0) would throw on an empty list.
            for (int i = 1; i < items.size(); i++)
            {
                // 配置されているアイテムを取得
                UnitItemView view = entryList.get(i);
                
                // 状態
                String cmpMode = view.modeLabel;
                
                // 現状の設定の最大電力
                String cmpmaxpow = view.maxPowLabel;
                
                // 状態や最大電力が異なる場合
                if (!cmpMode.equals(mode) || !cmpmaxpow.equals(maxpow))
                {
                    return true;
                }
            }
        }
        
        // スケジュールの場合
        if (mode.equals(ScheduleLabels.modeLabel(ControlMode.Schedule)))
        {
            // Used for schedule mode: each other device must have the same mode label and a
            // schedule map that isSameDeviceMap accepts.
            for (int i = 1; i < items.size(); i++)
            {
                UnitItemView view = entryList.get(i);
                
                // 状態
                String cmpMode = view.modeLabel;
                
                // 設定ファイル
                HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> cmpSchedule = view.detail.schedules;
                
                // 状態や設定ファイルが異なる場合
                if (!cmpMode.equals(mode) || !isSameDeviceMap(schedule, cmpSchedule))
                {
                    return true;
                }
            }
        }
        
        // Reached when no mismatch was found, or when the first device's mode is none of auto,
        // manual or schedule, in which case the other devices are not compared at all.
        return false;
    }
    
    /**
     * 機器の設定ファイルの中身を比較します。<br>
     * 同じ場合はtrue、異なる場合はfalseを返します。
     * 
     * @param baseMap 比較に用いるHashMap
     * @param schedule 比較するHashMap
     * @return 共通か
     */
    private static boolean isSameDeviceMap(HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> baseMap, HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> schedule)
    {
        // nullポインタの可能性がある場合はcatchする
        try
        {
            // エントリセットを取得
            Set<Map.Entry<DayOfWeek, TreeMap<Integer, DemandEntry>>> entrySet = schedule.entrySet();
            
            // Walks the compared map's days. A day absent from baseMap gives a null base schedule,
            // and isSameScheduleMap then returns false through its own NullPointerException
            // handling.
            for (Map.Entry<DayOfWeek, TreeMap<Integer, DemandEntry>> entry : entrySet)
            {
                // DayOfWeeks
                DayOfWeek days = entry.getKey();
                
                // スケジュールを評価
                TreeMap<Integer, DemandEntry> baseSchedile = baseMap.get(days);
                // This is the same value as entry.getValue(), looked up again by key.
                TreeMap<Integer, DemandEntry> cmpSchedile = schedule.get(days);

                // One differing day is enough to report the maps as different.
                if (!isSameScheduleMap(baseSchedile, cmpSchedile))
                {
                    return false;
                }
            }
            
            // 比較元の曜日がすべて比較先にあるかのチェック
            Set<DayOfWeek> mapKeySet = baseMap.keySet();
            // The reverse check catches days that exist only in baseMap, so together the two loops
            // require equal key sets; a null map on either side ends in the NullPointerException
            // branch and returns false.
            for (DayOfWeek days : mapKeySet)
            {
                if (!schedule.containsKey(days))
                    return false;
            }
            
            // Reached only when both maps have the same days and every day's schedule matched.
            return true;
        }
        catch (NullPointerException e)
        {
            // 例外が発生した場合はfalseを返す
            return false;
        }
    }

    /**
     * スケジュール(TreeMap)の中身を比較します。<br>
     * @param baseSchedile 比較に用いるスケジュール
     * @param cmpSchedile 比較するスケジュール
     * @return 項目が共通か
     */
    private static boolean isSameScheduleMap(TreeMap<Integer, DemandEntry> baseSchedile, TreeMap<Integer, DemandEntry> cmpSchedile)
    {
        // nullポインタの可能性がある場合はcatchする
        try
        {
            // エントリセットを取得
            Set<Map.Entry<Integer, DemandEntry>> entrySet = cmpSchedile.entrySet();
            
            // 時間帯ごとの内容の評価をループ
            for (Map.Entry<Integer, DemandEntry> entry : entrySet)
            {
                // For each key in the compared schedule, both entries are compared on the level
                // label derived from duration and on the enabled flag.
                Integer key = entry.getKey();
                
                // A key missing from the base schedule yields null here, and reading its duration
                // throws NullPointerException, which is caught and returns false.
                DemandEntry baseDemandEntry = baseSchedile.get(key);
                DemandEntry cmpDemandEntry = cmpSchedile.get(key);

                // リストアイテムのラベル
                String baseLabel = ScheduleLabels.levelLabel(baseDemandEntry.duration);
                // Durations are compared through their labels, so two durations that map to the
                // same label count as equal.
                String cmpLabel = ScheduleLabels.levelLabel(cmpDemandEntry.duration);
                
                // 動作状態
                boolean baseState = baseDemandEntry.enabled;
                boolean cmpState = cmpDemandEntry.enabled;
                
                // 問題がある場合はfalseを返す
                if (!baseLabel.equals(cmpLabel) || baseState != cmpState)
                {
                    // Returns at the first entry whose label or enabled state differs.
                    return false;
                }
                
            }

            // 比較元の時間帯がすべて比較先にあるかのチェック
            Set<Integer> mapKeySet = baseSchedile.keySet();
            // Ensures that every base key also exists in the compared schedule; with the loop
            // above this gives equal key sets as well as equal entries.
            for (Integer key : mapKeySet)
            {
                if (!cmpSchedile.containsKey(key))
                    return false;
            }
            
            // Both schedules hold the same keys with matching labels and enabled states.
            return true;
        }
        catch (NullPointerException e)
        {
            // 例外が発生した場合はfalseを返す
            return false;
        }
    }
    
    /**
     * 配置されている一覧の表示スイッチを状態に応じて変更します
     */
    private void refreshSwitch()
    {
        // スイッチを表示に設定
        powerSwitch.setVisibility(View.VISIBLE);
        
        // 一覧項目を取得
        Collection<UnitItemView> collection = items.values();
        
        // 配置されている項目の一覧を生成
        List<UnitItemView> itemArray = new ArrayList<UnitItemView>(collection);
        
        // いずれかの機器のデマンドが有効かを確認
        for (int i = 0; i < items.size(); i++)
        {
            // 配置されているアイテムを取得
            UnitItemView itemview = itemArray.get(i);
            
            // デマンドが有効な場合
            if (itemview.enDemand.equals("1"))
            {
                // デマンドON状態に設定
                powerSwitch.setChecked(true);
                // The switch ends on if any device has demand enabled and off only if none does;
                // for example "0","1","0" sets it on at the second item and stops there. An empty
                // map leaves the checked state untouched.
                return;
                
            }
            else
            {
                // デマンドOFF状態に設定
                powerSwitch.setChecked(false);
            }
        }
    }
    
    /**
     * メニューツリーを生成するメソッドです。<br>
     * リロードボタンのリスナー登録も行います。
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // 親クラスを呼び出す
        super.onCreateOptionsMenu(menu, inflater);
        
        // メニュー項目を読み込み
        inflater.inflate(R.menu.menu_refreshbutton, menu);
        
        // メニュー項目を取得
        MenuItem reloadButtonItem = menu.findItem(R.id.reloadButton);
        
        // ビューを取得
        final ImageButton menuButton = (ImageButton) reloadButtonItem.getActionView();
        
        // リロードボタンを表示
        menuButton.setImageResource(R.drawable.ic_action_reload);
        
        // 背景を透明
        menuButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        
        // OnTouchListenerを設定
        menuButton.setOnTouchListener(new OnTouchListener()
        {
            // Swaps the reload icon while the button is pressed and restores it on release; it
            // always returns false, so the click listener below still receives the tap.
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    menuButton.setImageResource(R.drawable.ic_action_reload_tap);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    menuButton.setImageResource(R.drawable.ic_action_reload);
                }
                else
                {
                    return false;
                }
                return false;
            }
        });
        
        // OnClickListenerを設定
        menuButton.setOnClickListener(new OnClickListener()
        {
            // Ignores reload taps while the dispatcher is busy; otherwise it blocks the switch and
            // row taps as onCheckedChanged does and restarts the scheduler.
            @Override
            public void onClick(View view)
            {
                // 現在の通信状態を取得
                // 通信中の場合
                if (DeviceSession.getDispatcher().isBusy())
                {
                    // 処理を終える
                    return;
                }
                
                // ON/OFFスイッチ更新中にする
                powerSwitch.setEnabled(false);
                rowLayout.setOnTouchListener(null);
                rowLayout.setOnClickListener(null);
                statusText.setTextColor(activity.getResources().getColor(R.color.text_grayout));
                
                scheduler.restart();
            }
        });
        
    }
    
    /**
     * フラグメント描画時に呼ばれるメソッドです。<br>
     * ActivityやResources系を取得します。<br>
     * TextViewなどのtextをセットします。<br>
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // 取得するリクエストの種類を設定
        pendingRequest = null;
        
        // フラグメントのレイアウトを生成
        this.inflater = inflater;
        
        // アクティビティを設定
        activity = (MainActivity) getActivity();
        
        // ラベル取得用のコンテキストを設定
        ScheduleLabels.activity = activity;
        
        // 機器が0件のときのビューの生成
        loadingView = new ButtonPanel(activity, inflater, container);
        
        // フラグメントのルートビュー生成
        rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_unitlist, container, false);
        
        // 一覧表示時に表示されるビューを取得
        placeholderLayout = (LinearLayout) rootLayout.findViewById(R.id.inner_content);
        
        // 名称のテキストを取得
        nameText = (TextView) rootLayout.findViewById(R.id.nameText);
        
        // デマンド有効/無効スイッチを生成
        powerSwitch = (SwitchCompat) rootLayout.findViewById(R.id.powerSwitch);
        
        // デマンドの設定状態
        rowLayout = (RelativeLayout) rootLayout.findViewById(R.id.rowLayout);
        
        // 機器のステータスを表示するテキストです。
        statusText = (TextView) rootLayout.findViewById(R.id.statusText);
        
        // 機器のステータスを表示するテキストを灰色にします。
        statusText.setTextColor(getResources().getColor(R.color.text_grayout));
        
        // 機器のデマンド状態を表示するテキストです。
        modeText = (TextView) rootLayout.findViewById(R.id.modeText);
        
        // 機器の編集ボタンです。
        actionText = (TextView) rootLayout.findViewById(R.id.editText);
        // The action text starts as edit; refreshContent sets it again each time it runs.
        actionText.setText(getString(R.string.edit));
        
        // 項目を編集する必要があることを伝えるアイコンです。
        warningIcon = (ImageView) rootLayout.findViewById(R.id.appearImageView);
        
        // Holds either itemsLayout with the device rows or the empty-data text, swapped by
        // showItems and refreshContent.
        listScroll = (ScrollView) rootLayout.findViewById(R.id.sub_container);
        
        // Holds the zero-device panel that onComplete adds when no devices are returned.
        emptyScroll = (ScrollView) rootLayout.findViewById(R.id.no_demand);
        
        // レコードが1件もないときに表示するテキストです。
        emptyText = (TextView) inflater.inflate(R.layout.subfrag_unitlist_empty, container, false);
        
        // 子ビューを含むレイアウト
        itemsLayout = new LinearLayout(activity);
        
        // 機器一覧を表示するレイアウトのリニアレイアウトの向きを垂直に設定します。
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        
        // ビュー生成済みに設定
        viewActive = true;
        
        // レコード部分のテキストです。
        headerText = (TextView) rootLayout.findViewById(R.id.maxpowerText);
        
        // ネットワークコントローラがアクティブな場合
        if (MainActivity.getNetController().isSessionActive())
        {
            // ログイン情報を取得する
            pendingRequest = MainActivity.getNetController().getLoginInfo();
        }
        
        // 既に項目がある場合
        if (items.size() != 0)
        {
            // アイテムを再配置する
            this.showItems();
        }
        
        // ヘルパーを初期化
        retryHelper = new DemandSender(this);
        
        // プログレスを表示
        activity.setProgressVisible(true);
        
        // 部品をすべてクリア
        this.clearItems();
        
        // 機器一覧を取得する
        DeviceSession.getDispatcher().restart(this, pendingRequest);
        
        // タイトルとモードを設定
        activity.setTitleAndNavMode(getString(R.string.unitlist_title), 1);
        
        // メニュー項目をセットする
        this.setHasOptionsMenu(true);
        
        // retryHelper is assigned above before the dispatcher restart because onComplete reads it;
        // the device list arrives later through onComplete, so the returned layout starts with the
        // progress indicator shown and items empty.
        return rootLayout;
    }
    
    /**
     * フラグメントの破棄時に呼ばれるメソッドです。<br>
     * 各種リソースを解放します。<br>
     */
    @Override
    public void onDestroyView()
    {
        // 画面の状態を受信するブロードキャストレシーバーを解除する
        if (screenReceiver != null)
        {
            // The receiver is unregistered here as well as in onPause, and the field is cleared so
            // a second unregister does not happen.
            activity.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        
        // 親クラスを呼び出す
        super.onDestroyView();
        
        // ログイン情報を削除する
        pendingRequest = null;
        
        // ビュー破棄済みに設定
        viewActive = false;
        
        // プログレスを削除
        activity.setProgressVisible(false);
        
        // scheduler may still be null here, so it is checked before stopping; inactive is cleared
        // so that a later refreshContent does not restart it.
        if (scheduler != null)
        {
            // タイマーを止める
            scheduler.stop();
            
            // タイマーの点灯状態を解除
            scheduler.inactive = false;
        }
    }
    
    /**
     * フラグメントが停止する場合
     */
    @Override
    public void onPause()
    {
        // 親クラスを呼び出す
        super.onPause();
        
        // 画面の状態を受信するブロードキャストレシーバーを解除する
        if (screenReceiver != null)
        {
            // Registration in onResume and unregistration here are paired, so each resume creates
            // a new receiver and each pause releases it.
            activity.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        
        // Periodic refreshing stops while the fragment is paused; clearing inactive stops
        // refreshContent from starting the scheduler again until a reload or a switch change.
        if (scheduler != null)
        {
            // 画面の更新をやめる
            scheduler.stop();
            
            // タイマーの点灯状態を解除
            scheduler.inactive = false;
        }
        
    }
    
    /**
     * フラグメントが開始する場合
     */
    @Override
    public void onResume()
    {
        // 親クラスを呼び出す
        super.onResume();
        
        // 画面状態を監視するレシーバーを登録
        screenReceiver = ScreenStateReceiver.forMode(4);
        // The receiver listens for system dialogs closing and the screen turning off.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the activity, so it must be unregistered through the same activity in
        // onPause or onDestroyView.
        activity.registerReceiver(screenReceiver, intentFilter);
        
        // 更新待ちの場合
        if (refreshOnResume)
        {
            // 一覧を再読み込み
            scheduler.restart();
            // The flag is used once: the reload runs on this resume only.
            refreshOnResume = false;
        }
    }
    
    /**
     * タッチ中の背景色を変更するメソッドです。
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        
        // Shows the pressed color on touch down.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            view.setBackgroundColor(activity.getResources().getColor(R.color.sub_background_tap));
        }
        
        // When a drag leaves the row's bounds the normal color returns, so a row that will not be
        // clicked does not stay highlighted.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !ControlUtils.isTouchInside(event, view))
        {
            // 範囲外へのタッチの場合
            view.setBackgroundColor(activity.getResources().getColor(R.color.background_item));
        }
        
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Release and cancel both restore the normal background color.
            view.setBackgroundColor(activity.getResources().getColor(R.color.background_item));
        }
        // Returns false so the row's click listener still handles the tap.
        return false;
    }
}
