package com.mi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.mi.payment.HttpRequester;
import com.mi.payment.PayDataStore;
import com.mi.ui.view.PayViewHolder;
import com.mi.util.HandlerMessenger;

import java.util.Map;

public class ChannelActivity extends Activity implements View.OnFocusChangeListener {
    public static int channel = 0;
    public static boolean bControlCheckOrder = false;
    public static boolean bSuccess = false;
    public static boolean bControlCheckSequence = false;
    public static ProgressDialog pd;

    private PaymentFlowController controller;
    private int checkStep;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onPayMessage(msg.what, msg.arg1, (String) msg.obj);
        }
    };

    private final Runnable chargeCheck = new Runnable() {
        public void run() {
            checkCharge(checkStep);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = 0;
        bControlCheckOrder = false;
        bSuccess = false;
        bControlCheckSequence = false;
        pd = null;
        PaymentFlowController.resetState();
        PayDataStore.init(this, getIntent().getIntExtra("amount", 0), getIntent().getStringExtra("product"));
        controller = new PaymentFlowController(this, handler);
        if (PayDataStore.getAmount() > 3000) {
            PayViewHolder.showOtherWaysLayout(this);
        } else {
            PayViewHolder.showChoiceLayout(this);
        }
    }

    // the remote's keys go to the controller before a focused view can take them
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onRemoteKey(keyCode);
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void onRemoteKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PaymentFlowController.showAbandonPaymentDialog();
            return;
        }
        // while the keypad is up its keys hand their ids by setFocusId
        if (!PaymentFlowController.inputPending) {
            controller.saveFocus();
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                controller.moveUp();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                controller.moveDown();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                controller.moveLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                controller.moveRight();
                break;
            default:
                controller.activateFocused();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            controller.setFocusId(view.getId());
        }
    }

    private void checkCharge(int step) {
        checkStep = step;
        HttpRequester.checkCharge(this, PayDataStore.buildPayRequest(), step, handler);
    }

    private void toast(String text) {
        if (text != null && !text.equals("")) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPayMessage(int what, int arg1, String text) {
        switch (what) {
            case 0:
                toast(text);
                break;
            case 11:
                onPayStep(arg1, text);
                break;
            case 12:
                toast(text);
                PaymentFlowController.codeRequestReady = true;
                break;
            case 28:
                if (!bControlCheckOrder && !bControlCheckSequence && !isFinishing()) {
                    handler.postDelayed(chargeCheck, 3000);
                }
                break;
            case 29:
                bSuccess = true;
                PayViewHolder.showPaidLayout(this);
                break;
            case 41:
                Toast.makeText(this, (text == null ? "" : text) + "请选择其他支付方式", Toast.LENGTH_SHORT).show();
                PayViewHolder.showOtherWaysLayout(this);
                break;
            case 51:
                onOrder(arg1, text);
                break;
            case 61:
                onBinding(arg1, text);
                break;
            case 88:
            case 89:
                PaymentFlowController.inputPending = true;
                PayViewHolder.showKeyboard(this, what == 89);
                break;
            case 91:
                setResult(arg1);
                finish();
                break;
            case 92:
                PayViewHolder.showBindLayout(this);
                break;
            case 93:
                PayViewHolder.showUnboundLayout(this);
                break;
            case 95:
                PayViewHolder.showOtherWaysLayout(this);
                break;
            case 96:
                PayViewHolder.showChoiceLayout(this);
                break;
        }
    }

    private void onPayStep(int arg1, String text) {
        switch (arg1) {
            case 10:
                toast(text);
                PayViewHolder.codeInput.setText("");
                PaymentFlowController.codeRequestReady = true;
                PaymentFlowController.payConfirming = false;
                break;
            case 15:
                PayViewHolder.showPendingLayout(this);
                checkCharge(0);
                break;
            case 16:
                bSuccess = true;
                PayViewHolder.showPaidLayout(this);
                break;
            case 17:
            case 18:
                if (arg1 == 17) {
                    PayDataStore.setAuthToken(text);
                } else {
                    toast(text);
                }
                PaymentFlowController.payConfirming = true;
                PayViewHolder.codeInput.requestFocus();
                break;
            case 19:
                PayDataStore.setRequestId(text);
                break;
        }
    }

    // text is "Sequence=..&name=.."
    private static String sequenceOf(String text) {
        return text.substring(text.indexOf('=') + 1, text.indexOf('&'));
    }

    private static String valueOf(String text) {
        return text.substring(text.indexOf('=', text.indexOf('&')) + 1);
    }

    private void onOrder(int arg1, String text) {
        if (arg1 == 59) {
            PayDataStore.setOrderId(text);
            PayViewHolder.showUnboundLayout(this);
            return;
        }
        String sequence = arg1 == 58 ? text : sequenceOf(text);
        PayDataStore.setRequestId(sequence);
        PayViewHolder.showQrLayout(this, arg1 == 58 ? text : valueOf(text));
        // steps 1, 2, 3: WeChat, Alipay, UMPay
        checkCharge(59 - arg1);
    }

    private void onBinding(int arg1, String text) {
        String phone = PayDataStore.getPhoneNumber();
        switch (arg1) {
            case 68:
                PayDataStore.setRequestId(sequenceOf(text));
                PayDataStore.setAuthToken(valueOf(text));
                PaymentFlowController.payConfirming = true;
                PayViewHolder.codeInput.requestFocus();
                break;
            case 67:
                HandlerMessenger.saveBindings(this, text);
                PayDataStore.setOrderId(HandlerMessenger.parseBindings(text).get(phone));
                PaymentFlowController.orderPending = true;
                PaymentFlowController.payConfirming = true;
                PayViewHolder.showBoundLayout(this);
                break;
            case 65:
                Map<String, String> bindings = HandlerMessenger.parseBindings(HandlerMessenger.readBindings(this));
                bindings.remove(phone);
                String saved = "";
                for (Map.Entry<String, String> binding : bindings.entrySet()) {
                    saved += (saved.equals("") ? "" : ";") + binding.getKey() + "=" + binding.getValue();
                }
                HandlerMessenger.saveBindings(this, saved);
                break;
            case 66:
            case 69:
                toast(text);
                PaymentFlowController.orderPending = false;
                PaymentFlowController.payConfirming = false;
                PaymentFlowController.bindMode = false;
                PaymentFlowController.codeRequestReady = true;
                PayViewHolder.showUnboundLayout(this);
                break;
        }
    }
}
