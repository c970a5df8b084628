/*
 * Response values carrying a return code, an amount to charge as a float, a count of stamps to
 * mark and an int error code; the primitive fields read 0 if never populated.
 */
package com.evdeto.model;

public class MarkRequestResponse {
    private String returnCode;
    private float amountToCharge;
    private int numberOfStampsToMark;
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public float getAmountToCharge() {
        return amountToCharge;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public int getNumberOfStampsToMark() {
        return numberOfStampsToMark;
    }
}
