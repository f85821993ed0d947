/*
 * Bridges JavaScript calls from the uni-app page to native Android screens. pdfViewAction checks
 * the JSON options, picks one of four viewer activities by fromType and starts it for a result.
 * onActivityResult then turns that result back into a JSON object for the caller. openDasoucheAuth
 * instead launches another app through a package-restricted URI intent. Every report, including
 * those sent through callbackMessage, goes to the single static callback field, which each JS call
 * overwrites, so the latest caller receives it.
 */
package com.elrovex.uniplugin_pdfviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.elrovex.uniplugin_pdfviewer.entity.CatalogueEntity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;

public class PdfViewerModule extends WXModule {

    /**
     * Request code shared by every startActivityForResult call here; onActivityResult handles only
     * results carrying it and passes everything else to the parent module.
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * Static so that callbackMessage and onActivityResult can reach it; it holds only the most
     * recent jsCallback, so with two overlapping calls the second caller receives the reports.
     */
    public static JSCallback callback;

    private final String TAG = "PdfViewerModule";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // data is null when the viewer was closed without setting a result
            if (callback != null && data != null) {
                // resultCode is not checked; the reply is built purely from the extras the viewer
                // put into data.
                JSONObject resultData = new JSONObject();
                resultData.put("code", data.getStringExtra("extra_code"));
                resultData.put("msg", data.getStringExtra("extra_msg"));
                // curPage falls back to 0 when the viewer left out extra_page; code and msg become
                // null in the JSON if their extras are missing.
                resultData.put("curPage", data.getIntExtra("extra_page", 0));
                callback.invoke(resultData);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * 传统PDF预览，初始化新页面
     */
    @JSMethod(uiThread = true)
    public void pdfViewAction(JSONObject data, JSCallback jsCallback) {

        // Stored before any check, so even the path error below goes to this caller.
        callback = jsCallback;

        // Activities can only be started from an Activity context; when there is none the method
        // returns without invoking the callback.
        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {

            return;

        }

        // Error code "1", sent as a string, means the required path was absent or empty; nothing
        // is launched.
        if (!data.containsKey("path") || TextUtils.isEmpty(data.getString("path"))) {

            if (callback != null) {

                JSONObject callback_data = new JSONObject();
                callback_data.put("code", "1");
                callback_data.put("msg", "path无效");
                callback.invoke(callback_data);

            }

            return;

        }

        try{
            // Without fromType the general viewer is used and receives the larger option set; with
            // fromType, one of the three screens in the else branch is chosen.
            if(!data.containsKey("fromType")){
                //公共报告跳转页面
                Intent intent = new Intent(mWXSDKInstance.getContext(), PdfViewerActivity.class);
                intent.putExtra("extra_path", data.getString("path"));

                // extra_is_hori is always present, defaulting to false, whereas the optional
                // extras below are added only when the key exists with a non-null value, leaving
                // the viewer to apply its own defaults.
                if (data.containsKey("isHorizontal")) {
                    intent.putExtra("extra_is_hori", data.getBooleanValue("isHorizontal"));
                } else {
                    intent.putExtra("extra_is_hori", false);
                }
                if (data.containsKey("naviTitle") && !TextUtils.isEmpty(data.getString("naviTitle"))) {
                    intent.putExtra("extra_title", data.getString("naviTitle"));
                }
                if(data.containsKey("isShowNaviTitle")&& data.getBoolean("isShowNaviTitle")!=null){
                    intent.putExtra("extra_isShowNaviTitle", data.getBooleanValue("isShowNaviTitle"));
                }
                if(data.containsKey("defaultPage")&& data.getInteger("defaultPage")!=null){
                    intent.putExtra("extra_default_page", data.getInteger("defaultPage").intValue());
                }
                if(data.containsKey("totalPage")&& data.getInteger("totalPage")!=null){
                    intent.putExtra("extra_total_page", data.getInteger("totalPage"));
                }
                if(data.containsKey("isHasVipLimited")&& data.getBoolean("isHasVipLimited")!=null){
                    intent.putExtra("extra_is_has_vip_limited", data.getBoolean("isHasVipLimited"));
                }
                if(data != null && data.containsKey("pagesLimited")&&data.getJSONArray("pagesLimited")!=null&&data.getJSONArray("pagesLimited").size()>0){
                    // Each element must already be an Integer; toArray into Integer[] throws
                    // otherwise and the catch reports code "2". The loop then unboxes into the
                    // int[] the intent carries, e.g. [3, 5] becomes int[]{3, 5}.
                    Object[] pagesLimited = data.getJSONArray("pagesLimited").toArray(new Integer[0]);
                    int[] nums = new int[pagesLimited.length];
                    for(int i = 0;i<pagesLimited.length;i++){
                        nums[i] = (Integer) pagesLimited[i];
                    }
                    intent.putExtra("extra_pages_limited", nums);
                }
                if(data != null && data .containsKey("catalogue")&&data.getJSONArray("catalogue")!=null&&data.getJSONArray("catalogue").size()>0){
                    ArrayList<CatalogueEntity> mCataList = new ArrayList<>();
                    // Each catalogue item maps to a Parcelable CatalogueEntity; a missing page
                    // becomes -1 and a missing titleLevel becomes 0, so {"title":"A"} yields title
                    // A, page -1, level 0.
                    for(int i = 0;i<data.getJSONArray("catalogue").size();i++){
                        JSONObject item = data.getJSONArray("catalogue").getJSONObject(i);
                        CatalogueEntity catalogueEntity = new CatalogueEntity();
                        catalogueEntity.setTitle(item.getString("title"));
                        if(item.containsKey("page")){
                            catalogueEntity.setPage(item.getIntValue("page"));
                        }else{
                            catalogueEntity.setPage(-1);
                        }
                        if(item.containsKey("titleLevel")){
                            catalogueEntity.setTitleLevel(item.getIntValue("titleLevel"));
                        }else{
                            catalogueEntity.setTitleLevel(0);
                        }
                        mCataList.add(catalogueEntity);
                    }
                    intent.putParcelableArrayListExtra("extra_catalogue", mCataList);
                }
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            }else{
                // The sample pages load pathDetail, and fromType 1 also pathSimple, as files, so
                // those paths are checked like path above.
                if ((data.getIntValue("fromType") == 1 || data.getIntValue("fromType") == 2) && TextUtils.isEmpty(data.getString("pathDetail"))
                        || data.getIntValue("fromType") == 1 && TextUtils.isEmpty(data.getString("pathSimple"))) {
                    // Because && binds tighter than ||, this is reached when fromType is 1 or 2
                    // with an empty pathDetail, or when fromType is 1 with an empty pathSimple.
                    // For example, fromType 2 with only pathDetail set passes, while fromType 1
                    // with only pathDetail set fails here.
                    if (callback != null) {
                        JSONObject callback_data = new JSONObject();
                        callback_data.put("code", "1");
                        callback_data.put("msg", "path无效");
                        callback.invoke(callback_data);
                    }
                    return;
                }
                // getIntValue reads fromType as an int; any value other than 0, 1 or 2 matches no
                // branch, so nothing starts and the callback is not invoked.
                if(data.getIntValue("fromType")==0){
                    //出险报告页面
                    Intent intent = new Intent(mWXSDKInstance.getContext(), PdfViewerXcActivity.class);
                    // This screen reads the key "path" rather than extra_path.
                    intent.putExtra("path", data.getString("path"));
                    if (data.containsKey("naviTitle") && !TextUtils.isEmpty(data.getString("naviTitle"))) {
                        intent.putExtra("extra_title", data.getString("naviTitle"));
                    }

                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
                }else if(data.getIntValue("fromType")==1){
                    //摘要样例
                    Intent intent = new Intent(mWXSDKInstance.getContext(), PdfViewerXcTabActivity.class);
                    intent.putExtra("pathDetail", data.getString("pathDetail"));
                    intent.putExtra("pathSimple", data.getString("pathSimple"));

                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
                } else if(data.getIntValue("fromType")==2){
                    //出险维修样例
                    Intent intent = new Intent(mWXSDKInstance.getContext(), PdfViewerXcTabsMaintenanceActivity.class);
                    // The remaining paths and tab flags are passed through as given; getIntValue
                    // and getBooleanValue turn missing keys into 0 and false.
                    intent.putExtra("pathDetail", data.getString("pathDetail"));
                    intent.putExtra("pathSimple", data.getString("pathSimple"));
                    intent.putExtra("pathUrlMaintance", data.getString("pathUrlMaintance"));
                    intent.putExtra("pathUrlBattery", data.getString("pathUrlBattery"));
                    intent.putExtra("curTab", data.getIntValue("curTab"));
                    intent.putExtra("isHasTabs", data.getBooleanValue("isHasTabs"));
                    intent.putExtra("isHasTabsMaintance", data.getBooleanValue("isHasTabsMaintance"));
                    intent.putExtra("isHasTabsBattery", data.getBooleanValue("isHasTabsBattery"));
                    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
                }
            }


        } catch (Exception e) {


            // Any exception thrown while building or starting an intent is reported with string
            // code "2" and the exception message.
            if (callback != null) {

                JSONObject callback_data = new JSONObject();
                callback_data.put("code", "2");
                callback_data.put("msg", e.getMessage());
                callback.invoke(callback_data);

            }


        }

    }


    @JSMethod(uiThread = true)
    public void openDasoucheAuth(JSONObject data, JSCallback jsCallback) {

        // Replaces the shared callback, which callbackMessage uses on failure; a successful start
        // reports nothing.
        callback = jsCallback;

        if (mWXSDKInstance == null || !(mWXSDKInstance.getContext() instanceof Activity)) {

            return;

        }

        try{
            Intent intent = new Intent();
            intent.setPackage(data.getString("packageName"));
            intent.setData(
                    new Uri.Builder()
                            .scheme(data.getString("scheme"))
                            .authority(data.getString("authority"))
                            .path(data.getString("path"))
                            .appendQueryParameter("appLogo",data.getString("appLogo"))
                            .appendQueryParameter("appName",data.getString("appName"))
                            .appendQueryParameter("channel",data.getString("channel"))
                            .appendQueryParameter("package",data.getString("package"))
                            .build()
            );
            ((Activity)mWXSDKInstance.getContext()).startActivity(intent);
        }catch (Exception e) {
            // Any exception, including one from a null data object, ends up here with numeric code
            // 1, unlike the string codes pdfViewAction sends.
            callbackMessage(1, "用户可能未安装APP" + e.getMessage());
        }

    }


    /**
     * Public and static so other classes can report through the most recent JS callback; it does
     * nothing if no JS method has stored one yet, and code is put as a number.
     */
    public static void callbackMessage(int code, String msg) {
        if (callback != null) {
            JSONObject reMap = new JSONObject();
            reMap.put("code", code);
            reMap.put("msg", msg);
            callback.invoke(reMap);
        }
    }
}
