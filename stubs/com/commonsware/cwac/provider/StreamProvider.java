package com.commonsware.cwac.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Stand-in for CWAC's StreamProvider, which no registry here serves: it hands on to androidx
 * FileProvider (paths in res/xml/file_paths.xml) and adds the context-free getUriForFile the app
 * calls. The provider opens each file for reading and writing.
 */
public class StreamProvider extends FileProvider {

    private static Context appContext;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        appContext = context.getApplicationContext();
    }

    /**
     * A content Uri for a file in the app's own folders.
     */
    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(appContext, authority, file);
    }
}
