/*
 * Extends CommentModel with a flag marking whether the current user sent the message and a Date
 * for it, both plain fields with no parsing here.
 */
package com.talmetec.teleyare.models;

import java.util.Date;

public class MessageConversationModel extends CommentModel {
    private boolean isSelfMessage;
    private Date date;
    public boolean isSelfMessage() {
        return isSelfMessage;
    }

    public void setIsSelfMessage(boolean isSelfMessage) {
        this.isSelfMessage = isSelfMessage;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
