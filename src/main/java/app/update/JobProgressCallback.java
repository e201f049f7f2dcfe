/*
 * Progress listener for background downloads. Values are unboxed and then ignored, because there
 * is no dialog to update.
 */
package app.update;

import h.ProgressListener;

import kotlin.Unit;

public final class JobProgressCallback implements ProgressListener {
    @Override
    public final Object invoke(Object obj) {
        invoke(((Integer) obj).intValue());
        return Unit.INSTANCE;
    }

    public void invoke(int progress) {
    }
}
