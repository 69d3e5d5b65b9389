/*
 * Wraps a Dialog that holds only a ProgressBar: show puts it up and dismiss takes it down, while
 * the transparent window background leaves just the spinner visible.
 */
package helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A spinner over the screen while apps or a wallpaper load. It cannot be cancelled by the user.
 */
public class LoadingDialog {
    private final Dialog dialog;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Guarded so a second dismiss, or one before show, does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
