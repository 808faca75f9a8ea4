/*
 * Shows an indefinite snackbar with a button for each missing camera or microphone permission
 * among those a screen asks for. show records the wanted types and runs updateVisibility. That
 * method hides both buttons, reveals those whose permission is not granted, and shows or dismisses
 * the snackbar to match. A button click asks the activity for that permission, and
 * onPermissionResult reruns the same check.
 */
package ir.brabetix.madyar.CustomViews.PermissionView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import ir.brabetix.madyar.R;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionView {

    public Activity context;
    public Button audioPermissionBT;
    public Button cameraPermissionBT;
    public Snackbar snackbar;
    public Type[] requiredPermissions;

    public PermissionView(Context context) {
        // The cast requires an Activity; any other Context throws ClassCastException here.
        // Building the snackbar at once works because the two click-listener fields, though
        // declared further down, are initialized before this constructor body runs.
        this.context = (Activity) context;
        snackbar = createPermissionSnackbar();
    }

    public void show(Type... requiredPermissions) {
        // Kept after hide, so a later updateVisibility or onPermissionResult can bring the
        // snackbar back.
        this.requiredPermissions = requiredPermissions;
        updateVisibility();
    }

    public void hide() {
        snackbar.dismiss();
    }

    public void updateVisibility() {
        // Before Android 6.0 permissions are granted at install, so nothing is shown; before show
        // is called there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requiredPermissions == null) {
            return;
        }
        audioPermissionBT.setVisibility(View.GONE);
        cameraPermissionBT.setVisibility(View.GONE);

        boolean shouldBeShown =false;
        for (Type type : requiredPermissions) {
            if (type == Type.CAMERA) {
                if (! EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)){
                    cameraPermissionBT.setVisibility(View.VISIBLE);
                    shouldBeShown = true;
                }
            } else if (type == Type.MICROPHONE) {
                if (! EasyPermissions.hasPermissions(context, Manifest.permission.RECORD_AUDIO)){
                    audioPermissionBT.setVisibility(View.VISIBLE);
                    shouldBeShown = true;
                }
            }
        }
        // Example: show(CAMERA, MICROPHONE) with camera granted and microphone not leaves only the
        // audio button visible and shows the snackbar; once both are granted, the next check
        // dismisses it.
        if (shouldBeShown && !snackbar.isShownOrQueued()) {
            snackbar.show();
        } else if (!shouldBeShown && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }

    public void onPermissionResult() {
        updateVisibility();
    }

    public View.OnClickListener onAudioClickListener = new View.OnClickListener() {
        final String[] permission = new String[]
                {
                        Manifest.permission.RECORD_AUDIO
                };

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both buttons use request code 1, so only the returned permission names tell the
                // two requests apart.
                context.requestPermissions(permission, 1);
            }
        }
    };
    public View.OnClickListener onCameraClickListener = new View.OnClickListener() {
        final String[] permission = new String[]
                {
                        Manifest.permission.CAMERA
                };

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.requestPermissions(permission, 1);
            }
        }
    };

    public final Snackbar createPermissionSnackbar() {

        View rootView = context.findViewById(android.R.id.content);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        snackbar = Snackbar.make(rootView, context.getString(R.string.desc_permition), Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(0, 0, 0, 0);

        TextView textView = layout.findViewById(R.id.snackbar_text);
        // INVISIBLE rather than GONE, so the default text keeps its space while the custom layout
        // added below supplies the visible content.
        textView.setVisibility(View.INVISIBLE);

        FrameLayout snackbarView = (FrameLayout) snackbar.getView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbarView.getChildAt(0).getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        snackbarView.setLayoutParams(lp);

        View snackView = context.getLayoutInflater().inflate(R.layout.my_snackbar, null);

        audioPermissionBT = snackView.findViewById(R.id.btn_permition_audio);
        cameraPermissionBT = snackView.findViewById(R.id.btn_permition_camera);
        audioPermissionBT.setOnClickListener(onAudioClickListener);
        cameraPermissionBT.setOnClickListener(onCameraClickListener);
        // The buttons live inside the snackbar view, so the button fields are set only once this
        // method has run.
        layout.addView(snackView, params);

        return snackbar;
    }

    public enum Type {
        CAMERA,
        MICROPHONE
    }
}
