/*
 * Wraps a value together with the time it was last loaded or refreshed. That time is stamped at
 * construction and again by setData and getDataForUpdate.
 */
package com.evdeto.data;

import java.util.Calendar;
import java.util.Date;

public class ProviderData<T> {

    T mData;
    Date mRecentLoad = Calendar.getInstance().getTime();

    public ProviderData(T data) {
        mData=data;
    }

    public T getData() {
        return mData;
    }

    /**
     * Unlike getData, this stamps the current time, so the read counts as a refresh.
     */
    public T getDataForUpdate() {
        mRecentLoad= Calendar.getInstance().getTime();
        return mData;
    }

    public synchronized void setData(T dataIn)
    {
        mRecentLoad= Calendar.getInstance().getTime();
        this.mData=dataIn;
    }

     String dump() {
        return mData.toString();
    }

    public Date getRecentDate() {
        return mRecentLoad;
    }

}
