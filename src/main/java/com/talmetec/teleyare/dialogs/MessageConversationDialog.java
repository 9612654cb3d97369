/*
 * Shows a conversation with an expert in a dialog made of a message list, a text box and a send
 * button. show() sets up the list, then the send button, then the text box, and only then displays
 * the dialog; the list is filled with ten generated messages that alternate sides.
 */
package com.talmetec.teleyare.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.adapter.MessageConversationAdapter;
import com.talmetec.teleyare.controllers.ExpertWorkingTimeController;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.models.MessageConversationModel;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.PieChartView;

import java.util.Date;

public class MessageConversationDialog extends BaseDialog {

    private final UserModel mExpert;
    private final ExpertWorkingTimeController mExpertWorkingTimeController;
    private Social mSocial;
    private EditText etMessage;
    private TextView tvNextWorkingTime;
    private TextView tvMessage;
    private PieChartView pieChartView;

    /**
     * The expert passed here supplies the profile image links that the list adapter receives.
     */
    public MessageConversationDialog(BaseActivity activity, UserModel expert) {
        super(activity);
        this.mSocial = Social.getInstance(activity);
        this.mExpert = expert;
        mExpertWorkingTimeController = new ExpertWorkingTimeController();
    }

    @Override
    public void show() {
        m_init_listView();
        m_init_btnSend();
        m_init_etMessage();
        mDialog.show();
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.content_message_conversation;
    }

    private void m_init_listView() {
        ListView messageConversationListView = (ListView) mDialog.findViewById(R.id.messageConversationListView);

        // The adapter's call callback is forwarded to onUserCallClick, which has an empty body
        // here, so an override supplies the behaviour.
        MessageConversationAdapter adapter = new MessageConversationAdapter(mActivity, mExpert.getProfileImageIDLinks()) {
            @Override
            public void onCallClick(MessageConversationModel messageConversationModel) {
                MessageConversationDialog.this.onUserCallClick(messageConversationModel);
            }
        };

        // Even indices are marked as the user's own messages, so items 0, 2, 4 appear as sent and
        // 1, 3, 5 as received, all dated at creation time.
        for (int i = 0; i < 10; i++) {
            MessageConversationModel item = new MessageConversationModel();
            item.setIsSelfMessage(i % 2 == 0);
            item.setComment("this is test " + i);
            item.setDate(new Date());
            adapter.addItem(item);
        }

        messageConversationListView.setAdapter(adapter);
    }

    public void onUserCallClick(MessageConversationModel messageConversationModel) {

    }

    /**
     * A click only clears the text box. etMessage is assigned by m_init_etMessage, which show()
     * calls right after this method and before the dialog is displayed, so it is set before any
     * click can happen.
     */
    private void m_init_btnSend() {
        mDialog.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etMessage.setText("");
            }
        });
    }

    private void m_init_etMessage() {
        etMessage = (EditText) mDialog.findViewById(R.id.etMessage);
    }

    public void sendTextMessage(View view) {
        // Returns at once when the box is empty, comparing case-insensitively against the empty
        // string.
        if (etMessage.getEditableText().toString().equalsIgnoreCase("")) {
            return;
        }
    }
}
