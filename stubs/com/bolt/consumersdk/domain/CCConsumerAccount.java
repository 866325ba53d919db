// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.domain.CCConsumerAccount):
// a stored card (CardConnect token, issuer, expiry; no postal code). Parcelable, as it
// travels back from PaymentAccountsActivity in the result Intent.
package com.bolt.consumersdk.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.bolt.consumersdk.enums.CCConsumerCardIssuer;

public class CCConsumerAccount implements Parcelable {

    private String accountId;
    private String token;
    private CCConsumerCardIssuer accountType = CCConsumerCardIssuer.ISSUER_NONE;
    private String expirationDate;
    private boolean defaultAccount;

    public CCConsumerAccount() { }

    protected CCConsumerAccount(Parcel in) {
        accountId = in.readString();
        token = in.readString();
        String type = in.readString();
        accountType = type == null ? CCConsumerCardIssuer.ISSUER_NONE : CCConsumerCardIssuer.valueOf(type);
        expirationDate = in.readString();
        defaultAccount = in.readInt() != 0;
    }

    public static final Creator<CCConsumerAccount> CREATOR = new Creator<CCConsumerAccount>() {
        @Override
        public CCConsumerAccount createFromParcel(Parcel in) { return new CCConsumerAccount(in); }

        @Override
        public CCConsumerAccount[] newArray(int size) { return new CCConsumerAccount[size]; }
    };

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public CCConsumerCardIssuer getAccountType() { return accountType; }
    public void setAccountType(CCConsumerCardIssuer accountType) {
        this.accountType = accountType == null ? CCConsumerCardIssuer.ISSUER_NONE : accountType;
    }

    /** "MMYY" on a card the user entered; the app's bridge stores "dd/MM/yyyy HH:mm:ss" on accounts it reads back. */
    public String getExpirationDate() { return expirationDate; }
    public void setExpirationDate(String expirationDate) { this.expirationDate = expirationDate; }

    public String getPostalCode() { return null; }

    /**
     * The last four digits of the card, read from the token: CardConnect tokens end in the card
     * number's last four digits.
     */
    public String getLast4() {
        if (token != null && token.length() >= 4) return token.substring(token.length() - 4);
        return null;
    }

    public boolean isDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(boolean defaultAccount) { this.defaultAccount = defaultAccount; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(token);
        dest.writeString(accountType.name());
        dest.writeString(expirationDate);
        dest.writeInt(defaultAccount ? 1 : 0);
    }

    @Override
    public String toString() {
        return "CCConsumerAccount[id=" + accountId + ", type=" + accountType + ", last4=" + getLast4()
                + ", expiration=" + expirationDate + ", default=" + defaultAccount + "]";
    }
}
