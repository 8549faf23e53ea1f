// Stand-in for the app's own subclass of the billing helper, which MainActivity creates with its
// Context. It is not the real class: it holds no key and adds nothing to the IabHelper stand-in.
package com.android.vending.billing;

import android.content.Context;

public class BeautifulTimerIabHelper extends IabHelper {

	public BeautifulTimerIabHelper(Context context) {
		super(context);
	}
}
