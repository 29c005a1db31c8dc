package com.mi.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mi.payment.PayDataStore;

public class PayViewHolder {
    public static PopupWindow popupWindow;
    public static EditText phoneInput;
    public static EditText codeInput;
    public static Button confirmButton;
    public static Button getCodeButton;
    public static boolean phoneEditing = false;
    public static boolean codeEditing = false;

    private static final String[] KEYS = {"1", "2", "3", "0", "4", "5", "6", "删除", "7", "8", "9", "确定"};

    private static Button button(Activity activity, int id, String text) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(text);
        button.setFocusable(true);
        return button;
    }

    private static TextView label(Activity activity, String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        return label;
    }

    private static LinearLayout rows(Activity activity, View[][] rows) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        for (View[] row : rows) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER);
            for (View view : row) {
                line.addView(view);
            }
            page.addView(line);
        }
        return page;
    }

    // sets the screen and focuses its first button
    private static void show(Activity activity, View[][] rows) {
        activity.setContentView(rows(activity, rows));
        for (View[] row : rows) {
            for (View view : row) {
                if (view instanceof Button) {
                    view.requestFocus();
                    return;
                }
            }
        }
    }

    public static void showChoiceLayout(Activity activity) {
        String amount = String.format("%.2f", PayDataStore.getAmount() / 100.0);
        show(activity, new View[][]{{label(activity, "支付金额：" + amount + "元")}, {button(activity, 10, "返回")},
                {button(activity, 11, "话费支付"), button(activity, 12, "其他支付方式")}, {button(activity, 13, "确定")}});
    }

    public static void showOtherWaysLayout(Activity activity) {
        show(activity, new View[][]{{button(activity, 20, "返回")},
                {button(activity, 21, "微信支付"), button(activity, 22, "支付宝支付"), button(activity, 23, "U付支付")},
                {button(activity, 24, "重新获取")}});
    }

    private static void showPhoneLayout(Activity activity, boolean bound) {
        phoneInput = new EditText(activity);
        phoneInput.setId(31);
        phoneInput.setText(PayDataStore.getPhoneNumber());
        codeInput = new EditText(activity);
        codeInput.setId(33);
        confirmButton = button(activity, 35, "确认支付");
        getCodeButton = button(activity, 34, "获取验证码");
        View[] phoneRow = {phoneInput, button(activity, 32, "输入号码")};
        View[] codeRow = {codeInput, getCodeButton};
        View[] back = {button(activity, 30, "返回")};
        View[] confirm = {confirmButton};
        show(activity, bound ? new View[][]{back, phoneRow, confirm} : new View[][]{back, phoneRow, codeRow, confirm});
    }

    public static void showUnboundLayout(Activity activity) {
        showPhoneLayout(activity, false);
    }

    public static void showBoundLayout(Activity activity) {
        showPhoneLayout(activity, true);
    }

    public static void showQrLayout(Activity activity, String text) {
        ImageView image = new ImageView(activity);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int[] pixels = new int[240 * 240];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = matrix.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
            }
            image.setImageBitmap(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888));
        } catch (Exception e) {
            // nothing to encode
        }
        show(activity, new View[][]{{image}, {button(activity, 40, "支付完成")}});
    }

    public static void showPendingLayout(Activity activity) {
        show(activity, new View[][]{{label(activity, "支付处理中")}, {button(activity, 50, "放弃支付")}});
    }

    public static void showPaidLayout(Activity activity) {
        show(activity, new View[][]{{label(activity, "支付成功")}, {button(activity, 60, "确定")}});
    }

    public static void showBindLayout(Activity activity) {
        show(activity, new View[][]{{button(activity, 80, "绑定本机，免验证码支付")}, {button(activity, 81, "普通验证码支付")}});
    }

    // keys 200..211, a 3x4 grid; they hand their focus to the activity, the popup takes no keys
    public static void showKeyboard(Activity activity, boolean phone) {
        hideKeyboard(activity);
        phoneEditing = phone;
        codeEditing = !phone;
        View[][] keys = new View[3][4];
        for (int i = 0; i < KEYS.length; i++) {
            Button key = button(activity, 200 + i, KEYS[i]);
            key.setFocusableInTouchMode(true);
            key.setOnFocusChangeListener((View.OnFocusChangeListener) activity);
            keys[i / 4][i % 4] = key;
        }
        popupWindow = new PopupWindow(rows(activity, keys), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        keys[0][0].requestFocus();
    }

    public static void pressKey(int n) {
        EditText input = phoneEditing ? phoneInput : codeInput;
        String text = input.getText().toString();
        if (n == 10) {
            if (text.length() > 0) {
                input.setText(text.substring(0, text.length() - 1));
            }
        } else {
            input.setText(text + n);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
