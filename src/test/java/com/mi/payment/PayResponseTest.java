package com.mi.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mi.ui.PaymentFlowController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The replies of the payment servers turned into the messages that ChannelActivity handles.
@RunWith(RobolectricTestRunner.class)
public class PayResponseTest {
    private final StringBuilder sent = new StringBuilder();
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            sent.append(msg.what).append('/').append(msg.arg1).append(' ').append(msg.obj).append(';');
            return true;
        }
    };

    @Before
    public void reset() {
        PaymentFlowController.resetState();
    }

    private String send(int step, String fields) {
        sent.setLength(0);
        new PayResponse().handleSendResult(RuntimeEnvironment.getApplication(),
                "<response>" + fields + "</response>", recorder, step);
        return sent.toString();
    }

    private String refuse(int step, String resultCode) {
        return send(step, "<nRet>1</nRet><resultCode>" + resultCode + "</resultCode><resultMsg>m</resultMsg>");
    }

    @Test
    public void acceptedRepliesByStepAndRequest() {
        String ok = "<nRet>0</nRet><orderid>7</orderid><Sequence>s</Sequence><woorderid>w</woorderid>"
                + "<qrcode>q</qrcode><trade_no>t</trade_no><accesstonken>a</accesstonken><resultMsg>m</resultMsg>";
        assertEquals("51/59 7;", send(0, ok));
        PaymentFlowController.phoneType = 3;
        PaymentFlowController.requestType = 1;
        assertEquals("11/19 s;11/17 w;", send(0, ok));
        PaymentFlowController.requestType = 2;
        assertEquals("11/18 m;", send(0, ok));
        PaymentFlowController.requestType = 3;
        assertEquals("11/16 m;", send(0, ok));
        assertEquals("51/58 s;", send(1, ok));
        assertEquals("51/57 Sequence=s&qrcode=q;", send(2, ok));
        assertEquals("51/56 Sequence=s&tradeNo=t;", send(3, ok));
        assertEquals("61/68 Sequence=s&accesstonken=a;", send(4, ok));
        PaymentFlowController.currentRequestMode = 1;
        assertEquals("61/67 m;", send(4, ok));
        PaymentFlowController.currentRequestMode = 2;
        assertEquals("11/16 m;", send(4, ok));
        PaymentFlowController.currentRequestMode = 3;
        assertEquals("61/69 m;", send(4, ok));
    }

    @Test
    public void refusedRepliesByStepAndCode() {
        assertEquals("0/0 请重新生成订单;", send(0, "<nRet>1</nRet>"));
        PaymentFlowController.requestType = 1;
        assertEquals("41/0 您所使用的计费方式暂未开通，;", refuse(0, "10019"));
        assertEquals("41/0 当前手机超过日月限额，;", refuse(0, "10008"));
        assertEquals("12/1 m;", refuse(0, "1"));
        assertEquals("12/1 请重新获取验证码;", send(0, "<nRet>1</nRet>"));
        PaymentFlowController.requestType = 3;
        assertEquals("0/0 m;11/15 null;", refuse(0, "6000"));
        assertEquals("11/10 验证码错误,请重新获取验证码。;", refuse(0, "10024"));
        assertEquals("41/0 null;", refuse(0, "1"));
        assertEquals("41/0 您所使用的计费方式暂未开通，;", refuse(2, "11001"));
        assertEquals("0/0 m;", refuse(3, "1"));
        assertTrue(send(1, "<nRet>0").startsWith("0/0 "));
        assertEquals("61/66 m;", refuse(4, "10032"));
        assertEquals("0/0 m;", refuse(4, "11001"));
        assertTrue(PaymentFlowController.codeRequestReady);
        PaymentFlowController.currentRequestMode = 2;
        assertEquals("61/65 m;61/69 m;", refuse(4, "10042"));
        assertEquals("61/65 m;61/66 m;", refuse(4, "10040"));
        assertEquals("41/0 当前手机超过日月限额，;", refuse(4, "10017"));
        assertEquals("12/3 m;", refuse(4, "10037"));
        assertEquals("41/0 null;", refuse(4, "43911"));
    }

    @Test
    public void chargeStatusPaidByStepElseCheckAgain() {
        String paid = "<response><nRet>0</nRet><ChargeStatus>0</ChargeStatus></response>";
        new PayResponse().handleChargeResult(RuntimeEnvironment.getApplication(), paid, recorder, 0);
        new PayResponse().handleChargeResult(RuntimeEnvironment.getApplication(), paid, recorder, 2);
        new PayResponse().handleChargeResult(RuntimeEnvironment.getApplication(), paid.replace(">0</C", ">1</C"), recorder, 2);
        new PayResponse().handleChargeResult(RuntimeEnvironment.getApplication(), "<response>", recorder, 1);
        assertEquals("11/16 success;29/0 success;28/0 null;28/0 null;", sent.toString());
    }
}
