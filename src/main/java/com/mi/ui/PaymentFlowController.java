/*
 * Drives a remote-controlled payment popup: it tracks the focused view by numeric id, maps
 * directional moves to neighbouring ids, and turns the focused id into an action that either posts
 * a message to the shared Handler or starts an HTTP request through HttpRequester. Static flags
 * record how far the user has got through phone entry, code request, binding and payment, and
 * several methods read and reset them in turn. The constructor must run before any static method,
 * because it stores the Activity and Handler they all use. Callers record focus with saveFocus or
 * setFocusId before calling a move method or activateFocused.
 */
package com.mi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.mi.payment.HttpRequester;
import com.mi.payment.PayDataStore;
import com.mi.ui.view.PayViewHolder;
import com.mi.util.DeviceUtil;
import com.mi.util.HandlerMessenger;

import java.util.Map;

public class PaymentFlowController {
    /**
     * Cleared only at the end of confirmInput and in resetState.
     */
    public static boolean inputPending = false;
    /**
     * Set to the negation of a request's return value: a request that was sent leaves it false,
     * which blocks a second code request from id 34, while a failed network check leaves it true
     * so the user can retry.
     */
    public static boolean codeRequestReady = true;
    /**
     * True once a code has been requested or a bound order was found; it selects the payment
     * branch of id 35.
     */
    public static boolean payConfirming = false;
    /**
     * Remembers the type passed to requestMobileCode; type 1 starts a fresh code request, type 3
     * submits a payment.
     */
    public static int requestType = 0;
    /**
     * Carrier type from DeviceUtil.getCarrierType for the number last submitted from id 34; -1
     * marks a number that was rejected.
     */
    public static int phoneType = 0;
    /**
     * Remembers the mode passed to requestPayment; mode 0 clears the order and request ids before
     * the payload is built.
     */
    public static int currentRequestMode = 0;
    /**
     * True for the device-binding path (requestVerifyCode), false for the plain code path
     * (resetCodeRequest).
     */
    public static boolean bindMode = false;
    /**
     * When true and a binding is saved, id 34 skips the code request and posts message 92 instead.
     */
    public static boolean phoneUnchanged = true;
    /**
     * Set when a saved binding supplies an order id, so id 35 pays against that order without
     * asking for a code.
     */
    public static boolean orderPending = false;

    /**
     * Static so the static request helpers can post replies; every constructor call replaces it
     * for all users of the class.
     */
    static Handler handler;
    private static Activity activity;
    /**
     * Per-instance id of the view that currently has focus; every move and activateFocused
     * dispatches on this value.
     */
    private int focusId;

    public PaymentFlowController(Activity activity, Handler handler) {
        PaymentFlowController.activity = activity;
        PaymentFlowController.handler = handler;
    }

    public void saveFocus() {
        // Falls back to 0 when nothing has focus, and no switch case matches 0, so moves and
        // actions then do nothing.
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            focusId = 0;
        } else {
            focusId = focusedView.getId();
        }
    }

    public void setFocusId(int focusId) {
        this.focusId = focusId;
    }

    private void focusView(int viewId) {
        // Keypad ids 200 to 211 are looked up inside the popup's content view, whereas focusButton
        // searches the activity layout.
        PayViewHolder.popupWindow.getContentView().findViewById(viewId).requestFocus();
    }

    public void moveDown() {
        // Ids 10 to 35 and 80 to 81 are buttons laid out in small groups per screen; for example
        // 21 moves down to 24 and 11 moves down to 13.
        switch (focusId) {
            case 10:
            case 12:
            case 20:
            case 23:
            case 30:
            case 34:
            case 80:
                focusButton(focusId+1);
                break;
            case 11:
            case 22:
            case 31:
            case 32:
            case 33:
                focusButton(focusId+2);
                break;
            case 21:
                focusButton(focusId+3);
                break;
            // The keypad is a grid of three rows of four, from 200 to 211, so down adds 4 (201
            // goes to 205).
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
                focusView(focusId+4);
                break;
            case 208:
            case 209:
            case 210:
            case 211:
                // The bottom row wraps to the top: 209 minus 8 gives 201.
                focusView(focusId-8);
                break;
        }
    }

    public void moveUp() {
        switch (focusId) {
            case 11:
            case 21:
            case 31:
            case 81:
                focusButton(focusId-1);
                break;
            case 12:
            case 13:
            case 22:
            case 32:
            case 33:
            case 34:
            case 35:
                focusButton(focusId-2);
                break;
            case 23:
            case 24:
                focusButton(focusId-3);
                break;
            // The top row wraps to the bottom: 201 plus 8 gives 209, and the other rows subtract
            // 4.
            case 200:
            case 201:
            case 202:
            case 203:
                focusView(focusId+8);
                break;
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
                focusView(focusId-4);
                break;
        }
    }

    public void moveLeft() {
        switch (focusId) {
            case 12:
            case 22:
            case 23:
            case 32:
            case 34:
                focusButton(focusId-1);
                break;
            // The left column wraps to the right end of the same row: 204 plus 3 gives 207.
            case 200:
            case 204:
            case 208:
                focusView(focusId+3);
                break;
            case 201:
            case 202:
            case 203:
            case 205:
            case 206:
            case 207:
            case 209:
            case 210:
            case 211:
                focusView(focusId-1);
                break;
        }
    }

    public void moveRight() {
        switch (focusId) {
            case 11:
            case 21:
            case 22:
            case 31:
            case 33:
                focusButton(focusId+1);
                break;
            case 200:
            case 201:
            case 202:
            case 204:
            case 205:
            case 206:
            case 208:
            case 209:
            case 210:
                focusView(focusId+1);
                break;
            // The right column wraps to the left end of the row: 207 minus 3 gives 204.
            case 203:
            case 207:
            case 211:
                focusView(focusId-3);
                break;
        }
    }

    private void focusButton(int id) {
        // Only targets 33 and 34 are probed first; a target missing from the layout makes
        // setFocusable throw, and the catch picks a replacement based on where focus came from.
        if (id == 33 || id == 34) {
            try {
                activity.findViewById(id).setFocusable(true);
            } catch (Exception e) {
                // target button missing from the layout: jump to an alternative one
                if (focusId == 31 || focusId == 32) {
                    // Coming from 31 or 32 (moving down to 33 or 34), focus goes to 35 instead;
                    // coming up from 35 toward 33, it goes to 31.
                    id = 35;
                } else if (focusId == 35) {
                    id = 31;
                }
            }
        }
        // With any other origin the id is unchanged after the catch, so the target is looked up
        // again here.
        activity.findViewById(id).setFocusable(true);
        activity.findViewById(id).requestFocus();
    }

    public void activateFocused() {
        performAction(focusId);
    }

    /**
     * Each case either posts a message through HandlerMessenger, starts an HTTP request, or
     * updates the keypad input; a view id with no case does nothing.
     */
    public void performAction(int viewId) {
        switch (viewId) {
            case 10:
                HandlerMessenger.sendMessage(handler, 91, 99, null);
                break;
            case 11:
                requestOrder(PayDataStore.orderRequestData,
                        "http://tv.paysvc.example:6520/mobilecode/getOrderid", 0);
                break;
            case 12:
                HandlerMessenger.sendMessage(handler, 95, 0, null);
                break;
            case 13:
                // Reuses the stored channel: 0 requests an order as id 11 does, 1 posts the same
                // message as id 12.
                switch (ChannelActivity.channel) {
                    case 0:
                        requestOrder(PayDataStore.orderRequestData,
                                "http://tv.paysvc.example:6520/mobilecode/getOrderid", 0);
                        break;
                    case 1:
                        HandlerMessenger.sendMessage(handler, 95, 0, null);
                        break;
                }
                break;
            case 20:
                // Threshold on the amount: for example 3500 posts 91/99 and 3000 posts 96.
                if (PayDataStore.getAmount() > 3000) {
                    HandlerMessenger.sendMessage(handler, 91, 99, null);
                } else {
                    HandlerMessenger.sendMessage(handler, 96, 0, null);
                }
                break;
            case 21:
                requestOrder(PayDataStore.payRequestData,
                        "http://weixin.paysvc.example:2888/wxapppay/wxnp",
                        1);
                // The channel is recorded after the request is queued, so id 24 can later repeat
                // the same request.
                ChannelActivity.channel = 2;
                break;
            case 22:
                requestOrder(PayDataStore.payRequestData,
                        "http://alipay.paysvc.example:9915/alipaymobileqrcode/alipaycode",
                        2);
                ChannelActivity.channel = 3;
                break;
            case 23:
                requestOrder(PayDataStore.payRequestData,
                        "http://umpaywyone.paysvc.example:9185/umpaywyone/umpayone",
                        3);
                ChannelActivity.channel = 4;
                break;
            case 24:
                // Repeats whichever of ids 21, 22 or 23 set the channel last (2, 3 or 4); any
                // other channel value does nothing.
                switch (ChannelActivity.channel) {
                    case 2:
                        requestOrder(PayDataStore.payRequestData,
                                "http://weixin.paysvc.example:2888/wxapppay/wxnp", 1);
                        break;
                    case 3:
                        requestOrder(PayDataStore.payRequestData,
                                "http://alipay.paysvc.example:9915/alipaymobileqrcode/alipaycode", 2);
                        break;
                    case 4:
                        requestOrder(PayDataStore.payRequestData,
                                "http://umpaywyone.paysvc.example:9185/umpaywyone/umpayone", 3);
                        break;
                }
                break;
            case 30:
                HandlerMessenger.sendMessage(handler, 96, 0, null);
                break;
            case 31:
            case 32:
                HandlerMessenger.sendMessage(handler, 89, 0, null);
                break;
            case 33:
                HandlerMessenger.sendMessage(handler, 88, 0, null);
                break;
            case 34:
                // A sent request clears codeRequestReady, so repeated presses are ignored until
                // confirmInput, resetState or a failed request sets it true again.
                if (codeRequestReady) {
                    String phoneNumber = PayViewHolder.phoneInput.getText().toString();
                    PayDataStore.setPhoneNumber(phoneNumber);
                    phoneType = DeviceUtil.getCarrierType(phoneNumber);
                    if (phoneType == 2) {
                        // An unchanged number with a saved binding posts message 92 instead of
                        // asking for a new code.
                        if (phoneUnchanged && HandlerMessenger.isBindingSaved()) {
                            HandlerMessenger.sendMessage(handler, 92, 0, null);
                        } else {
                            codeRequestReady = !requestMobileCode(1, "获取验证码，请等待。。。");
                        }
                    } else if (phoneType == 1 || phoneType == 3) {
                        codeRequestReady = !requestMobileCode(1, "获取验证码，请等待。。。");
                    } else if (phoneType == -1) {
                        HandlerMessenger.sendMessage(handler, 0, 0, "请输入正确的手机号码");
                    }
                }
                break;
            case 35:
                // Three states: a bound order pays at once, a fresh code path checks the entered
                // code, and without payConfirming only a prompt is shown.
                if (payConfirming) {
                    if (orderPending) {
                        payConfirming = !requestPayment(2,
                                "http://unipay.paysvc.example:5511/unipay/tvpay", "支付中，请等待。。。");
                    } else {
                        String code = PayViewHolder.codeInput.getText().toString();
                        PayDataStore.setVerifyCode(code);
                        // Only 4 or 6 characters are accepted; "12345" falls to the prompt asking
                        // for the code.
                        if (code.length() == 4 || code.length() == 6) {
                            if (bindMode) {
                                // In bind mode the code is sent with the binding request;
                                // otherwise requestMobileCode with type 3 submits the payment and
                                // keeps the stored code in the payload.
                                payConfirming = !requestPayment(1,
                                        "http://unipay.paysvc.example:5511/unipay/tvbind",
                                        "绑定设备中，请等待。。。");
                            } else {
                                payConfirming = !requestMobileCode(3, "正在支付，请等待。。");
                            }
                        } else {
                            HandlerMessenger.sendMessage(handler, 0, 0, "请输入验证码");
                        }
                    }
                } else if (orderPending) {
                    HandlerMessenger.sendMessage(handler, 0, 0, "请输入正确手机号");
                } else if (PayViewHolder.phoneInput.getText().toString() != null &&
                        !PayViewHolder.phoneInput.getText().toString().equals("")) {
                    HandlerMessenger.sendMessage(handler, 0, 0, "请先获取验证码，再确认支付");
                } else {
                    HandlerMessenger.sendMessage(handler, 0, 0, "请输入正确手机号，点击获取验证码");
                }
                break;
            case 40:
                // The flag is set before the message is posted, whichever result bSuccess selects.
                ChannelActivity.bControlCheckOrder = true;
                if (ChannelActivity.bSuccess) {
                    HandlerMessenger.sendMessage(handler, 91, 97, null);
                } else {
                    HandlerMessenger.sendMessage(handler, 91, 98, null);
                }
                break;
            case 50:
                showAbandonPaymentDialog();
                break;
            case 60:
                ChannelActivity.bControlCheckSequence = true;
                HandlerMessenger.sendMessage(handler, 91, 97, null);
                break;
            case 80:
                requestVerifyCode();
                break;
            case 81:
                resetCodeRequest();
                break;
            case 200:
                // Keypad grid mapping: ids 200 to 202 give 1 to 3, 203 gives 0, 204 to 206 give 4
                // to 6, 207 gives 10 and 208 to 210 give 7 to 9.
                PayViewHolder.pressKey(1);
                break;
            case 201:
                PayViewHolder.pressKey(2);
                break;
            case 202:
                PayViewHolder.pressKey(3);
                break;
            case 203:
                PayViewHolder.pressKey(0);
                break;
            case 204:
                PayViewHolder.pressKey(4);
                break;
            case 205:
                PayViewHolder.pressKey(5);
                break;
            case 206:
                PayViewHolder.pressKey(6);
                break;
            case 207:
                PayViewHolder.pressKey(10);
                break;
            case 208:
                PayViewHolder.pressKey(7);
                break;
            case 209:
                PayViewHolder.pressKey(8);
                break;
            case 210:
                PayViewHolder.pressKey(9);
                break;
            case 211:
                confirmInput();
                break;
        }
    }

    /**
     * Enters bind mode and posts message 93 before the request, and mode 0 makes requestPayment
     * clear the order and request ids first.
     */
    public static void requestVerifyCode(){
        bindMode = true;
        HandlerMessenger.sendMessage(handler, 93, 0, null);
        codeRequestReady = !requestPayment(0, "http://unipay.paysvc.example:5511/unipay/tvcode",
                "获取验证码，请等待。。。");
    }

    /**
     * Leaves bind mode and requests a fresh code; the order id is cleared after the request call,
     * so it is still present when the payload is built.
     */
    public static void resetCodeRequest(){
        bindMode = false;
        HandlerMessenger.sendMessage(handler, 93, 0, null);
        codeRequestReady = !requestMobileCode(1, "获取验证码，请等待。。。");
        PayDataStore.setOrderId("");
    }

    public static void showAbandonPaymentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("支付提示")
                .setMessage("支付尚未完成，确定放弃支付？");
        // The positive button is labelled cancel and the negative button confirm; the listeners
        // decide what each does.
        builder.setPositiveButton("取消", new CancelClickListener()).create();
        builder.setNegativeButton("确定", new ConfirmClickListener()).create();
        builder.show();
    }

    /**
     * Returns true once the request is queued and false only when the network check fails; callers
     * negate the result into their ready flags.
     */
    public static boolean requestPayment(int mode, String url, String info){
        if (HandlerMessenger.isNetworkAvailable(activity)) {
            ChannelActivity.pd = HandlerMessenger.showProgress(activity, info);
            // The mode is stored before the payload is built, and the response comes back on the
            // shared Handler with request type 4.
            currentRequestMode = mode;
            if (currentRequestMode == 0) {
                PayDataStore.setOrderId("");
                PayDataStore.setRequestId("");
            }
            String data = PayDataStore.buildPayRequest();
            Log.e("request", data);
            HttpRequester.sendRequest(activity, data, url, 4, handler);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the static helpers this returns nothing and gives no feedback when the network is
     * unavailable; type tells the Handler which order response to expect.
     */
    private void requestOrder(String data, String url, int type) {
        if (HandlerMessenger.isNetworkAvailable(activity)) {
            ChannelActivity.pd = HandlerMessenger.showProgress(activity, "生成订单中，请等待。。。");
            HttpRequester.sendRequest(activity, data, url, type, handler);
        }
    }

    public static boolean requestMobileCode(int type, String info) {
        if (HandlerMessenger.isNetworkAvailable(activity)) {
            ChannelActivity.pd = HandlerMessenger.showProgress(activity, info);
            requestType = type;
            // Type 1 wipes request id, code and token so a new code is issued; type 3 keeps the
            // entered code for the payment payload.
            if (requestType == 1) {
                PayDataStore.setRequestId("");
                PayDataStore.setVerifyCode("");
                PayDataStore.setAuthToken("");
            }
            String requestData = PayDataStore.buildMobileCodeRequest();
            Log.e("requestData", requestData);
            HttpRequester.sendRequest(activity, requestData, "http://tv.paysvc.example:6520/mobilecode/mobilecode",
                    0, handler);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs when the keypad confirm key (211) is pressed; it hides the keyboard, moves focus to the
     * next button, and for a phone entry checks the carrier and any saved binding to choose the
     * next screen.
     */
    public static void confirmInput(){
        if (PayViewHolder.phoneInput.getText() == null || PayViewHolder.phoneInput.getText().equals("")) {
            PayViewHolder.phoneInput.setText("");
        }
        if (PayViewHolder.codeInput.getText() == null
                || PayViewHolder.codeInput.getText().equals("")) PayViewHolder.codeInput.setText("");
        PayViewHolder.hideKeyboard(activity);
        // While a code is being edited, or the phone is not, focus goes to the confirm button;
        // otherwise the phone number is checked.
        if (!PayViewHolder.phoneEditing || PayViewHolder.codeEditing) {
            PayViewHolder.codeInput.setSelection(PayViewHolder.codeInput.getText().toString().length());
            PayViewHolder.confirmButton.requestFocus();
        } else {
            PayViewHolder.phoneInput.setSelection(PayViewHolder.phoneInput.getText().toString().length());
            PayViewHolder.getCodeButton.requestFocus();
            String phone = PayViewHolder.phoneInput.getText().toString();
            int type = DeviceUtil.getCarrierType(phone);
            if (type == 2) {
                PayDataStore.setPhoneNumber(phone);
                String savedBindings = null;
                Map<String, String> bindings;
                // Bindings are read only when one is saved; otherwise savedBindings stays null and
                // the number counts as unchanged.
                if (HandlerMessenger.isBindingSaved())
                    savedBindings = HandlerMessenger.readBindings(activity);
                if (savedBindings == null || savedBindings.equals("")) {
                    phoneUnchanged = true;
                } else {
                    bindings = HandlerMessenger.parseBindings(savedBindings);
                    // The saved binding maps phone numbers to order ids; a number whose id is
                    // blank needs a new code, so phoneUnchanged is set false and id 34 requests
                    // one.
                    if (bindings.containsKey(phone)) {
                        String boundOrderId = bindings.get(phone);
                        if (boundOrderId == null || boundOrderId.equals("")) {
                            if (orderPending) {
                                PayDataStore.setOrderId("");
                                PayViewHolder.showUnboundLayout(activity);
                                PayViewHolder.codeInput.requestFocus();
                                PayViewHolder.phoneInput.setText(phone);
                                phoneUnchanged = false;
                            } else {
                                PayDataStore.setOrderId("");
                                PayViewHolder.codeInput.requestFocus();
                                PayViewHolder.phoneInput.setText(phone);
                                phoneUnchanged = false;
                            }
                        } else {
                            // A bound order id skips the code step: orderPending and payConfirming
                            // make the next press of id 35 pay against this order.
                            PayDataStore.setOrderId(boundOrderId);
                            PayViewHolder.showBoundLayout(activity);
                            orderPending = true;
                            payConfirming = true;
                            PayViewHolder.confirmButton.requestFocus();
                        }
                    } else {
                        // A number with no entry shows the unbound layout and re-enables code
                        // requests.
                        PayDataStore.setOrderId("");
                        PayViewHolder.showUnboundLayout(activity);
                        codeRequestReady = true;
                        phoneUnchanged = true;
                    }
                }
            } else if (type == 1 || type == 3) {
                PayDataStore.setPhoneNumber(phone);
                PayDataStore.setOrderId("");
                PayViewHolder.showUnboundLayout(activity);
                codeRequestReady = true;
            } else {
                // Rejected numbers are not stored, and payConfirming is cleared so id 35 shows
                // only a prompt.
                HandlerMessenger.sendMessage(handler, 0, 0, "请输入正确的手机号码");
                payConfirming = false;
            }
            // Compares against the stored number; after a rejected number it still holds the
            // previous one, so a change posts message 11/10.
            if (!phone.equals(PayDataStore.getPhoneNumber())) {
                HandlerMessenger.sendMessage(handler, 11, 10, null);
            }
        }
        // Always runs, so both editing flags are cleared whichever branch was taken.
        inputPending = false;
        PayViewHolder.phoneEditing = false;
        PayViewHolder.codeEditing = false;
    }

    /**
     * Restores every flag to its field initializer, so a new flow starts from the same state as a
     * fresh class load; focusId and the stored Activity and Handler are not touched.
     */
    public static void resetState() {
        inputPending = false;
        codeRequestReady = true;
        payConfirming = false;
        requestType = 0;
        phoneType = 0;
        currentRequestMode = 0;
        bindMode = false;
        phoneUnchanged = true;
        orderPending = false;
    }
}
