/*
 * Exposes a serial thermal printer to uni-app JavaScript through synchronous methods that return
 * JSON results built by CallBackJson, each reaching the device via the shared printer held by the
 * App singleton. init registers the inner CallBack as the status listener and opens the port, so
 * it must run before status events can flow. Status events are forwarded as strings to whichever
 * JavaScript callback getPrinterStatus last stored. Plain-text printing also relies on the App
 * isLeisure flag, which only CallBack updates. QR printing renders content to a bitmap with ZXing
 * first.
 */
package io.device.uniplugin.module;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rscja.deviceapi.Printer;
import com.rscja.utility.StringUtility;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class PrinterModule extends UniModule {
    private final String TAG = "PrinterModule";

    /**
     * Holds the most recent callback passed to getPrinterStatus; a later call replaces it, and
     * until one is stored, status events are dropped by callBackStatus.
     */
    private UniJSCallback callback = null;

    //初始化
    @UniJSMethod(uiThread = false)
    public JSONObject init() {
        LogUtil.i(TAG, "PrinterModule init--");
        // The listener is set and enabled before the serial port opens, so status events arriving
        // after the open reach CallBack; the JSON result reflects only whether the serial port
        // opened.
        App.getInstance().getPrinter().setPrinterStatusCallBack(new CallBack());
        App.getInstance().getPrinter().setPrinterStatusCallBackEnable(true);
        App.getInstance().getPrinter().initPrinterGpio(false);
        boolean result = App.getInstance().getPrinter().openPrinterSerialPort(false);
        if (result) {
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("PrinterModule init fail");
        }
    }

    //释放
    @UniJSMethod(uiThread = false)
    public JSONObject free() {
        LogUtil.i(TAG, "PrinterModule free--");
        // The result follows the boolean returned by App when it releases the printer.
        return CallBackJson.onSuccessOrFail(App.getInstance().freePrinter());
    }

    //获取版本信息
    @UniJSMethod(uiThread = false)
    public JSONObject getVersion() {
        LogUtil.i(TAG, "PrinterModule getVersion");
        String version = App.getInstance().getPrinter().getVersion();
        if (version == null || version.isEmpty()) {
            return CallBackJson.onFail("getVersion fail");
        }
        LogUtil.i(TAG, "version=" + version);
        return CallBackJson.onSuccess(version);
    }

    //打印机状态
    @UniJSMethod(uiThread = true)
    public void getPrinterStatus(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Nothing is invoked here; the callback is only kept so that later printer status events
        // can be delivered through it repeatedly.
        this.callback = callback;
    }

    //打印
    @UniJSMethod(uiThread = false)
    public JSONObject print(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "print option=" + option);
        String data = option.getString("content");
        // A missing type reads as 0 in fastjson, so content is printed as plain text unless type
        // is exactly 1.
        int type = option.getIntValue("type");
        if (data == null || data.isEmpty()) {
            return CallBackJson.onFail("content can not be null");
        }
        if (type == 1) { // 二维码
            Bitmap bitmap = generateBitmap(data, 200, 200);
            // null when the content cannot be encoded, e.g. too long for a QR code
            if (bitmap == null) {
                return CallBackJson.onFail("fail");
            }
            bitmap = compressBitmap(bitmap);
            //打印机的方法
            App.getInstance().getPrinter().clearCache();
            App.getInstance().getPrinter().setPrintRowSpacing(0);
            App.getInstance().getPrinter().print(compressBitmap(bitmap), 500);
        } else {   //一般打印
            // 等待打印机空闲，每次最多发送50个字符
            int k = 0;
            // Content is sent in slices of at most 50 chars, each sent only while the printer
            // reports idle; for a 120-char string the slices are 0–50, 50–100 and 100–120.
            while (k < data.length()) {
                LogUtil.i(TAG, "  isLeisure=" + App.getInstance().isLeisure + "  data.leng=" + data.length() + "  k=" + k);
                // When the flag is false the loop makes no progress and checks it again; only the
                // status callback sets or clears it.
                if (App.getInstance().isLeisure) {
                    String slice;
                    if ((data.length() - k) > 50) {
                        slice = data.substring(k, 50 + k);
                        k = 50 + k;
                    } else {
                        // The last slice takes the rest of the string, and k lands on the length,
                        // ending the loop.
                        slice = data.substring(k);
                        k = data.length();
                    }
                    App.getInstance().getPrinter().print(slice);
                    Log.e(TAG, slice + "," + StringUtility.bytes2HexString(slice.getBytes()));
                }
            }
        }
        return CallBackJson.onSuccess("success");
    }

    //进纸
    @UniJSMethod(uiThread = false)
    public JSONObject setFeedRow(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFeedRow option=" + option);
        // A missing row key reads as 0 and is passed to the printer unchecked.
        int row = option.getIntValue("row");
        App.getInstance().getPrinter().setFeedRow(row);
        return CallBackJson.onSuccess("success");
    }

    //恢复默认值
    @UniJSMethod(uiThread = false)
    public JSONObject restoreDefault() {
        LogUtil.i(TAG, "PrinterModule restoreDefault");
        App.getInstance().getPrinter().restoreDefault();
        return CallBackJson.onSuccess("success");
    }

    //设置打印速度
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintSpeed(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintSpeed option=" + option);
        int speed = option.getIntValue("speed");
        // Accepted speeds are 0, 1 or 2; a missing key reads as 0 and therefore passes.
        if (speed >= 0 && speed <= 2) {
            App.getInstance().getPrinter().setPrintSpeed(speed);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("speed is invalid");
        }
    }

    //设置打印灰度等级
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintGrayLevel(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintGrayLevel option=" + option);
        int level = option.getIntValue("gray");
        // Gray levels 0 to 8 inclusive are accepted, anything else fails without touching the
        // printer.
        if (level >= 0 && level <= 8) {
            App.getInstance().getPrinter().setPrintGrayLevel(level);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("level is invalid");
        }
    }

    //设置打印左间距
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintLeftMargin(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintLeftMargin option=" + option);
        int margins = option.getIntValue("margin");
        // Both margin setters accept 0 to 47 inclusive.
        if (margins >= 0 && margins <= 47) {
            App.getInstance().getPrinter().setPrintLeftMargin(margins);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("margin is invalid");
        }
    }

    //设置打印右间距
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintRightMargin(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPrintRightMargin option=" + option);
        int margins = option.getIntValue("margin");
        if (margins >= 0 && margins <= 47) {
            App.getInstance().getPrinter().setPrintRightMargin(margins);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("margin is invalid");
        }
    }

    //设置打印行间距
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintRowSpacing(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setLineSpace option=" + option);
        int lineSpace = option.getIntValue("spacing");
        // Spacing must fit 0 to 255, an unsigned byte range.
        if (lineSpace >= 0 && lineSpace <= 255) {
            App.getInstance().getPrinter().setPrintRowSpacing(lineSpace);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("lineSpace is invalid");
        }
    }

    //设置打印字符样式
    @UniJSMethod(uiThread = false)
    public JSONObject setPrintCharacterStyle(JSONObject option) {
        if (option == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "PrinterModule setPrintCharacterStyle option=" + option);
        Boolean italic = option.getBoolean("italic");
        Boolean frame = option.getBoolean("frame");
        Boolean bold = option.getBoolean("bold");
        Boolean doubleWidth = option.getBoolean("doubleWidth");
        Boolean doubleHigh = option.getBoolean("doubleHigh");
        Boolean antiWhite = option.getBoolean("antiWhite");
        Boolean underline = option.getBoolean("underline");

        // getBoolean yields null for an absent key, so all seven flags must be present; a single
        // missing one fails the whole call and no style is applied.
        if (italic == null || frame == null || bold == null || doubleWidth == null || doubleHigh == null || antiWhite == null || underline == null) {
            return CallBackJson.onFail("params error");
        }
        App.getInstance().getPrinter().setPrintCharacterStyle(italic, frame, bold, doubleWidth, doubleHigh, antiWhite, underline);
        return CallBackJson.onSuccess("success");
    }


    //打印机状态回调
    private class CallBack implements Printer.PrinterStatusCallBack {

        @Override
        public void message(Printer.PrinterStatus printerStatus) {
            // Each status is forwarded by name; two statuses also update App isLeisure, which
            // gates the text-slicing loop in print.
            switch (printerStatus) {
                case NORMAL:
                    callBackStatus("NORMAL");
                    break;
                case OVERPRESSURE:
                    callBackStatus("OVERPRESSURE");
                    break;
                case LACKOFPAPER:
                    callBackStatus("LACKOFPAPER");
                    break;
                case OVERHEATING:
                    callBackStatus("OVERHEATING");
                    break;
                case PRESSUREAXISOPEN:
                    callBackStatus("PRESSUREAXISOPEN");
                    break;
                case PAPERSTUCK:
                    callBackStatus("PAPERSTUCK");
                    break;
                case SLICINGERROR:
                    callBackStatus("SLICINGERROR");
                    break;
                case LEISURE:
                    // The flag is set before the event is reported, so a waiting print loop can
                    // resume as soon as the printer reports idle.
                    App.getInstance().isLeisure = true;
                    callBackStatus("LEISURE");
                    break;
                case PAPERFINISH:
                    callBackStatus("PAPERFINISH");
                    break;
                case UNLEISURED:
                    callBackStatus("UNLEISURED");
                    // The busy state is reported first, then the flag is cleared, pausing any
                    // print loop until LEISURE arrives again.
                    App.getInstance().isLeisure = false;
                    break;
                case CANCELPAPER:
                    callBackStatus("CANCELPAPER");
                    break;
            }
        }
    }

    private Bitmap generateBitmap(String content, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // UTF-8 is given as the character set so non-ASCII content is encoded as UTF-8 bytes in
        // the QR code.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix encode = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // BitMatrix get takes x then y, so j is the column and i the row; set bits are
                    // dark modules written as black, clear bits as white, in row-major order at
                    // index i*width+j.
                    if (encode.get(j, i)) {
                        pixels[i * width + j] = 0x00000000;
                    } else {
                        pixels[i * width + j] = 0xffffffff;
                    }
                }
            }
            // RGB_565 drops alpha, so 0x00000000 renders black and 0xffffffff renders white.
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Bitmap compressBitmap(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Images at most 384 pixels wide are returned as they are; the 200-pixel QR bitmap
        // therefore passes through unchanged.
        int maxPrintWidth = 384;
        if (width <= maxPrintWidth) {
            return image;
        }
        // Height is scaled by the same factor to keep the aspect ratio; an image 768 wide and 400
        // high gives scale 0.5 and becomes 384 by 200.
        float scale = (float) maxPrintWidth / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
    }

    private void printFeed() {
        // Sets row spacing to 33, feeds two rows, then sets spacing to 33 again.
        App.getInstance().getPrinter().setPrintRowSpacing(33);
        App.getInstance().getPrinter().setFeedRow(2);
        App.getInstance().getPrinter().setPrintRowSpacing(33);
    }

    //状态返回
    private void callBackStatus(String data) {
        if (callback != null) {
            // invokeAndKeepAlive keeps the JavaScript callback usable, so one registration
            // receives every later status event.
            callback.invokeAndKeepAlive(CallBackJson.onString(data));
        }
    }
}
