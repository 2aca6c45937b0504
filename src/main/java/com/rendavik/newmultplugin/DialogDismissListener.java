/*
 * Finishes the activity reached through owner.activity.activity when any dialog button is clicked.
 */
package com.rendavik.newmultplugin;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final ShowAlertTask owner;

    DialogDismissListener(ShowAlertTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.activity.finish();
    }
}
