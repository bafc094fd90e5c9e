/* Stand-in for a saved CardConnect account: see com.bolt.consumersdk.CCConsumer. */
package com.bolt.consumersdk.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class CCConsumerAccount implements Parcelable {
    private final String accountType;
    private final String last4;
    private final String accountId;

    public CCConsumerAccount(String accountType, String last4, String accountId) {
        this.accountType = accountType;
        this.last4 = last4;
        this.accountId = accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getLast4() {
        return last4;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(accountType);
        parcel.writeString(last4);
        parcel.writeString(accountId);
    }

    public static final Creator<CCConsumerAccount> CREATOR = new Creator<CCConsumerAccount>() {
        @Override
        public CCConsumerAccount createFromParcel(Parcel parcel) {
            return new CCConsumerAccount(parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public CCConsumerAccount[] newArray(int size) {
            return new CCConsumerAccount[size];
        }
    };
}
