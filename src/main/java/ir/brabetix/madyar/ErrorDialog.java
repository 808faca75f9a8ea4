/*
 * Dialog that shows an error text with copy, share and close buttons and a check box that turns
 * error dialogs on or off app-wide. EventBus keeps the box in step with MainApplication's stored
 * setting. onCreate registers the dialog and reads the setting. Checking the box writes the
 * setting, MainApplication posts an event, and each registered dialog updates its box.
 * show(String) finds its views only after show has run onCreate.
 */
package ir.brabetix.madyar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import ir.brabetix.madyar.eventbus.EnableErrorDialogsEvent;
import ir.brabetix.madyar.utils.ExternalUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ErrorDialog extends Dialog {

    public TextView errorTv;
    public CheckBox enableCh;
    public Button copyBt;
    public Button shareBt;
    public Button closeBt;

    public ErrorDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_error_dialog);
        errorTv = findViewById(R.id.errorDialog_text_tv);
        enableCh = findViewById(R.id.errorDialog_enable_cb);
        closeBt = findViewById(R.id.errorDialog_close_bt);
        copyBt = findViewById(R.id.errorDialog_copy_bt);
        shareBt = findViewById(R.id.errorDialog_share_bt);


        View.OnClickListener copyClickListener = v -> {
            ExternalUtils.copyToClipboard(getContext(), errorTv.getText());
            Toast.makeText(getContext(), R.string.app_copied, Toast.LENGTH_SHORT).show();
        };

        errorTv.setOnClickListener(copyClickListener);
        copyBt.setOnClickListener(copyClickListener);

        shareBt.setOnClickListener(v -> {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, errorTv.getText().toString());
            getContext().startActivity(Intent.createChooser(sharingIntent, ""));
        });

        closeBt.setOnClickListener(v -> dismiss());

        EventBus.getDefault().register(this);
        setErrorDialogEnabled(MainApplication.isErrorDialogEnabled());
    }

    public void show(String errorText) {
        show();
        // Divides before multiplying, so the width is 90% rounded down in steps of 100 pixels; for
        // example, a 1080-pixel screen gives 1080 / 100 = 10, times 90 = 900.
        int width = ExternalUtils.getWidth(getContext()) / 100 * 90;
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        errorTv.setText(errorText);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeDialogEnability(EnableErrorDialogsEvent event) {
        setErrorDialogEnabled(event.isEnabled);
    }

    public CompoundButton.OnCheckedChangeListener enableDialogListener = (buttonView, isChecked) -> MainApplication.setErrorDialogEnabled(isChecked);

    /**
     * The listener is detached while the box is set, so an event-driven update does not write the
     * setting and post another event, which would call back here endlessly.
     */
    public final void setErrorDialogEnabled(boolean enable) {
        enableCh.setOnCheckedChangeListener(null);
        enableCh.setChecked(enable);
        enableCh.setOnCheckedChangeListener(enableDialogListener);
    }

    /**
     * Unregisters on dismiss and on cancel so that a closed dialog stops receiving setting events.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        EventBus.getDefault().unregister(this);
    }
}
