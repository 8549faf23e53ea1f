// Stand-in for the billing helper's purchase (com.android.vending.billing.Purchase). It is not
// the real library: the app only receives it in the purchase listener and reads nothing from it,
// so it holds nothing; no order, token or signature exists here.
package com.android.vending.billing;

public class Purchase {
}
