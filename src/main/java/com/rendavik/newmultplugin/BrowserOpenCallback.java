/*
 * Handles the answer to a prompt about the download host: on confirm it opens the download page
 * from HostStateManager through a browser chooser, and on cancel it finishes the activity.
 */
package com.rendavik.newmultplugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.rendavik.newmultplugin.utils.HostStateManager;

class BrowserOpenCallback implements PackageUtils.DownloadHostListener {
    final ForAllActivity activity;
    BrowserOpenCallback(ForAllActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        String downloadPage = HostStateManager.getInstance().getDownloadPage();
        // An empty page shows a toast and returns early, so the activity stays open, unlike every
        // other path here.
        if (downloadPage.equals("")) {
            Toast.makeText(this.activity, "下载链接异常", Toast.LENGTH_LONG).show();
            return;
        }
        Intent action = new Intent();
        action.setAction("android.intent.action.VIEW");
        action.setData(Uri.parse(downloadPage));
        // A null result means no installed app can view the URI; a toast is shown and the activity
        // still finishes.
        if (action.resolveActivity(this.activity.getPackageManager()) != null) {
            Log.i("ROM_DEBUG", "componentName:" + action.resolveActivity(this.activity.getPackageManager()));
            // A chooser makes the user pick a browser rather than using a default.
            this.activity.startActivity(Intent.createChooser(action, "请选择浏览器"));
        } else {
            Toast.makeText(this.activity, "链接错误或无浏览器", Toast.LENGTH_LONG).show();
        }
        this.activity.finish();
    }

    @Override
    public void onCancel() {
        this.activity.finish();
    }
}
