/*
 * Writes table data from JavaScript to an .xlsx file under /sdcard using ExcelUtils.createXlsx.
 * toXLSX works in stages: it requests storage permissions if missing, then resolves and creates
 * the target directory, then builds the file name, then turns data.th and data.td into a header
 * array and row arrays. Each stage returns its own failure JSON on error. isInsideBase compares
 * canonical paths to keep the directory inside /sdcard and the file inside that directory.
 * onRequestPermissionsResult only logs the outcome.
 */
package io.device.uniplugin.module;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.ExcelUtils;
import io.device.uniplugin.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportModule extends UniModule {
    private final String TAG = "ExportModule";
    /**
     * Tags the permission request so onRequestPermissionsResult can recognise its answer.
     */
    final int REQUEST_CODE = 100001;
    private static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * toXLSX
     */
    @UniJSMethod(uiThread = false)
    public JSONObject toXLSX(JSONObject options) {

        if (options == null) {
            return CallBackJson.onFail("options is null");
        }

        LogUtil.i(TAG, "toXLSX option=" + options);

        if (!options.containsKey("data")) {
            return CallBackJson.onFail("missing data parameter");
        }

        // The request is asynchronous, so this call goes on to write the file without waiting for
        // the user's answer.
        if (mUniSDKInstance.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean checkSelfPermission =
                    mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (checkSelfPermission) {
                LogUtil.i(TAG, "Permission check checkSelfPermission");
                PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions, REQUEST_CODE);
            }
        }

        String path;

        try {
            if (options.containsKey("path")) {
                // For example, path "data/out/" becomes "/sdcard/data/out/", and the trailing
                // separator is then stripped to "/sdcard/data/out".
                path = "/sdcard/" + options.getString("path");
            } else {
                path = "/sdcard/UHF";//默认使用UHF文件夹
            }

            // Only one trailing separator is removed; canonicalisation below normalises any
            // others.
            if (path.endsWith("/") || path.endsWith("\\")) {
                path = path.substring(0, path.length() - 1);
            }

            File directory = new File(path);

            // Canonical paths collapse ".." and links, so a path such as "../etc" resolves outside
            // /sdcard and is rejected before any directory is created.
            if (!isInsideBase(new File("/sdcard"), directory)) {
                return CallBackJson.onFail("path parameter error:" + path);
            }

            if (!directory.exists()) {
                directory.mkdirs();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "path:" + e);
            return CallBackJson.onFail("path parameter error:" + e.getMessage());
        }

        String name;

        try {
            if (options.containsKey("name")) {
                // ".xlsx" is always appended, and the check below rejects names such as "../x"
                // that would escape the chosen directory.
                name = path + File.separator + options.getString("name") + ".xlsx";
            } else {
                name = path + File.separator + getTimes() + ".xlsx";
            }

            if (!isInsideBase(new File(path), new File(name))) {
                return CallBackJson.onFail("name parameter error:" + name);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "name:" + e);
            return CallBackJson.onFail("name parameter error:" + e.getMessage());
        }

        List<String[]> td = new ArrayList<>();

        String[] th;

        try {

            JSONObject data = options.getJSONObject("data");

            JSONArray thArray = data.getJSONArray("th");

            // th and column are parallel arrays: th holds each header's display "name" and column
            // holds the "prop" key used to read that column from every row.
            th = new String[thArray.size()];

            String[] column = new String[thArray.size()];

            for (int i = 0; i < thArray.size(); i++) {
                th[i] = thArray.getJSONObject(i).getString("name");
                column[i] = thArray.getJSONObject(i).getString("prop");
            }

            JSONArray tdArray = data.getJSONArray("td");

            for (int i = 0; i < tdArray.size(); i++) {
                JSONObject row = tdArray.getJSONObject(i);
                // Each row gets exactly th.length cells, in header order. Keys a row lacks give
                // null cells and extra keys are ignored. For example, th [{name:"EPC",prop:"epc"}]
                // with td [{epc:"E200",tid:"x"}] gives header ["EPC"] and row ["E200"].
                String[] cells = new String[th.length];
                for (int j = 0; j < th.length; j++) {
                    cells[j] = row.getString(column[j]);
                }

                td.add(cells);
            }

        } catch (Exception e) {
            // A missing "data", "th" or "td" yields a null object whose use throws, and it is
            // reported here as a data parameter error.
            LogUtil.e(TAG, "data:" + e);
            return CallBackJson.onFail("data parameter error:" + e.getMessage());
        }

        LogUtil.i(TAG, "Data parsing successful, path=" + name);

        boolean createXlsx = ExcelUtils.createXlsx(new File(name), th, td);

        LogUtil.i(TAG, "createXlsx res=" + createXlsx);

        if (createXlsx) {
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * The separator appended to the base stops a sibling such as "/sdcard2" from counting as
     * inside "/sdcard", while an exact match of the base still passes.
     */
    private static boolean isInsideBase(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    private String getTimes() {
        // Underscores replace colons in the time part. The clock is read to the second, so two
        // exports in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }


    @Override
    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Each requested permission's outcome is only logged, and nothing retries the export.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(TAG, "onRequestPermissionsResult: " + permission + " granted");
                } else {
                    LogUtil.i(TAG, "onRequestPermissionsResult: " + permission + " denied");
                }
            }
        }
    }
}
