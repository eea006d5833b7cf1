// Working replacement of org.skynetsoftware.snet's AndroidTextManager, written from its callers: SNet takes one,
// nothing reads texts through it.
package org.skynetsoftware.snet;

import android.content.Context;

public class AndroidTextManager {

    public AndroidTextManager(Context context) {
    }
}
