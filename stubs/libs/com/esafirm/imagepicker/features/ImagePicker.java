// Stand-in for ImagePicker (com.esafirm.imagepicker): builds the request for ImagePickerActivity,
// started with request code 553, and reads the picked images from its result.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    public static final int REQUEST_CODE = 553;

    static final String EXTRA_LIMIT = "imagepicker.limit";
    static final String EXTRA_ORIGIN = "imagepicker.origin";
    static final String EXTRA_DONE_TEXT = "imagepicker.done_text";
    static final String EXTRA_ARROW_COLOR = "imagepicker.arrow_color";
    static final String EXTRA_IMAGES = "imagepicker.images";

    private final Activity activity;
    private int arrowColor = -1;
    private String doneButtonText;
    private int limit = 1;
    private ArrayList<Image> origin = new ArrayList<>();

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** NONE is the only mode here: the picker returns when Done is pressed. */
    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        arrowColor = color;
        return this;
    }

    public ImagePicker toolbarDoneButtonText(String text) {
        doneButtonText = text;
        return this;
    }

    /** The picker lists the MediaStore images only; videos are never offered. */
    public ImagePicker includeVideo(boolean includeVideo) {
        return this;
    }

    /** Multi mode: up to the limit may be picked (single mode picks one). */
    public ImagePicker multi() {
        if (limit < 2) {
            limit = Integer.MAX_VALUE;
        }
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The picker has no camera action. */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /** Images picked before, shown as picked. */
    public ImagePicker origin(ArrayList<Image> images) {
        origin = images != null ? new ArrayList<>(images) : new ArrayList<Image>();
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_LIMIT, limit);
        intent.putParcelableArrayListExtra(EXTRA_ORIGIN, origin);
        intent.putExtra(EXTRA_DONE_TEXT, doneButtonText);
        intent.putExtra(EXTRA_ARROW_COLOR, arrowColor);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && data != null;
    }

    public static List<Image> getImages(Intent data) {
        List<Image> images = data != null ? data.<Image>getParcelableArrayListExtra(EXTRA_IMAGES) : null;
        return images != null ? images : new ArrayList<Image>();
    }
}
