/*
 * Exposes a serial-attached UHF RFID reader to uni-app JavaScript as a set of @UniJSMethod calls.
 * Each call answers through an optional UniJSCallback with a fastjson JSONObject or a list, and
 * some also return a value to Java callers. All calls share one Reader, which initReader opens on
 * /dev/ttyS1 after power-up and closeReader closes, so initReader has to come first. Region,
 * antenna power, Q, session, protocol, tag filter and the embedded-data window are written with
 * ParamSet and read back with ParamGet on that same reader, so an earlier setting can change what
 * later reads return. Tags are gathered either synchronously (StartInventorys, GetTagData) or
 * through the asynchronous buffer (AsyncStartInventory, then repeated AsyncGetTagData, then
 * AsyncstopReader), and single-tag read, write, lock and kill calls sit beside them.
 */
package com.example.uhflibary;

import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.uhf.api.cls.BackReadOption;
import com.uhf.api.cls.Reader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UHFUntilModule extends UniModule {

    /**
     * Every method uses this one instance and the field is never reassigned, so initReader and
     * closeReader open and close the same object.
     */
    private Reader mReader = new Reader();
    /**
     * Passed with ants.length (1) to AsyncStartReading and TagInventory_Raw, so each inventory
     * here uses antenna 1 only. setPower configures antid 1 to match.
     */
    private final int[] ants = {1};
    BackReadOption m_BROption = new BackReadOption();
    private List<JSONObject> cumulativeTagDataList = new ArrayList<>();
    //读功率
    private int rPower = 0;
    //写功率
    private int wPower = 0;
    /**
     * Gate for logPrint. A static boolean starts false, so messages sent to logPrint are dropped
     * unless DEBUG is set to true.
     */
    private static boolean DEBUG;

    /**
     * Must run before the other reader methods. The callback's "code" holds the READER_ERR name
     * from InitReader_Notype, and the same enum is returned. The "message" text is constant, so
     * the outcome has to be judged from "code".
     */
    @UniJSMethod
    public Reader.READER_ERR initReader(UniJSCallback callback) {
        // Power-up comes before InitReader_Notype opens the port. The device path and the second
        // argument are fixed, so using another port requires changing this code.
        PLoPower.oPowerUp();

        // 初始化读写器
        Reader.READER_ERR err = mReader.InitReader_Notype("/dev/ttyS1", 1);

        // 创建JSON对象来存储返回信息
        JSONObject response = new JSONObject();
        // If put throws a JSONException, it is only logged, and the callback is still invoked with
        // whatever keys were stored before the failure.
        if (callback != null) {
            try {
                response.put("code", err.toString());
                response.put("message", "Reader initialized successfully");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.invoke(response);
        }

        return err;
    }

    /**
     * Sets the custom parameter "Reader/Ex10fastmode", starts asynchronous reading on ants, then
     * drains the tag buffer once. Unlike AsyncGetTagData, the callback list holds raw TAGINFO
     * objects, not JSON. Entries whose AsyncGetNextTag fails are skipped, so the list can be
     * shorter than the count. No stop call is made here; AsyncstopReader is the matching call.
     */
    @UniJSMethod
    public void AsyncStartReader(UniJSCallback callback) {
        // 开始异步读取
        List<Object> tagDataList = new ArrayList<>(); // 用于存储标签数据的列表

        // 设置标签返回数据
        Reader.CustomParam_ST ctmst = mReader.new CustomParam_ST();
        ctmst.ParamName = "Reader/Ex10fastmode";

        // 设置启用
        byte enable = 1;
        // Layout of the 22 bytes: index 0 is the enable flag, index 1 is the count 20, and indexes
        // 2..21 hold the values 0..19. That gives 2 + 20 = 22, so changing the count also means
        // resizing the array.
        byte[] parambuf = new byte[22];
        parambuf[0] = enable;
        // 设置20个字节返回
        parambuf[1] = 20;
        // 依次填充参数字节 0~19
        for (int i = 0; i < 20; i++) {
            parambuf[i + 2] = (byte) i;
        }
        ctmst.ParamVal = parambuf;
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, ctmst);

        mReader.AsyncStartReading(ants, ants.length, 0);

        // One-element array used as an out-parameter, because AsyncGetTagCount writes the count
        // into tagCount[0].
        int[] tagCount = {0}; // 存储标签数量
        Reader.READER_ERR returnCode = mReader.AsyncGetTagCount(tagCount);  // 获取缓冲区的标签数量
        if (returnCode == Reader.READER_ERR.MT_OK_ERR && tagCount[0] > 0) {
            for (int i = 0; i < tagCount[0]; i++) {
                // A fresh TAGINFO is needed on each pass because every one is stored in the list;
                // reusing a single object would make all entries the same instance.
                Reader.TAGINFO tagInfo = mReader.new TAGINFO();
                if (mReader.AsyncGetNextTag(tagInfo) == Reader.READER_ERR.MT_OK_ERR) {
                    // 将标签数据添加到列表中
                    tagDataList.add(tagInfo);
                }
            }
        }
        // 返回标签数据列表
        if (callback != null) {
            callback.invoke(tagDataList);
        }
    }

    /**
     * Applies the same custom parameter as AsyncStartReader, clears the embedded-data setting,
     * then starts reading without draining anything. Tags are collected later by polling
     * AsyncGetTagData, and AsyncstopReader ends the reading. The AsyncStartReading result is both
     * sent as "code" and returned.
     */
    @UniJSMethod
    public Reader.READER_ERR AsyncStartInventory(UniJSCallback callback) {

        // 设置标签返回数据
        Reader.CustomParam_ST ctmst = mReader.new CustomParam_ST();
        ctmst.ParamName = "Reader/Ex10fastmode";

        // 设置启用
        byte enable = 1;
        // Same byte layout as in AsyncStartReader: the flag, the count 20, then the values 0..19.
        byte[] parambuf = new byte[22];
        parambuf[0] = enable;
        // 设置20个字节返回
        parambuf[1] = 20;
        // 依次填充参数字节 0~19
        for (int i = 0; i < 20; i++) {
            parambuf[i + 2] = (byte) i;
        }
        ctmst.ParamVal = parambuf;
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, ctmst);

        // 清除tag附带的数据
        // Passing null clears the embedded-data setting left by StartInventorys or GetTagData.
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, null);

        // 使用mReader进行异步读取
        Reader.READER_ERR readerErr = mReader.AsyncStartReading(ants, ants.length, 0);

        // 创建一个 JSON 对象来存储返回信息
        JSONObject response = new JSONObject();

        // 将错误代码添加到返回信息中
        if (callback != null) {
            // "message" is fixed text, while "code" carries the actual AsyncStartReading result,
            // such as a non-OK name when reading did not start.
            try {
                response.put("code", readerErr.toString());
                response.put("message", "Inventory started successfully");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.invoke(response);
        }

        return readerErr;
    }

    /**
     * Polls the asynchronous buffer after AsyncStartInventory: it reads the count, pulls that many
     * entries with AsyncGetNextTag, and reports each as {"epc": hex string}. A failed pull is
     * logged and left out, so 5 counted tags with one failure give a list of 4.
     */
    @UniJSMethod
    public void AsyncGetTagData(UniJSCallback callback) {
        int[] tagCount = {0}; // 用于存储标签数量

        // 使用 AsyncGetTagCount 获取标签数量
        Reader.READER_ERR readerErr = mReader.AsyncGetTagCount(tagCount);

        // 如果获取标签数量成功
        if (readerErr == Reader.READER_ERR.MT_OK_ERR) {
            // With no tags, or when the count fails, the callback gets an empty list.
            if (tagCount[0] > 0) {
                // 创建用于存储标签数据的 JSON 列表
                List<JSONObject> tagDataList = new ArrayList<>();

                // 获取每个标签的数据
                for (int i = 0; i < tagCount[0]; i++) {
                    Reader.TAGINFO taginfo = mReader.new TAGINFO();
                    readerErr = mReader.AsyncGetNextTag(taginfo); // 获取下一个标签

                    if (readerErr == Reader.READER_ERR.MT_OK_ERR) {
                        // 将标签数据转换为 JSON 对象并添加到列表中
                        JSONObject jsonTag = new JSONObject();
                        try {
                            // Only the EPC is reported, which fits the embedded-data setting that
                            // AsyncStartInventory cleared.
                            jsonTag.put("epc", Reader.bytes_Hexstr(taginfo.EpcId));
                            tagDataList.add(jsonTag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 处理获取下一个标签时的错误
                        Log.e("RFIDReader", "Failed to get next tag: " + readerErr.toString());
                    }
                }

                // 返回标签数据
                if (callback != null) {
                    callback.invoke(tagDataList);
                }
            } else {
                // 没有标签
                Log.i("RFIDReader", "No tags found");
                if (callback != null) {
                    callback.invoke(new ArrayList<>());
                }
            }
        } else {
            // 处理获取标签数量时的错误
            Log.e("RFIDReader", "Failed to get tag count: " + readerErr.toString());
            if (callback != null) {
                callback.invoke(new ArrayList<>());
            }
        }
    }

    /**
     * Synchronous inventory. It sets the embedded-data window, runs TagInventory_Raw on ants with
     * a delay of 50, then reads each counted tag with GetNextTag. The callback receives
     * {"tagDataList": [...], "error": name}, and each entry has "epc" and "tid" as hex strings,
     * with "tid" taken from taginfo.EmbededData.
     */
    @UniJSMethod
    public void StartInventorys(UniJSCallback callback) {
        int[] tagCount = {0};

        // 设置标签返回数据
        Reader.EmbededData_ST edst = mReader.new EmbededData_ST();
        // The window covers bank 2 from address 0 for 0x10 = 16 bytes. GetTagData sets the same
        // window with 8 bytes, so whichever of the two ran last decides the length of "tid".
        edst.startaddr = 0x0000;
        edst.bank = 2;
        edst.bytecnt = 0x10;
        edst.accesspwd = null;
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, edst);
        short delaytime = 50;
        // TagInventory_Raw writes the number of tags found into tagCount[0], and that count is
        // used only when the call returns MT_OK_ERR.
        Reader.READER_ERR readerErr = mReader.TagInventory_Raw(ants, ants.length, delaytime, tagCount);
        // 如果获取标签数量成功
        if (readerErr == Reader.READER_ERR.MT_OK_ERR) {
            // With no tag, or when the inventory fails, tagDataList is empty and "error" tells which.
            if (tagCount[0] > 0) {
                // 创建用于存储标签数据的 JSON 列表
                List<JSONObject> tagDataList = new ArrayList<>();

                // 获取每个标签的数据
                for (int i = 0; i < tagCount[0]; i++) {
                    Reader.TAGINFO taginfo = mReader.new TAGINFO();
                    // GetNextTag is used here rather than AsyncGetNextTag because the tags come
                    // from the synchronous TagInventory_Raw above.
                    readerErr = mReader.GetNextTag(taginfo); // 获取下一个标签

                    if (readerErr == Reader.READER_ERR.MT_OK_ERR) {
                        // 将标签数据转换为 JSON 对象并添加到列表中
                        JSONObject jsonTag = new JSONObject();
                        try {
                            jsonTag.put("epc", Reader.bytes_Hexstr(taginfo.EpcId));
                            jsonTag.put("tid", Reader.bytes_Hexstr(taginfo.EmbededData));
                            tagDataList.add(jsonTag);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 处理获取下一个标签时的错误
                        Log.e("RFIDReader", "Failed to get next tag: " + readerErr.toString());
                    }
                }

                // 返回标签数据
                if (callback != null) {
                    JSONObject response = new JSONObject();
                    try {
                        // The literal "MT_OK_ERR" is written instead of readerErr, because
                        // readerErr now holds the last GetNextTag result, which may be the error
                        // of one skipped tag.
                        response.put("tagDataList", tagDataList);

                        // 成功消息
                        response.put("error", "MT_OK_ERR");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.invoke(response);
                }
            } else {
                // 没有标签
                Log.i("RFIDReader", "No tags found");
                if (callback != null) {
                    JSONObject response = new JSONObject();
                    response.put("tagDataList", new ArrayList<>());
                    // On this path readerErr is still the MT_OK_ERR from TagInventory_Raw, so the
                    // empty list arrives with "MT_OK_ERR".
                    response.put("error", readerErr.toString());
                    callback.invoke(response);
                }
            }
        } else {
            // 处理获取标签数量时的错误
            Log.e("RFIDReader", "Failed to get tag count: " + readerErr.toString());
            if (callback != null) {
                JSONObject response = new JSONObject();
                // The failing READER_ERR name from TagInventory_Raw is passed through together
                // with an empty list.
                response.put("tagDataList", new ArrayList<>());
                response.put("error", readerErr.toString());
                callback.invoke(response);
            }
        }
    }

    /**
     * Ends reading started by AsyncStartReader or AsyncStartInventory. The AsyncStopReading result
     * is not reported, so the response holds only a fixed message.
     */
    @UniJSMethod
    public void AsyncstopReader(UniJSCallback callback) {
        // 停止异步读取
        mReader.AsyncStopReading();

        // 创建一个 JSON 对象来存储返回信息
        JSONObject response = new JSONObject();

        // 将成功消息添加到返回信息中
        try {
            response.put("message", "Inventory stopped successfully");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.invoke(response);
        }
    }

    /**
     * Sets an 8-byte embedded-data window (bank 2, address 0) and reads a single entry with
     * GetNextTag. It runs no inventory of its own, unlike StartInventorys, which calls
     * TagInventory_Raw first. The callback gets a list with one {"epc","tid"} object, or an empty
     * list when GetNextTag fails.
     */
    @UniJSMethod
    public void GetTagData(UniJSCallback callback) {
        // 设置标签返回数据
        Reader.EmbededData_ST edst = mReader.new EmbededData_ST();
        edst.startaddr = 0x0000;
        edst.bank = 2;
        edst.bytecnt = 0x08;
        edst.accesspwd = null;
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, edst);

        // 用于存储标签数据的列表
        List<Object> tagDataList = new ArrayList<>();
        // 创建用于存储标签信息的 TAGINFO 对象
        Reader.TAGINFO taginfo = mReader.new TAGINFO();

        // 获取下一个标签
        Reader.READER_ERR readerErr = mReader.GetNextTag(taginfo);

        if (readerErr == Reader.READER_ERR.MT_OK_ERR) {
            // 将标签数据转换为 JSON 对象并添加到列表中
            try {
                JSONObject jsonTag = new JSONObject();
                jsonTag.put("epc", Reader.bytes_Hexstr(taginfo.EpcId)); // EPC Id 的十六进制字符串
                jsonTag.put("tid", Reader.bytes_Hexstr(taginfo.EmbededData)); // Embedded Data 的十六进制字符串
                tagDataList.add(jsonTag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 处理获取下一个标签时的错误
            Log.e("RFIDReader", "Failed to get next tag: " + readerErr.toString());
        }

        // 返回标签数据
        if (callback != null) {
            callback.invoke(tagDataList);
        }
    }

    // 静态方法用于打印日志
    static void logPrint(String msg) {
        if (DEBUG) {
            Log.i("UHFRManager", msg);
        }
    }

    /**
     * Reads no tags, despite the name. It only installs a tag filter built from JSON {mbank,
     * startaddr, len, fdata, matching} and reports the ParamSet result as "error". recoveryFilter
     * is the call that removes the filter by passing null.
     */
    @UniJSMethod
    public void getTagDataByFilter(JSONObject jsonObject, UniJSCallback callback) {

        // 解析传入的 JSONObject 参数
        try {
            // 提取传入的 JSON 参数
            int mbank = jsonObject.getInteger("mbank");
            // Each getInteger or getBoolean result is unboxed to a primitive, so a missing key
            // throws NullPointerException, which the JSONException catch does not handle. len must
            // therefore be present, yet the filter length comes from fdata.
            int startaddr = jsonObject.getInteger("startaddr");
            int len = jsonObject.getInteger("len");
            // fdata arrives as a JSON array and is converted to bytes, and its element count sets
            // flen below.
            byte[] fdata = jsonObject.getJSONArray("fdata").toJavaObject(byte[].class);
            boolean matching = jsonObject.getBoolean("matching");

            // 设置 TagFilter_ST 对象
            Reader.TagFilter_ST tagfilter = mReader.new TagFilter_ST();
            tagfilter.fdata = fdata;  // 设置过滤数据
            tagfilter.bank = mbank;  // 设置 bank
            tagfilter.startaddr = startaddr;  // 设置起始地址
            // The length is in bits: a 4-byte fdata gives flen = 32, so a filter always covers
            // whole bytes.
            tagfilter.flen = fdata.length * 8; // 设置过滤数据长度（位）

            // 设置是否匹配
            if (matching) {
                tagfilter.isInvert = 0;  // 正常匹配
            } else {
                tagfilter.isInvert = 1;  // 反向匹配
            }

            // 设置 Tag Filter
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, tagfilter);

            // 创建返回的 JSON 对象
            JSONObject response = new JSONObject();
            response.put("error", errorCode.toString());

            // 返回结果到 JavaScript 回调
            if (callback != null) {
                callback.invoke(response);
            }
        } catch (JSONException e) {
            // 处理 JSON 解析错误
            e.printStackTrace();
            // 返回错误信息到 JavaScript
            JSONObject errorResponse = new JSONObject();
            // Only JSONException is caught here, and its message is appended so the JS side sees
            // the parse error text.
            errorResponse.put("error", "Error parsing parameters: " + e.getMessage());
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * Passes null for MTR_PARAM_TAG_FILTER, undoing getTagDataByFilter, and returns the ParamSet
     * result name as "error".
     */
    @UniJSMethod
    public void recoveryFilter(UniJSCallback callback) {
        // 清除过滤器
        Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, null);

        // 创建一个JSONObject来返回结果
        JSONObject result = new JSONObject();

        // 使用put方法将错误代码添加到JSON对象中
        result.put("error", errorCode.toString());

        // 如果有回调函数，则调用它
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Closes mReader but keeps the same object in the field, and initReader reuses it on the next
     * open. Power is not switched off here; oPowerDown is a separate call. The response carries
     * only a fixed message.
     */
    @UniJSMethod
    public void closeReader(UniJSCallback callback) {
        // 关闭读写器并释放资源
        mReader.CloseReader();

        // 创建 JSON 对象来存储返回信息
        JSONObject response = new JSONObject();

        // 将成功消息添加到返回信息中
        try {
            response.put("message", "Reader closed successfully");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            // 使用`UniJSCallback`回传给JS层
            callback.invoke(response);
        }
    }

    /**
     * Reads 6 blocks from bank 2 at address 0 on antenna 1 with a 4-byte access password array and
     * a timeout of 1000, and takes nothing from the caller. Blocks are 2 bytes, so data holds 6 ×
     * 2 = 12 bytes, reported in hex as "data". It differs from GetTagData only in letter case, and
     * that method returns EPC plus embedded data instead.
     */
    @UniJSMethod
    public Reader.READER_ERR getTagData(UniJSCallback callback) {
        // 初始化参数
        int ant = 1;
        // A char is used because GetTagData takes the bank as a char. 0x02 is the same bank number
        // the embedded-data windows use.
        char bank = 0x02;
        int address = 0;
        int blkcnt = 6;
        byte[] data = new byte[blkcnt * 2]; // 每个块2字节
        byte[] accesspasswd = new byte[4]; // 访问密码为4字节
        short timeout = 1000; // 超时时间1000ms

        // 打印参数
        System.out.println("参数 ant: " + ant);
        // These lines print to standard output on every call, whatever the value of DEBUG.
        System.out.println("参数 bank: " + bank);
        System.out.println("参数 address: " + address);
        System.out.println("参数 blkcnt: " + blkcnt);
        System.out.println("参数 data: " + Arrays.toString(data));
        System.out.println("参数 accesspasswd: " + Arrays.toString(accesspasswd));
        System.out.println("参数 timeout: " + timeout);

        // 最多读三次
        Reader.READER_ERR result;
        // Trace of the countdown: tries starts at 3, and after failures --tries gives 2, then 1,
        // then 0, which ends the loop. That makes at most three calls, and a success on any of
        // them stops at once.
        int tries = 3;
        do {
            // Up to three tries; the last result is reported.
            result = mReader.GetTagData(ant, bank, address, blkcnt, data, accesspasswd, timeout);
            if (result != Reader.READER_ERR.MT_OK_ERR) {
                logPrint("getTagData, GetTagData result: " + result.toString());
            }
        } while (result != Reader.READER_ERR.MT_OK_ERR && --tries > 0);

        // 创建JSONObject来存储结果
        JSONObject resultJson = new JSONObject();
        // "data" is present only when the read succeeded.
        resultJson.put("error", result.toString());

        // 如果成功，将数据转换为字符串并添加到JSON对象中
        if (result == Reader.READER_ERR.MT_OK_ERR) {
            // data is converted only after a success, so the buffer from a failed read is never
            // exposed.
            resultJson.put("data", Reader.bytes_Hexstr(data));
        }

        // 回调
        if (callback != null) {
            callback.invoke(resultJson);
        }

        return result;
    }

    /**
     * Takes {ant, bank, address, data, datalen, accesspasswd, timeout} from JSON. The integer and
     * short values are unboxed, so a missing numeric key throws NullPointerException before any
     * write. The last WriteTagData result is sent as "error" and also returned.
     */
    @UniJSMethod
    public Reader.READER_ERR writeTagData(JSONObject jsonObject, UniJSCallback callback) {
        // 从jsonObject中提取参数
        int ant = jsonObject.getInteger("ant");
        // The bank number, as getTagData passes 0x02.
        char bank = (char) jsonObject.getInteger("bank").intValue();
        int address = jsonObject.getInteger("address");
        byte[] data = jsonObject.getBytes("data");
        int datalen = jsonObject.getInteger("datalen");
        byte[] accesspasswd = jsonObject.getBytes("accesspasswd");
        short timeout = jsonObject.getShort("timeout");
        // 写入标签数据，最多三次
        Reader.READER_ERR errorCode;
        int tries = 3;
        do {
            // Same rule as getTagData: up to three tries, and the last result is reported.
            errorCode = mReader.WriteTagData(ant, bank, address, data, datalen, accesspasswd, timeout);
            // Failures from intermediate attempts are visible only when DEBUG is true; the reply
            // carries just the last one.
            if (errorCode != Reader.READER_ERR.MT_OK_ERR) {
                logPrint("WriteTagData, WriteTagData result: " + errorCode.toString());
            }
        } while (errorCode != Reader.READER_ERR.MT_OK_ERR && --tries > 0);

        // 创建JSON对象来存储返回的信息
        JSONObject result = new JSONObject();
        result.put("error", errorCode.toString());

        // 如果有回调函数，则调用它
        if (callback != null) {
            // 使用`UniJSCallback`回传给JS层
            callback.invoke(result);
        }

        // 返回错误码
        return errorCode;
    }

    /**
     * Reads ant, lockobjectValue, locktypeValue, accesspasswd and timeout from JSON, then calls
     * LockTag once with no retry. The narrowing casts keep only the low bits, so a lockobjectValue
     * of 300 becomes (byte) 44.
     */
    @UniJSMethod
    public Reader.READER_ERR lockTag(JSONObject jsonObject, UniJSCallback callback) {
        // 获取参数
        int ant = jsonObject.getInteger("ant");
        int lockobject = jsonObject.getInteger("lockobjectValue");
        int locktype = jsonObject.getInteger("locktypeValue");
        byte[] accesspasswd = jsonObject.getBytes("accesspasswd");
        short timeout = jsonObject.getShort("timeout");


        // 调用 LockTag 来锁定标签
        Reader.READER_ERR errorCode = mReader.LockTag(ant, (byte) lockobject, (short) locktype, accesspasswd, timeout);
        if (errorCode != Reader.READER_ERR.MT_OK_ERR) {
            logPrint("lockTag, lockTag result: " + errorCode.toString());
        }

        // 创建JSON对象来返回结果
        JSONObject result = new JSONObject();
        result.put("error", errorCode.toString());

        // 回调
        if (callback != null) {
            callback.invoke(result);
        }

        // 返回错误码
        return errorCode;
    }

    /**
     * Makes a single KillTag call with the password from JSON, with no retry, and the result name
     * goes to "error" and is returned. A missing ant or timeout throws NullPointerException when
     * unboxed.
     */
    @UniJSMethod
    public Reader.READER_ERR killTag(JSONObject jsonObject, UniJSCallback callback) {
        // 获取参数
        int ant = jsonObject.getInteger("ant");
        byte[] killpasswd = jsonObject.getBytes("killpasswd");
        short timeout = jsonObject.getShort("timeout");


        // 调用 KillTag 来杀死标签
        Reader.READER_ERR errorCode = mReader.KillTag(ant, killpasswd, timeout);
        if (errorCode != Reader.READER_ERR.MT_OK_ERR) {
            logPrint("killTag, killTag result: " + errorCode.toString());
        }

        // 创建JSON对象来返回结果
        JSONObject result = new JSONObject();
        result.put("error", errorCode.toString());

        // 回调
        if (callback != null) {
            callback.invoke(result);
        }

        // 返回错误码
        return errorCode;
    }

    /**
     * Reads the frequency region into a one-element array. On success the callback gets {"region":
     * constant} and the constant is returned. On failure it gets {"error": name} and null is
     * returned, so Java callers must check for null. The value is the Region_Conf constant itself,
     * not the 0–3 code that setRegion accepts.
     */
    @UniJSMethod
    public Reader.Region_Conf getRegion(UniJSCallback callback) {
        Reader.Region_Conf[] pregion = new Reader.Region_Conf[1];
        Reader.READER_ERR errorCode = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, pregion);
        if (errorCode == Reader.READER_ERR.MT_OK_ERR) {
            // 将 pregion 添加到 JSONObject 中
            JSONObject result = new JSONObject();
            result.put("region", pregion[0]);
            // 回调
            if (callback != null) {
                callback.invoke(result);
            }
            // The early return stops the error response below from also being sent, so the
            // callback fires only once.
            return pregion[0];

        } else {
            logPrint("getRegion, ParamGet MTR_PARAM_FREQUENCY_REGION result: " + errorCode.toString());
        }

        // 创建 JSONObject 用于存储错误请求
        JSONObject errorResponse = new JSONObject();
        errorResponse.put("error", errorCode.toString());

        // 执行回调，返回错误信息
        if (callback != null) {
            callback.invoke(errorResponse);
        }
        return null;
    }

    /**
     * Maps an integer code to Region_Conf: 0 is RG_PRC, 1 is RG_NA, 2 is RG_EU3 and 3 is RG_OPEN.
     * Any other number, such as 7 or -1, falls to RG_PRC with no error response.
     */
    @UniJSMethod
    public void setRegion(JSONObject jsonObject, UniJSCallback callback) {
        try {
            int region = jsonObject.getInteger("region");
            Reader.Region_Conf rgConf;
            switch (region) {
                case 0:
                    rgConf = Reader.Region_Conf.RG_PRC; // 设置为 RG_PRC
                    break;
                case 1:
                    rgConf = Reader.Region_Conf.RG_NA; // 设置为 RG_NA
                    break;
                case 2:
                    rgConf = Reader.Region_Conf.RG_EU3; // 设置为 RG_EU3
                    break;
                case 3:
                    rgConf = Reader.Region_Conf.RG_OPEN; // 设置为 RG_OPEN
                    break;
                default:
                    rgConf = Reader.Region_Conf.RG_PRC; // 默认情况
            }
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, rgConf);

            // 将错误代码添加到结果 JSON 对象
            JSONObject result = new JSONObject();
            result.put("error", errorCode.toString());

            // 回调
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (JSONException e) {
            // 处理 JSON 解析错误
            e.printStackTrace();
            // 返回错误信息到 JavaScript
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", "Error parsing parameters: " + e.getMessage());
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * readPower and writePower are whole numbers scaled by 100 before sending, so 26 becomes 2600,
     * and getPower divides by 100 to undo this. rPower and wPower keep the requested values even
     * when ParamSet fails. The short cast wraps inputs above 327: 328 × 100 = 32800 becomes
     * -32736.
     */
    @UniJSMethod
    public void setPower(JSONObject jsonObject, UniJSCallback callback) {
        try {
            rPower = jsonObject.getInteger("readPower");
            wPower = jsonObject.getInteger("writePower");

            Reader.AntPowerConf powerarray = mReader.new AntPowerConf();
            // Only one antenna entry, id 1, is configured, in line with ants.
            powerarray.antcnt = 1;
            Reader.AntPower ap = mReader.new AntPower();
            ap.antid = 1;
            ap.readPower = (short) (rPower * 100);
            ap.writePower = (short) (wPower * 100);
            powerarray.Powers[0] = ap;
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, powerarray);

            // 将错误代码添加到结果 JSON 对象
            JSONObject result = new JSONObject();
            result.put("error", errorCode.toString());

            // 回调
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (JSONException e) {
            // 处理 JSON 解析错误
            e.printStackTrace();
            // 返回错误信息到 JavaScript
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", "Error parsing parameters: " + e.getMessage());
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * Sends the Q value as a one-element int array and replies only {"success": boolean}, without
     * the READER_ERR name. A parse failure also gives false.
     */
    @UniJSMethod
    public void setQValue(JSONObject jsonObject, UniJSCallback callback) {
        try {
            int[] qValue = new int[1];
            qValue[0] = jsonObject.getInteger("qValue");
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, qValue);
            // 将 boolean 结果转换为 JSON 格式
            JSONObject result = new JSONObject();
            result.put("success", errorCode == Reader.READER_ERR.MT_OK_ERR); // 判断 errorCode 是否为成功状态
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // 处理错误并返回错误信息
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("success", false); // 表示失败
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * Accepts exactly "6B", "Gen2", "IPX64" or "IPX256", matched case-sensitively. Any other
     * string is thrown as a JSONException, so it lands in the same {"success": false} reply as a
     * parse error. A missing key gives null, and a switch on a null String throws
     * NullPointerException, which is not caught.
     */
    @UniJSMethod
    public void setProtocol(JSONObject jsonObject, UniJSCallback callback) {
        try {
            Reader.SL_TagProtocol protocol;
            String protocolString = jsonObject.getString("protocol");
            switch (protocolString) {
                case "6B":
                    protocol = Reader.SL_TagProtocol.SL_TAG_PROTOCOL_ISO180006B;
                    break;
                case "Gen2":
                    protocol = Reader.SL_TagProtocol.SL_TAG_PROTOCOL_GEN2;
                    break;
                case "IPX64":
                    protocol = Reader.SL_TagProtocol.SL_TAG_PROTOCOL_IPX64;
                    break;
                case "IPX256":
                    protocol = Reader.SL_TagProtocol.SL_TAG_PROTOCOL_IPX256;
                    break;
                default:
                    throw new JSONException("Invalid protocol");
            }
            Reader.Inv_Potls_ST protocols = mReader.new Inv_Potls_ST();
            // The list holds exactly one protocol with weight 30, and getProtocol reads this list
            // back.
            protocols.potlcnt = 1;
            protocols.potls = new Reader.Inv_Potl[protocols.potlcnt];
            protocols.potls[0] = mReader.new Inv_Potl();
            protocols.potls[0].weight = 30;
            protocols.potls[0].potl = protocol;
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, protocols);

            // 将错误代码添加到结果 JSON 对象
            JSONObject result = new JSONObject();
            result.put("success", errorCode == Reader.READER_ERR.MT_OK_ERR); // 判断 errorCode 是否为成功状态
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // 处理错误并返回错误信息
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("success", false); // 表示失败
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * Follows the same pattern as setQValue: a one-element int array with the session number and a
     * {"success": boolean} reply. The number is passed as given, with no range check here.
     */
    @UniJSMethod
    public void setGen2session(JSONObject jsonObject, UniJSCallback callback) {
        try {
            // 获取 session 值
            int session = jsonObject.getInteger("session");

            // 创建参数数组
            int[] gen2Session = new int[1];
            gen2Session[0] = session; // 设置 session 值

            // 调用 ParamSet 方法，并获取返回值
            Reader.READER_ERR errorCode = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, gen2Session);

            // 创建返回 JSON 对象
            JSONObject response = new JSONObject();
            response.put("success", errorCode == Reader.READER_ERR.MT_OK_ERR); // 判断 errorCode 是否为成功状态

            // 通过回调方法返回结果
            if (callback != null) {
                callback.invoke(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // 处理错误并返回错误信息
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("success", false); // 表示失败
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }


    /**
     * Reads the antenna power table and reports entry 0 only, divided by 100. Integer division
     * truncates, so 2650 gives 26. On failure the callback gets {"error": name} instead of the
     * power keys.
     */
    @UniJSMethod
    public void getPower(UniJSCallback callback) {
        Reader.AntPowerConf powerConf = mReader.new AntPowerConf();
        Reader.READER_ERR errorCode = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, powerConf);

        if (errorCode == Reader.READER_ERR.MT_OK_ERR) {
            int[] powers = new int[2];
            powers[0] = powerConf.Powers[0].readPower / 100;
            powers[1] = powerConf.Powers[0].writePower / 100;

            // 创建 JSONObject 用于存储结果
            JSONObject resultJson = new JSONObject();
            resultJson.put("readPower", powers[0]);
            resultJson.put("writePower", powers[1]);

            // 执行回调，将 JSONObject 返回给 JavaScript
            if (callback != null) {
                callback.invoke(resultJson);
            }
        } else {
            logPrint("getPower, ParamGet MTR_PARAM_RF_ANTPOWER result: " + errorCode.toString());
            // 创建 JSONObject 用于存储错误请求
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", errorCode.toString());

            // 执行回调，返回错误信息
            if (callback != null) {
                callback.invoke(errorResponse);
            }
        }
    }

    /**
     * Maps the reader's protocol list back to the strings setProtocol accepts by comparing enum
     * names. The loop stops at the first entry it recognizes. When none is recognized or ParamGet
     * fails, protocolString stays null, and null is what gets reported and returned.
     */
    @UniJSMethod
    public String getProtocol(UniJSCallback callback) {
        // 调用 ParamGet 方法以获取当前协议配置
        Reader.Inv_Potls_ST protocols = mReader.new Inv_Potls_ST();
        Reader.READER_ERR errorCode = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, protocols);

        // 初始化协议字符串
        String protocolString = null;

        // 检查是否成功获取参数
        if (errorCode == Reader.READER_ERR.MT_OK_ERR) {
            // 遍历所有协议并确定协议字符串
            for (int i = 0; i < protocols.potlcnt; i++) {
                switch (protocols.potls[i].potl.toString()) {
                    case "SL_TAG_PROTOCOL_GEN2":
                        protocolString = "Gen2";
                        break;
                    case "SL_TAG_PROTOCOL_ISO180006B":
                        protocolString = "6B";
                        break;
                    case "SL_TAG_PROTOCOL_IPX64":
                        protocolString = "IPX64";
                        break;
                    case "SL_TAG_PROTOCOL_IPX256":
                        protocolString = "IPX256";
                        break;
                }
                if (protocolString != null) {
                    break; // 找到有效协议后退出循环
                }
            }
        }

        // 创建 JSONObject 用于返回结果
        JSONObject result = new JSONObject();
        result.put("protocol", protocolString);

        // 执行回调
        if (callback != null) {
            callback.invoke(result);
        }

        return protocolString; // 返回协议字符串
    }

    /**
     * The callback reports -1 whenever ParamGet fails. The returned int is the array slot after
     * the call, which is the -1 preset unless ParamGet wrote to it.
     */
    @UniJSMethod
    public int getGen2session(UniJSCallback callback) {
        // 调用 ParamGet 方法以获取当前会话配置
        int[] gen2session = new int[1];
        gen2session[0] = -1; // 默认值
        Reader.READER_ERR errorCode = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, gen2session);

        // 创建 JSONObject 用于返回结果
        JSONObject response = new JSONObject();

        // 检查是否成功获取参数
        if (errorCode == Reader.READER_ERR.MT_OK_ERR) {
            response.put("session", gen2session[0]);
        } else {
            response.put("session", -1);
        }
        // 执行回调
        if (callback != null) {
            callback.invoke(response);
        }
        return gen2session[0]; // 返回会话值
    }

    @UniJSMethod
    public int getQValue(UniJSCallback callback) {
        // 调用 ParamGet 方法以获取当前 Q 值
        int[] qvalue = new int[1];
        qvalue[0] = -1; // 默认值
        Reader.READER_ERR errorCode = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, qvalue);
        // A stored 0xff is turned into -1 before both the reply and the return, so callers see -1
        // for that value as well as for a failed ParamGet.
        if (qvalue[0] == 0xff) {
            qvalue[0] = -1;
        }

        // 创建 JSONObject 用于返回结果
        JSONObject response = new JSONObject();
        // 检查是否成功获取参数
        if (errorCode == Reader.READER_ERR.MT_OK_ERR) {
            response.put("qValue", qvalue[0]);
        } else response.put("qValue", -1);

        // 执行回调
        if (callback != null) {
            callback.invoke(response);
        }

        return qvalue[0]; // 返回 Q 值
    }


    /**
     * Reports the boolean from PLoPower.oPowerDown as "success". It does not close mReader, so
     * closeReader remains a separate call.
     */
    @UniJSMethod
    public void oPowerDown(UniJSCallback callback) {
        // 断电读写器
        boolean isPoweredDown = PLoPower.oPowerDown();

        // 创建 JSONObject 用于返回结果
        JSONObject result = new JSONObject();
        result.put("success", isPoweredDown);

        // 执行回调
        if (callback != null) {
            callback.invoke(result);
        }
    }
}
