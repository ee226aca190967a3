// Stand-in for the support library's AppCompatDialog, which ratingdialog 1.0.8 extends. Its
// com.android.support:appcompat-v7 can't sit beside androidx appcompat, so this hands on to androidx.
package android.support.v7.app;

import android.content.Context;

/**
 * This class extends androidx's AppCompatDialog, whereas the support library's class extends
 * Dialog directly.
 */
public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
