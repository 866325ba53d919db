// Stand-in for the CardConnect (Bolt) consumer SDK (com.bolt.consumersdk.enums.CCConsumerCardIssuer):
// the card issuers. toString() gives the issuer's short name, the one the app's bridge sends as
// "accttype" and maps back from its service (AMEX, VISA, Discover, MC, Diners, JCB, Maestro, Other),
// and the one the app shows as "<issuer> (**** <last4>)".
package com.bolt.consumersdk.enums;

public enum CCConsumerCardIssuer {
    ISSUER_NONE("None"),
    ISSUER_AMEX("AMEX"),
    ISSUER_VISA("VISA"),
    ISSUER_DISCOVER("Discover"),
    ISSUER_MASTERCARD("MC"),
    ISSUER_DINERS("Diners"),
    ISSUER_JCB("JCB"),
    ISSUER_MAESTRO("Maestro"),
    ISSUER_OTHER("Other");

    private final String label;

    CCConsumerCardIssuer(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
