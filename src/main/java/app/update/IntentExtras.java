/*
 * Typed extra reads for SDK 33+, where the untyped getParcelableExtra is deprecated.
 */
package app.update;

import android.content.Intent;

public final class IntentExtras {
    public static Intent parcelableIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
