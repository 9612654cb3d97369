package com.talmetec.teleyare.dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.language.Language;

/**
 * Base of the app's dialogs. Each instance has a Dialog of its own holding the subclass's layout,
 * translated, so that subclasses can look their views up in show().
 */
public abstract class BaseDialog {

    protected BaseActivity mActivity;
    protected Dialog mDialog;
    protected Language mLanguage;

    public BaseDialog(BaseActivity activity) {
        mActivity = activity;
        mLanguage = Language.getInstance(activity);
        mDialog = new Dialog(activity);
        // The layouts carry their own titles; the feature must be requested before the content.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = View.inflate(activity, getContentLayoutResId(), null);
        activity.initLanguage(rootView);
        mDialog.setContentView(rootView);
    }

    public void show() {
        mDialog.show();
    }

    public abstract int getContentLayoutResId();
}
