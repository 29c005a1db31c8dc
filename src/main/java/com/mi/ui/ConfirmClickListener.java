package com.mi.ui;

import android.content.DialogInterface;

import com.mi.util.HandlerMessenger;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        HandlerMessenger.sendMessage(PaymentFlowController.handler, 91, 99, null);
    }
}
