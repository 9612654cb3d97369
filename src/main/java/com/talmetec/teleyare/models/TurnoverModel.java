package com.talmetec.teleyare.models;

import java.util.Date;

/**
 * One transaction of the user's account. A negative amount is a debit. Types: 0 gift, 1 call,
 * 2 consultation, 3 web payment, 4 card charge.
 */
public class TurnoverModel {

    private long transactionAmount;
    private Date transactionDate;
    private int transactionType;
    private long traceCode;

    public TurnoverModel() {
    }

    public long getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(long transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    /**
     * In milliseconds.
     */
    public void setTransactionDate(long transactionDate) {
        this.transactionDate = new Date(transactionDate);
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public long getTraceCode() {
        return traceCode;
    }

    public void setTraceCode(long traceCode) {
        this.traceCode = traceCode;
    }
}
