package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * Turns the tags that an inventory read into the JSON that the modules send to JS.
 */
public class UHFUtil {
    /** One object per tag: epc, tid, user and rssi (each left out when the reader gave none). */
    public static JSONArray uhfTagListToJson(List<UHFTAGInfo> tags) {
        JSONArray array = new JSONArray();
        for (UHFTAGInfo tag : tags) {
            JSONObject json = new JSONObject();
            json.put("epc", tag.getEPC());
            json.put("tid", tag.getTid());
            json.put("user", tag.getUser());
            json.put("rssi", tag.getRssi());
            array.add(json);
        }
        return array;
    }
}
