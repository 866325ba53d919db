// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.CCConsumerApiBridge): the
// app's side of account storage, which the SDK's PaymentAccountsActivity calls. The app implements
// it (utilities/CardConnectApiBridge) and hands it to the activity as a Parcelable Intent extra.
package com.bolt.consumersdk;

import com.bolt.consumersdk.domain.CCConsumerAccount;

public interface CCConsumerApiBridge {
    void getAccounts(CCConsumerApiBridgeCallbacks callbacks);
    void saveAccountToCustomer(CCConsumerAccount account, CCConsumerApiBridgeCallbacks callbacks);
    void deleteCustomerAccount(CCConsumerAccount account, CCConsumerApiBridgeCallbacks callbacks);
    void updateAccount(CCConsumerAccount account, CCConsumerApiBridgeCallbacks callbacks);
}
