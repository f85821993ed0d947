/*
 * Wraps one com.uhf.api.cls.Reader for a single antenna. initReader opens it on a serial device,
 * and the inventory methods read tags either synchronously or by starting asynchronous reading and
 * polling it. The other methods read, write, lock and kill tags, or get and set reader parameters.
 * Reader calls report a READER_ERR, which is passed back or turned into a boolean, null or -1, and
 * failures are logged only when DEBUG is on. Tags reach callers either as a list or one at a time
 * through TagDataCallback, and the static power helpers write the same sysfs files as PLoPower.
 */
package com.example.uhflibary;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.util.Log;

import com.uhf.api.cls.Reader;
import com.uhf.api.cls.Reader.READER_ERR;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UHFUntil {
    /**
     * Created in the constructor but not opened until initReader; every other instance method goes
     * through it.
     */
    private Reader mReader;
    /**
     * Private, and nothing in this class assigns it, so logPrint's messages stay off unless this
     * initial value is changed.
     */
    private static boolean DEBUG = false;
    /**
     * Antenna list passed to every inventory call: one antenna with id 1, so the length passed is
     * 1.
     */
    private final int[] ants = new int[] { 1 };
    /**
     * Last values passed to setPower; getPower asks the reader instead of returning these.
     */
    private int rPower = 0;
    private int wPower = 0;
    private Context mContext;
    /**
     * Same sysfs paths as PLoPower, used by the static power helpers below.
     */
    private static final String rst = "/sys/devices/platform/module_power/rfid_rst_3v3";
    private static final String power = "/sys/devices/platform/module_power/vdd_io_host_en";
    private static final String vol33 = "/sys/devices/platform/module_power/rfid_en_3v3";
    private static final String vol5 = "/sys/devices/platform/module_power/rfid_print_5v";

    // 构造函数
    public UHFUntil(Context context) {
        this.mContext = context;
        this.mReader = new Reader();
    }

    /**
     * Opens the reader on /dev/ttyS1 and passes BRate 1 through unchanged; the returned READER_ERR
     * is the only sign of success.
     */
    public Reader.READER_ERR initReader() {
        String devicePath = "/dev/ttyS1";
        int BRate = 1;
        return mReader.InitReader_Notype(devicePath, BRate);
    }
    // 开启异步识别标签
    public List<Reader.TAGINFO> AsyncStartReader() {
        // The list holds only tags already buffered when the count is read, right after reading
        // starts. Reading is left running, and AsyncstopReader stops it.
        List<Reader.TAGINFO> tagInfoList = new ArrayList<>();
        Reader.CustomParam_ST custom_param = mReader.new CustomParam_ST();
        custom_param.ParamName = "Reader/Ex10fastmode";
        // 22-byte value for "Reader/Ex10fastmode": byte 0 is 0x01, byte 1 is 20, and bytes 2 to 21
        // hold 0 to 19.
        byte[] parambuf = new byte[20 + 2];
        parambuf[0] = 0x01;
        parambuf[1] = 20;
        for (int i = 0; i < 20; i++) {
            parambuf[i + 2] = (byte) i;
        }
        custom_param.ParamVal = parambuf;
        // The results of ParamSet and AsyncStartReading are not checked; a failure shows only as a
        // non-OK count or an empty list.
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, custom_param);
        mReader.AsyncStartReading(this.ants, this.ants.length, 0);
        int[] tagCnt = new int[1];

        Reader.READER_ERR err = mReader.AsyncGetTagCount(tagCnt);
        if ((err == Reader.READER_ERR.MT_OK_ERR) && (tagCnt[0] > 0)) {
            // A tag whose AsyncGetNextTag fails is dropped, so the list can be shorter than
            // tagCnt[0].
            for (int k = 0; k < tagCnt[0]; k++) {
                Reader.TAGINFO tagInfo = mReader.new TAGINFO();
                if(mReader.AsyncGetNextTag(tagInfo) == Reader.READER_ERR.MT_OK_ERR){
                    tagInfoList.add(tagInfo);
                }
            }
        }
        return  tagInfoList;
    }




    /**
     * Same fast-mode setup as AsyncStartReader, but it returns right after starting; tags are then
     * collected with AsyncGetTagData, and AsyncstopReader ends reading.
     */
    public Reader.READER_ERR AsyncStartInventory() {
        Reader.CustomParam_ST custom_param = mReader.new CustomParam_ST();
        custom_param.ParamName = "Reader/Ex10fastmode";
        byte[] parambuf = new byte[20 + 2];
        parambuf[0] = 0x01;
        parambuf[1] = 20;
        for (int i = 0; i < 20; i++) {
            parambuf[i + 2] = (byte) i;
        }
        custom_param.ParamVal = parambuf;
        mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, custom_param);
        return this.mReader.AsyncStartReading(this.ants, this.ants.length, 0);
    }
    /**
     * Pulls as many tags as the count reported and hands each to the callback on the calling
     * thread. On an error or a count of 0 the callback is not called, and tags whose fetch fails
     * are skipped.
     */
    public void AsyncGetTagData(TagDataCallback callback) {
        int[] tagCnt = new int[1];
        Reader.READER_ERR err = mReader.AsyncGetTagCount(tagCnt);
        if ((err == Reader.READER_ERR.MT_OK_ERR) && (tagCnt[0] > 0)) {
            for (int k = 0; k < tagCnt[0]; k++) {
                Reader.TAGINFO tagInfo = mReader.new TAGINFO();
                Reader.READER_ERR tagErr= mReader.AsyncGetNextTag(tagInfo);
                if(tagErr == Reader.READER_ERR.MT_OK_ERR){
                    // 使用回调返回数据
                    callback.onTagDataReceived(tagInfo);
                }            }
        }
    }

    public void startInventory(TagDataCallback callback) {
        int[] tagCnt = new int[1];
        // Synchronous inventory over the antenna list, with (short)50 passed through; afterwards
        // GetNextTag pulls tagCnt[0] results one by one.
        Reader.READER_ERR err = mReader.TagInventory_Raw(ants, ants.length, (short)50, tagCnt);
        if ((err == Reader.READER_ERR.MT_OK_ERR) && (tagCnt[0] > 0)) {
            for (int k = 0; k < tagCnt[0]; k++) {
                Reader.TAGINFO tagInfo = mReader.new TAGINFO();
                Reader.READER_ERR tagInfoErr = mReader.GetNextTag(tagInfo);
                if (tagInfoErr == Reader.READER_ERR.MT_OK_ERR) {
                    callback.onTagDataReceived(tagInfo);
                }
            }

        }
    }


    /**
     * 设置过滤功能
     *
     * @param membank 对应的数据区
     * @param addr 开始地址
     * @param len 长度
     * @param data 对应的需要过滤的数据
     * @param isInvert true 时 isInvert 设为 0，false 时设为 1
     */
    public READER_ERR getTagDataByFilter(int membank, int addr, int len,byte[] data,boolean isInvert)
    {
        Reader.TagFilter_ST filter = mReader.new TagFilter_ST();
        filter.fdata = data;
        filter.bank = membank;
        filter.startaddr = addr;
        // The length is counted in bits and taken from data's length, so 4 bytes give flen 32; a
        // null data throws NullPointerException here.
        filter.flen = data.length * 8;
        if(isInvert){
            filter.isInvert = 0;
        }else {
            filter.isInvert = 1;
        }
        READER_ERR er = mReader.ParamSet ( Reader.Mtr_Param.MTR_PARAM_TAG_FILTER,filter );
        if((er != Reader.READER_ERR.MT_OK_ERR)){
            logPrint("getTagDataByFilter, ParamSet MTR_PARAM_TAG_FILTER result: " + er.toString());
        }
        return er;
    }
    public READER_ERR recoveryFilter()
    {
        // Sets MTR_PARAM_TAG_FILTER, the parameter getTagDataByFilter sets, to null, and returns
        // the result without logging.
        return mReader.ParamSet ( Reader.Mtr_Param.MTR_PARAM_TAG_FILTER,null );

    }
    public void CloseReader() {
        this.mReader.CloseReader();
    }

    public void AsyncstopReader(){
        mReader.AsyncStopReading();
    }

    private static void logPrint(String s) {
        if (DEBUG) {
            Log.i("UHFRManager",s);
        }
    }
    public READER_ERR getTagData(int bank,char irq, int data,int data_length, byte[] psd, byte[] fdata,short ftime)
    {
        Reader.READER_ERR er;
        // Up to three tries: it returns MT_OK_ERR, or the last failure when all three fail.
        int tries = 3;
        // tries goes 3, 2, 1: --tries is checked only after a failure, so there are at most three
        // GetTagData calls, and each failure is logged first.
        do {
            er = mReader.GetTagData (bank,irq,data,data_length,psd,fdata,ftime);
            if ((er != Reader.READER_ERR.MT_OK_ERR)){
                logPrint ("getTagData, GetTagData result: " + er.toString());
            }
            if( er == Reader.READER_ERR.MT_OK_ERR )
                break;
        } while (--tries > 0);
        return er;
    }

    public READER_ERR writeTagData(int bank,char irq, int addr,byte[] data,int datalen, byte[] psd,short ftime)
    {
        Reader.READER_ERR er;
        // Same retry rule as getTagData.
        int tries = 3;
        // Three attempts at most, counted the same way as in getTagData.
        do {
            er = mReader.WriteTagData (bank,irq,addr,data,datalen,psd,ftime);
            if ((er != Reader.READER_ERR.MT_OK_ERR))
            {
                logPrint("WriteTagData, WriteTagData result: " + er.toString());
            }
            if( er == Reader.READER_ERR.MT_OK_ERR )
                break;
        } while (--tries > 0);
        return er;
    }

    public READER_ERR lockTag (int pwd, Reader.Lock_Obj lockObj,
                               Reader.Lock_Type lockType, byte[] psd,short ftime)
    {
        // The enum values are narrowed for the native call, to byte for the lock object and short
        // for the lock type; Java casts wrap out-of-range values, so 300 as a byte becomes 44.
        Reader.READER_ERR er = mReader.LockTag (pwd, (byte) lockObj.value(), (short) lockType.value(), psd,ftime);
        if ((er != Reader.READER_ERR.MT_OK_ERR))
        {
            logPrint("lockTag, lockTag result: " + er.toString());
        }
        return er;
    }

    public READER_ERR killTag (int pwd, byte[] kill_pwd,short ftime)
    {
        // A single attempt, unlike getTagData and writeTagData.
        Reader.READER_ERR er = mReader.KillTag (pwd, kill_pwd,ftime);
        if ((er != Reader.READER_ERR.MT_OK_ERR))
        {
            logPrint("killTag, killTag result: " + er.toString());
        }
        return er;
    }

    public Reader.Region_Conf getRegion ()
    {
        // The one-element array is the out-parameter that ParamGet fills; null is returned on any
        // error.
        Reader.Region_Conf[] val = new Reader.Region_Conf[1];
        Reader.READER_ERR er = mReader.ParamGet ( Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION,val);
        if(er == Reader.READER_ERR.MT_OK_ERR){
            return val[0];
        }else{
            logPrint("getRegion, ParamGet MTR_PARAM_FREQUENCY_REGION result: " + er.toString());
        }
        return null;
    }

    public READER_ERR setRegion (Reader.Region_Conf value)
    {
        return mReader.ParamSet ( Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION  , value);
    }

    public READER_ERR setPower (int rPower, int wPower)
    {
        this.rPower = rPower;
        this.wPower = wPower;
        Reader.AntPowerConf antPower = mReader.new AntPowerConf ();
        antPower.antcnt = 1;
        Reader.AntPower data = mReader.new AntPower ();
        data.antid = 1;
        // Powers are sent scaled by 100, so rPower 30 becomes 3000. The short cast wraps above
        // 327: 400 gives 40000, which becomes -25536.
        data.readPower = (short) (100 * rPower);
        data.writePower = (short) (100 * wPower);
        // Only slot 0 is filled, matching antcnt 1 and antid 1.
        antPower.Powers[0] = data;
        return mReader.ParamSet ( Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER    , antPower);
    }

    public  int[] getPower(){
        Reader.AntPowerConf antPower = mReader.new AntPowerConf ();
        Reader.READER_ERR er = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, antPower);
        if(er == Reader.READER_ERR.MT_OK_ERR){
            // Divides back by 100 with integer truncation, so 3050 reads as 30; returns {read,
            // write}, or null on error.
            int rpower=antPower.Powers[0].readPower/100;
            int wpower=antPower.Powers[0].writePower/100;
            return new int[] {rpower,wpower};
        }else{
            logPrint("getPower, ParamGet MTR_PARAM_RF_ANTPOWER result: " + er.toString());
        }
        return null;
    }

    public String getProtocol(){
        String protocol=null;
        Reader.Inv_Potls_ST potlst=mReader.new Inv_Potls_ST();
        Reader.READER_ERR er = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, potlst);
        if(er == Reader.READER_ERR.MT_OK_ERR){
            // Returns the first listed protocol that matches one of the four known names. Entries
            // that don't match are passed over, and null comes back if none match or ParamGet
            // fails.
            for(int i=0;i<potlst.potlcnt;i++){
                protocol=potlst.potls[i].potl.toString();
                if(protocol.equals("SL_TAG_PROTOCOL_GEN2"))
                    return "Gen2";
                else if(protocol.equals("SL_TAG_PROTOCOL_ISO180006B"))
                    return "6B";
                else if(protocol.equals("SL_TAG_PROTOCOL_IPX64"))
                    return "IPX64";
                else if(protocol.equals("SL_TAG_PROTOCOL_IPX256"))
                    return "IPX256";
            }
        }
        return null;
    }

    public boolean setProtocol(String protocolStr){
        Reader.SL_TagProtocol tagprotocol;
        // A switch on a null String throws NullPointerException; any other unknown name returns
        // false before the reader is touched.
        switch (protocolStr){
            case "Gen2":
                tagprotocol=Reader.SL_TagProtocol.SL_TAG_PROTOCOL_GEN2;
                break;
            case "6B":
                tagprotocol=Reader.SL_TagProtocol.SL_TAG_PROTOCOL_ISO180006B;
                break;
            case "IPX64":
                tagprotocol=Reader.SL_TagProtocol.SL_TAG_PROTOCOL_IPX64;
                break;
            case "IPX256":
                tagprotocol=Reader.SL_TagProtocol.SL_TAG_PROTOCOL_IPX256;
                break;
            default:
                return false;
        }
        Reader.Inv_Potls_ST potlst=mReader.new Inv_Potls_ST();
        // Replaces the inventory protocol list with exactly one entry of weight 30.
        potlst.potlcnt=1;
        potlst.potls=new Reader.Inv_Potl[potlst.potlcnt];
        potlst.potls[0]=mReader.new Inv_Potl();
        potlst.potls[0].weight=30;
        potlst.potls[0].potl=tagprotocol;
        Reader.READER_ERR er = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, potlst);
        return er == Reader.READER_ERR.MT_OK_ERR;
    }

    public boolean setGen2session(int session)
    {
        try
        {
            int[] gen2_Session = new int[]{session};
            // An exception from ParamSet becomes false, the same as a non-OK result.
            return mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION,gen2_Session)== Reader.READER_ERR.MT_OK_ERR;

        }
        catch (Exception e)
        {
            return false;
        }
    }
    public int getGen2session()
    {
        // -1 means the read failed; only a successful read's value is returned.
        int[] session = new int[]{-1};
        if(mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION,session)==Reader.READER_ERR.MT_OK_ERR)
        {
            return session[0];
        }
        return -1;
    }

    public int getQValue()
    {
        int[] QValue = new int[]{-1};
        Reader.READER_ERR er = mReader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q,QValue);
        // The 0xff-to--1 mapping runs before the error check, so -1 comes back both for a read of
        // 0xff and for a failed read.
        if (QValue[0]==0xff)
        {
            QValue[0] = -1;
        }
        if(er == Reader.READER_ERR.MT_OK_ERR)
        {
            return QValue[0];
        }
        else
        {
            return -1;
        }
    }

    public boolean setQValue(int QValue)
    {
        int[] Q_Value = new int[]{QValue};
        Reader.READER_ERR er = mReader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q,Q_Value);

        return er == Reader.READER_ERR.MT_OK_ERR;
    }
    /**
     * Always returns true, like PLoPower.oPowerUp.
     */
    public static boolean oPowerUp() {
        panling_power_up();
        return true;
    }

    public static boolean oPowerDown() {
        panling_power_down();
        return true;
    }

    /**
     * Same order and pauses as PLoPower: rst, power, vol33 and vol5, with 100, 20, 20 and 10 ms;
     * an exception ends the sequence early.
     */
    public static void panling_power_up() {
        Log.d(TAG, "panling_power_up:");
        try {
            writeUhfFile(rst, "1".getBytes());
            Thread.sleep(100);
            writeUhfFile(power, "1".getBytes());
            Thread.sleep(20);
            writeUhfFile(vol33, "1".getBytes());
            Thread.sleep(20);
            writeUhfFile(vol5, "1".getBytes());
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    /**
     * Reverse order with 10 ms pauses, and the same early exit on an exception.
     */
    public static void panling_power_down() {
        Log.d(TAG, "panling_power_down:");
        try {
            writeUhfFile(vol5, "0".getBytes());
            Thread.sleep(10);
            writeUhfFile(vol33, "0".getBytes());
            Thread.sleep(10);
            writeUhfFile(power, "0".getBytes());
            Thread.sleep(10);
            writeUhfFile(rst, "0".getBytes());
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bytes straight to the given path; open and write errors are logged and swallowed,
     * so callers cannot tell that a write failed.
     */
    public static void writeUhfFile(String path, byte[] data) {
        try {
            try (FileOutputStream os = new FileOutputStream(path)) {
                os.write(data);
                os.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "-----writeUhfFile-----e1=" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "-----writeUhfFile-----e2=" + e.getMessage());
            e.printStackTrace();
        }
    }
}
