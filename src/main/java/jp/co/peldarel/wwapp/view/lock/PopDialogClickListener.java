/*
 * OK handler shared by the error and retry dialogs of both callbacks. It leaves the lock screen by
 * popping the back stack once, or, when popExtra is set, popping twice and removing the fragment
 * found in the latest_unit_list container.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.FragmentTransaction;
import android.content.DialogInterface;

import ao.peldarel.remoapp.R;

final class PopDialogClickListener implements DialogInterface.OnClickListener {

    final LockCodeFragment2 fragment;

    PopDialogClickListener(final LockCodeFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if(fragment.popExtra){
            fragment.fragmentManager.popBackStack();
            // 画面遷移開始
            FragmentTransaction ft = fragment.fragmentManager.beginTransaction();
            ft.remove(fragment.fragmentManager.findFragmentById(R.id.latest_unit_list));
            ft.commit();
        }
        fragment.fragmentManager.popBackStack();
    }
}
