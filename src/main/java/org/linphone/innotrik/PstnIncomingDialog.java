/*
 * Prompt for an incoming PSTN call with accept and reject buttons. Accepting takes a call intent
 * from PstnService.accept(), closes the prompt and passes the intent to CallActivity.pstnCall.
 * Rejecting tells PstnService, then closes the prompt. While the view exists, a receiver on the
 * PSTNCallHangUp action is registered with the activity. It is registered when the view is built
 * and unregistered in onDestroyView, so each register is paired with one unregister.
 */
package org.linphone.innotrik;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.CallActivity;
import org.linphone.R;

public class PstnIncomingDialog extends DialogFragment implements View.OnClickListener,
        View.OnLongClickListener{

  /**
   * A remote hang-up closes the prompt, also while the activity is stopped with its state saved.
   */
  private BroadcastReceiver mPstnHangUpReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      dismissAllowingStateLoss();
    }
  };

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           Bundle savedInstanceState) {
    // Because it cannot be cancelled, only the two buttons or the hang-up broadcast can close the
    // prompt.
    if (getDialog() != null){
      getDialog().requestWindowFeature(STYLE_NO_TITLE);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);
    }
    View root = inflater.inflate(R.layout.pstn_incoming_dialog,null);
    initView(root);
    return root;
  }

  private void initView(View root) {
    root.findViewById(R.id.accept_pstn).setOnClickListener(this);
    root.findViewById(R.id.reject_pstn).setOnClickListener(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.PSTNCallHangUp");
    // This registration happens each time the view is inflated and must stay matched by the
    // unregister in onDestroyView.
    getActivity().registerReceiver(mPstnHangUpReceiver, filter);
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.accept_pstn){
      Intent callIntent = PstnService.Companion.getInstance().accept();
      dismiss();
      CallActivity.instance().pstnCall(callIntent);
    } else if (v.getId() == R.id.reject_pstn){
      PstnService.Companion.getInstance().reject(getActivity());
      dismiss();
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Unregistering after the view is gone stops hang-up broadcasts from reaching a detached
    // dialog.
    getActivity().unregisterReceiver(mPstnHangUpReceiver);
  }

  @Override public boolean onLongClick(View v) {
    return false;
  }
}
