// Stand-in for ImagePicker (com.esafirm.imagepicker): when the picker returns. NONE: only when its
// Done button is pressed, never right after a pick.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE
}
