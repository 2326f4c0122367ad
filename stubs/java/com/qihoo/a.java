package com.qihoo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Stand-in for the 360 SDK's installer: hands a downloaded package to the system installer. */
public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    public void a(Context context, com.qihoo.c.a.a info) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(info.m)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
