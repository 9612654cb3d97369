package com.talmetec.teleyare.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row: a label with an edit and a delete button after it.
 */
public class EditDeleteView extends LinearLayout {

    public interface EditDeleteViewListener {
        void onEditClick();

        void onDeleteClick();
    }

    private final TextView tvText;
    private EditDeleteViewListener mListener;

    public EditDeleteView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        tvText = new TextView(context);
        addView(tvText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        m_addButton(android.R.drawable.ic_menu_edit, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onEditClick();
            }
        });
        m_addButton(android.R.drawable.ic_menu_delete, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDeleteClick();
            }
        });
    }

    public void setText(CharSequence text) {
        tvText.setText(text);
    }

    public void setOnEditDeleteViewListener(EditDeleteViewListener listener) {
        mListener = listener;
    }

    private void m_addButton(int iconResId, OnClickListener onClickListener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconResId);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(onClickListener);
        addView(button);
    }
}
