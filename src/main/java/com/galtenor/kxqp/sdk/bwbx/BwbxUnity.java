package com.galtenor.kxqp.sdk.bwbx;

import android.util.Log;

/** unity平台处理类 */
public class BwbxUnity {

    public static final String TAG = "BwbxUnity";
    private static BwbxUnity sInstance = null;
    private boolean recordMode = false;

    public static synchronized BwbxUnity getInstance() {
        if(sInstance == null)
            sInstance = new BwbxUnity();

        return sInstance;
    }

    /**
     * A missing file of the list gives the path of its downloaded copy; in record mode the name is
     * recorded; otherwise null, so the engine keeps its own file.
     */
    public static String postDataProcessUnity(String filename) {
        try {
            if (BwbxUtil.DEBUG)
                Log.d(TAG, "postDataProcessUnity filename=" + filename);
            BwbxUnity inst = BwbxUnity.getInstance();
            // Names starting with '/' are never redirected; only relative names found missing are.
            // An empty filename throws at charAt and ends as null through the catch.
            if (!inst.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                return BwbxUtil.getMissingFile(filename);
            } else if (inst.isRecordMode()) {
                BwbxUtil.doRecord(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isRecordMode() {
        return recordMode;
    }

    public void setRecordMode(boolean recordMode) {
        this.recordMode = recordMode;
    }
}
