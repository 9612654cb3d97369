/*
 * Shows a custom alert dialog with a title, a message and up to two buttons, built up by chained
 * setter calls. The constructor creates one Dialog from the custom layout. Each setter looks up
 * its view in that layout, then shows and fills it, or hides it when the text is null or empty.
 * Button clicks pass to the caller's listener and then dismiss the dialog. Builder also implements
 * DialogInterface, so listeners receive the builder itself and can cancel or dismiss the dialog
 * through it.
 */
package com.talmetec.teleyare.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talmetec.teleyare.R;

public class AlertDialog {

    /**
     * Every method except create() works on the single mDialog held here, so the setters and
     * show() all act on the same window.
     */
    public static class Builder implements DialogInterface {
        private final Dialog mDialog;
        private final Context mContext;

        public Builder(Context context){
            mContext = context;
            mDialog = new Dialog(mContext);
            // The content view is set in the constructor, so the findViewById calls in every
            // setter find their views whether they run before or after show().
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_alert_custom);
            mDialog.setCanceledOnTouchOutside(true);
        }

        public Builder setTitle(final String title) {
            TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
            // Null and "" are treated alike: the title is set to GONE, so it takes no space in the
            // layout.
            if (title != null && !title.equals("")) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            return this;
        }

        public Builder setCancelable(final boolean cancelable) {
            mDialog.setCancelable(cancelable);

            return this;
        }

        public Builder setMessage(final String message) {
            TextView tvMessage = (TextView) mDialog.findViewById(R.id.tvMessage);
            if (message != null && !message.equals("")) {
                tvMessage.setVisibility(View.VISIBLE);
                // The message is parsed as HTML, so markup in it is rendered styled, and a literal
                // '<' in plain text is read as markup.
                tvMessage.setText(Html.fromHtml(message));
            } else {
                tvMessage.setVisibility(View.GONE);
            }

            return this;
        }

        public Builder setPositiveButton(final String positiveText, final OnClickListener onClickListener) {
            TextView btnPositive = (TextView) mDialog.findViewById(R.id.btnPositive);
            if (positiveText != null && !positiveText.equals("")) {
                btnPositive.setVisibility(View.VISIBLE);
                btnPositive.setText(positiveText);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A null listener is allowed; the click then only dismisses the dialog.
                        if(onClickListener != null)
                            onClickListener.onClick(Builder.this, 0);

                        // Dismissing after the callback means the listener runs while the dialog
                        // is still showing.
                        mDialog.dismiss();
                    }
                });
            } else {
                btnPositive.setVisibility(View.GONE);
            }

            return this;
        }

        public Builder setNegativeButton(final String negativeText, final OnClickListener onClickListener) {
            TextView btnNegative = (TextView) mDialog.findViewById(R.id.btnNegative);
            if (negativeText != null && !negativeText.equals("")) {
                btnNegative.setVisibility(View.VISIBLE);
                btnNegative.setText(negativeText);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(onClickListener != null)
                            onClickListener.onClick(Builder.this, 0);

                        mDialog.dismiss();
                    }
                });
            } else {
                btnNegative.setVisibility(View.GONE);
            }

            return this;
        }

        public void show(){
            mDialog.show();
        }

        public AlertDialog create() {
            return new AlertDialog();
        }

        @Override
        public void cancel() {
            // Dialog.cancel also fires any cancel listener before dismissing, unlike dismiss().
            mDialog.cancel();
        }

        @Override
        public void dismiss() {
            mDialog.dismiss();
        }
    }
}
