/*
 * Hooks for a cocos2d-x game's file checks and reads that either hide missing resources or record
 * which files are used. Each static hook reads the record flag of the lazily created singleton.
 * When the flag is off, a relative name that BwbxUtil.missingHit matches is reported as present,
 * or its content or full path is taken from BwbxUtil.getMissingFile. When the flag is on, names
 * are passed to BwbxUtil.doRecord. The flag starts false and changes only through setRecordMode.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.util.Log;

/** cocos2dx平台处理类 */
public class BwbxCocos {

    public static final String TAG = "BwbxCocos";
    /**
     * Created on first getInstance call; getInstance is synchronized so concurrent hooks share one
     * instance and one record flag.
     */
    private static BwbxCocos sInstance = null;
    private boolean recordMode = false;

    public static synchronized BwbxCocos getInstance() {
        if(sInstance == null)
            sInstance = new BwbxCocos();

        return sInstance;
    }

    public static boolean postCheckProcess(boolean exist, String filename) {
        //如果云手机版文件不存在，并且需要劫持的文件则返回文件存在信息
        if (BwbxUtil.DEBUG)
            Log.d(TAG, "postCheckProcess filename=" + filename
                    + ", old found=" + exist);
        if (filename != null && filename.length() > 0) {
            BwbxCocos inst = BwbxCocos.getInstance();
            // Absolute names (leading '/') are never faked; an existing file is recorded only in
            // record mode.
            if (!exist && !inst.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                exist = true;
            } else if (exist && inst.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postCheckProcess doRecord");
                }
                inst.doRecord(filename);
            }
        }

        return exist;
    }

    /**
     * Returns replacement bytes only for a missing, matched, relative name in normal mode; every
     * other path, including exceptions such as a null or empty name reaching charAt, ends in null.
     */
    public static byte[] postDataProcess(boolean exist, String filename) {
        try {
            if (BwbxUtil.DEBUG)
                Log.d(TAG, "postDataProcess filename=" + filename + " found="
                        + exist);
            BwbxCocos inst = BwbxCocos.getInstance();
            if (!exist && !inst.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                //如果云手机版文件不存在，并且需要劫持的文件则返回文件中内容
                return BwbxUtil.toByteArray(BwbxUtil.getMissingFile(filename));
            } else if (exist && inst.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postDataProcess doRecord");
                }
                inst.doRecord(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike postDataProcess, there is no exist flag, so in record mode every name is recorded and
     * in normal mode every matched relative name is redirected.
     */
    public static String postDataProcessNew(String filename) {
        try {
            if (BwbxUtil.DEBUG)
                Log.d(TAG, "postDataProcessNew filename=" + filename);
            BwbxCocos inst = BwbxCocos.getInstance();
            if (!inst.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                //如果云手机版文件不存在，并且需要劫持的文件则返回文件中内容
                return BwbxUtil.getMissingFile(filename);
            } else if (inst.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postDataProcessNew doRecord");
                }
                inst.doRecord(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Has no leading-'/' check, so an absolute name matched by missingHit is also replaced; null
     * or empty names come back unchanged.
     */
    public static String preFileProcess(String filename) {
        if (BwbxUtil.DEBUG)
            Log.d(TAG, "preFileProcess filename=" + filename);
        if (filename != null && filename.length() > 0) {
            BwbxCocos inst = BwbxCocos.getInstance();
            if (!inst.isRecordMode() && BwbxUtil.missingHit(filename)) {
                //获取需要重定位的文件全路径
                filename = BwbxUtil.getMissingFile(filename);
            } else if (inst.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "preFileProcess doRecord");
                }
                inst.doRecord(filename);
            }
        }
        return filename;
    }

    public void doRecord(String filename) {
        BwbxUtil.doRecord(filename);
    }

    public boolean isRecordMode() {
        return recordMode;
    }

    public void setRecordMode(boolean recordMode) {
        this.recordMode = recordMode;
    }
}
