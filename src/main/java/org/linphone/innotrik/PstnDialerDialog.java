/*
 * A keypad dialog for PSTN calls that switches between two layouts. In the idle layout, digits go
 * into an edit field with a dial button. In the in-call layout, the dialed number, the end, flash
 * and hold keys, and a line of digits typed during the call are shown. Dialing hands the number to
 * the PstnService singleton, starts CallActivity's chronometer and broadcasts the number on the
 * PSTNPhoneKeys action. Flash, hold and hang-up send single-letter keys on that same action. The
 * code relies on PstnService.Companion.getInstance() and CallActivity.instance() both being
 * available while the dialog is used.
 */
package org.linphone.innotrik;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.CallActivity;
import org.linphone.R;

public class PstnDialerDialog extends DialogFragment implements View.OnClickListener,
        View.OnLongClickListener{

  /**
   * Each key is routed through onClick to addNumber with its own symbol.
   */
  private TextView numberOne, numberTwo, numberThree, numberFour, numberFive, numberSix,
          numberSeven, numberEight, numberNine, numberStar, numberZone, numberJing;
  private ImageView mDialer, mEnd, mChangeSmall;
  private EditText mEtNumber;
  private ImageButton mDelete;
  private LinearLayout mNumberContainer;
  private TextView mDialerNumber, mHoldNumber;
  /**
   * mCallTimer's text is handed to PstnService.callEnd when the call is ended.
   */
  public TextView mCallTimer, mNumberFlash, mNumberHold;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      Bundle savedInstanceState) {
    // getDialog() is null when the fragment is not shown as a dialog. Turning off cancel means
    // back presses and outside touches do nothing, so only the code paths that call dismiss()
    // close it.
    if (getDialog() != null){
      getDialog().requestWindowFeature(STYLE_NO_TITLE);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().setCancelable(false);
      getDialog().setCanceledOnTouchOutside(false);
    }
    View root = inflater.inflate(R.layout.pstn_dialer_dialog,null);
    initView(root);
    return root;
  }

  private void initView(View root) {
    mEtNumber = root.findViewById(R.id.et_number);
    // The system keyboard stays hidden, so digits come only from the on-screen keypad, while the
    // cursor still sets where addNumber inserts.
    mEtNumber.setShowSoftInputOnFocus(false);
    numberOne = root.findViewById(com.alronor.enginth.R.id.number_one);
    numberTwo = root.findViewById(com.alronor.enginth.R.id.number_two);
    numberThree = root.findViewById(com.alronor.enginth.R.id.number_three);
    numberFour = root.findViewById(com.alronor.enginth.R.id.number_four);
    numberFive = root.findViewById(com.alronor.enginth.R.id.number_five);
    numberSix = root.findViewById(com.alronor.enginth.R.id.number_six);
    numberSeven = root.findViewById(com.alronor.enginth.R.id.number_seven);
    numberEight = root.findViewById(com.alronor.enginth.R.id.number_eight);
    numberNine = root.findViewById(com.alronor.enginth.R.id.number_nine);
    numberStar = root.findViewById(com.alronor.enginth.R.id.number_star);
    numberZone = root.findViewById(com.alronor.enginth.R.id.number_zero);
    numberJing = root.findViewById(com.alronor.enginth.R.id.number_jing);
    mDialer = root.findViewById(R.id.call_icon);
    mEnd = root.findViewById(R.id.call_end);
    mDelete = root.findViewById(com.alronor.enginth.R.id.delete);
    mNumberContainer = root.findViewById(R.id.number_container);
    mDialerNumber = root.findViewById(R.id.dialer_number);
    mHoldNumber = root.findViewById(R.id.hold_number);
    mChangeSmall = root.findViewById(R.id.change_small);
    mCallTimer = root.findViewById(R.id.callTimer);
    mNumberFlash = root.findViewById(com.alronor.enginth.R.id.number_flash);
    mNumberHold = root.findViewById(com.alronor.enginth.R.id.number_hold);
    numberOne.setOnClickListener(this);
    numberTwo.setOnClickListener(this);
    numberThree.setOnClickListener(this);
    numberFour.setOnClickListener(this);
    numberFive.setOnClickListener(this);
    numberSix.setOnClickListener(this);
    numberSeven.setOnClickListener(this);
    numberEight.setOnClickListener(this);
    numberNine.setOnClickListener(this);
    numberStar.setOnClickListener(this);
    numberZone.setOnClickListener(this);
    numberJing.setOnClickListener(this);
    mDialer.setOnClickListener(this);
    mEnd.setOnClickListener(this);
    mDelete.setOnClickListener(this);
    // A long press on delete goes to onLongClick and clears the whole field.
    mDelete.setOnLongClickListener(this);
    mChangeSmall.setOnClickListener(this);
    mNumberFlash.setOnClickListener(this);
    mNumberHold.setOnClickListener(this);
  }

  /**
   * If a call is already running when the dialog opens, the in-call layout is restored, with the
   * numbers taken from CallActivity.
   */
  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (PstnService.Companion.getInstance().isCall()){
      mNumberContainer.setVisibility(View.VISIBLE);
      mEtNumber.setVisibility(View.INVISIBLE);
      mDelete.setVisibility(View.INVISIBLE);
      mDialer.setVisibility(View.INVISIBLE);
      mEnd.setVisibility(View.VISIBLE);
      mNumberFlash.setVisibility(View.VISIBLE);
      mNumberHold.setVisibility(View.VISIBLE);
      mDialerNumber.setText(CallActivity.instance().number);
      mHoldNumber.setText(CallActivity.instance().holdNumber);
    }
  }


  @Override public void onClick(View v) {
    switch (v.getId()){
      case com.alronor.enginth.R.id.number_one:
        addNumber("1");
        break;
      case com.alronor.enginth.R.id.number_two:
        addNumber("2");
        break;
      case com.alronor.enginth.R.id.number_three:
        addNumber("3");
        break;
      case com.alronor.enginth.R.id.number_four:
        addNumber("4");
        break;
      case com.alronor.enginth.R.id.number_five:
        addNumber("5");
        break;
      case com.alronor.enginth.R.id.number_six:
        addNumber("6");
        break;
      case com.alronor.enginth.R.id.number_seven:
        addNumber("7");
        break;
      case com.alronor.enginth.R.id.number_eight:
        addNumber("8");
        break;
      case com.alronor.enginth.R.id.number_nine:
        addNumber("9");
        break;
      case com.alronor.enginth.R.id.number_star:
        addNumber("*");
        break;
      case com.alronor.enginth.R.id.number_zero:
        addNumber("0");
        break;
      case com.alronor.enginth.R.id.number_jing:
        addNumber("#");
        break;
      case R.id.call_icon:
        call();
        break;
      case R.id.call_end:
        //拨号挂断
        callEnd();
        break;
      case com.alronor.enginth.R.id.delete:
        deleteNumber();
        break;
      case R.id.change_small:
        // During a call, the current dialed and typed-digit lines move into a floating window
        // before closing; when idle, the dialog just closes.
        if (PstnService.Companion.getInstance().isCall()){
          CallActivity.instance().createFloatWindow(mDialerNumber.getText().toString(), mHoldNumber.getText().toString());
        }
        dismiss();
        break;
      case com.alronor.enginth.R.id.number_flash:
        // Flash and hold each broadcast one letter as "keys", the same channel used for "N" on
        // hang-up and for the full number on dial.
        Intent intent = new Intent("android.intent.action.PSTNPhoneKeys");
        intent.putExtra("keys", "F");
        getActivity().sendBroadcast(intent);
        break;
      case com.alronor.enginth.R.id.number_hold:
        Intent intent1 = new Intent("android.intent.action.PSTNPhoneKeys");
        intent1.putExtra("keys", "H");
        getActivity().sendBroadcast(intent1);
        break;
      default:
        break;
    }
  }

  /**
   * Resets the views to the idle layout and broadcasts "N". It then has PstnService end the call
   * with the timer text, hangs up in CallActivity, clears the in-call digits and closes the
   * dialog.
   */
  private void callEnd() {
    mNumberContainer.setVisibility(View.INVISIBLE);
    mEtNumber.setVisibility(View.VISIBLE);
    mDelete.setVisibility(View.VISIBLE);
    mDialer.setVisibility(View.VISIBLE);
    mEnd.setVisibility(View.INVISIBLE);
    mNumberFlash.setVisibility(View.INVISIBLE);
    mNumberHold.setVisibility(View.INVISIBLE);
    Intent intent = new Intent("android.intent.action.PSTNPhoneKeys");
    intent.putExtra("keys", "N");
    getActivity().sendBroadcast(intent);
    PstnService.Companion.getInstance().callEnd(getActivity(),mCallTimer.getText().toString());
    CallActivity.instance().handupPstn();
    // Clearing sb means the next call starts with an empty typed-digit line.
    if(sb.length()>0){
      sb.delete(0,sb.length());
    }
    dismiss();
  }

  private void call() {
    String number = mEtNumber.getText().toString().trim();
    // A blank entry, after trimming, shows a toast and does not dial. The code "*#00#*" just
    // closes the dialog.
    if (TextUtils.isEmpty(number)){
      ToastUtils.INSTANCE.showToast(getActivity(),"号码不能为空");
      return;
    } else if (number.equals("*#00#*")){
      dismiss();
      return;
    }
    mNumberContainer.setVisibility(View.VISIBLE);
    mDialerNumber.setText(number);
    mEtNumber.setVisibility(View.INVISIBLE);
    mDelete.setVisibility(View.INVISIBLE);
    mDialer.setVisibility(View.GONE);
    mEnd.setVisibility(View.VISIBLE);
    mNumberFlash.setVisibility(View.VISIBLE);
    mNumberHold.setVisibility(View.VISIBLE);
    // The field is cleared after dialing, so the number remains only in mDialerNumber for the rest
    // of the call.
    PstnService.Companion.getInstance().dial(getActivity(), number,number,"3","0");
    mEtNumber.setText("");
    CallActivity.instance().startChronometer();
    // The key broadcast is sent from a new thread, and the lambda captures the trimmed number.
    new Thread(() -> sendBroadCastReceivers(number)).start();
  }

  private void sendBroadCastReceivers(String number) {
    Intent intent = new Intent("android.intent.action.PSTNPhoneKeys");
    intent.putExtra("keys", number);
    getActivity().sendBroadcast(intent);
  }

  /**
   * Returning true consumes the long press, so delete's normal click does not also fire.
   */
  @Override public boolean onLongClick(View v) {
    mEtNumber.setText("");
    return true;
  }

  /**
   * During a call, digits collect in sb and show on the typed-digit line. When idle, they are
   * inserted at the cursor, so "1234" with the cursor after "12" becomes "12534" when 5 is
   * pressed.
   */
  private void addNumber(String number) {
    if (PstnService.Companion.getInstance().isCall()){
      sb.append(number);
      mHoldNumber.setText(sb.toString());
    } else {
      int index = mEtNumber.getSelectionStart();
      Editable editable = mEtNumber.getText();
      editable.insert(index, number);
    }
  }

  /**
   * Holds the digits pressed during the current call; it is emptied only in callEnd.
   */
  private StringBuilder sb = new StringBuilder();

  private void deleteNumber() {
    int index = mEtNumber.getSelectionStart();
    // Pressing delete with the cursor at 0 on a blank field closes the dialog.
    if (index == 0 && TextUtils.isEmpty(mEtNumber.getText().toString().trim())){
      dismiss();
    }
    //无内容就退出
    if (index == 0){
      return;
    }
    // Removes the character before the cursor, so "123" with the cursor at 3 becomes "12". Only
    // the edit field is changed, never sb.
    mEtNumber.getText().delete(index-1, index);
  }

  /**
   * Gives outside callers the same full hang-up sequence as the end key, dismissal included.
   */
  public void distroy() {
    callEnd();
  }
}
