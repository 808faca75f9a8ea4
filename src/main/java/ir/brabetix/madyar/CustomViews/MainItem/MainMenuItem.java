/*
 * Menu tile built from an inflated layout holding an icon, a title and a badge. Each setter stores
 * its value in a field and then calls updateColors or updateVisibility, which rebuild the
 * on-screen state from those fields, so the setters can be called in any order. A new tile starts
 * disabled: the badge is hidden and the tile is drawn at 70% opacity until setEnabled(true) is
 * called.
 */
package ir.brabetix.madyar.CustomViews.MainItem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ir.brabetix.madyar.R;

public class MainMenuItem extends FrameLayout {

    public int imageId;
    public int badge;
    public boolean enabled = true;
    public int iconColor = Color.WHITE;
    public int textColor = Color.WHITE;

    public ImageView imageIV;
    public TextView titleTV;
    public TextView badgeTV;
    public FrameLayout badgeFL;

    public MainMenuItem(Context context) {
        super(context);
        init();
    }

    public void setTitle(@StringRes int title) {
        titleTV.setText(title);
    }

    public void setImage(int imageId) {
        imageIV.setImageDrawable(getResources().getDrawable(imageId));
        // imageId must be stored before updateColors runs, because that method reloads the
        // drawable from this ID to apply the tint.
        this.imageId = imageId;
        updateColors();
    }

    public void setBadge(int badge) {
        this.badge = badge;
        badgeTV.setText(String.valueOf(badge));
        updateVisibility();
    }

    public void setIconColor(int color) {
        iconColor = color;
        updateColors();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateColors();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        enabled = isEnabled;
        updateVisibility();

        setAlpha(isEnabled ? 1f : 0.7f);
    }

    public final void updateVisibility() {
        // Both conditions are needed. For example, setBadge(3) on a disabled tile sets the text to
        // 3 but keeps the badge gone until setEnabled(true). A badge of 0 or less is never shown.
        badgeFL.setVisibility((enabled && badge > 0) ? VISIBLE : GONE);
    }

    public final void updateColors() {
        // White counts as no tint, and nothing is shown before setImage sets an image. A fresh
        // drawable is loaded each time, so going back to white drops an earlier tint.
        if (imageId != 0) {
            Drawable drawable = getResources().getDrawable(imageId);
            // MULTIPLY scales each pixel by the tint, so a white icon takes exactly the tint color
            // and transparent areas stay transparent.
            if (iconColor != Color.WHITE) drawable.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            imageIV.setImageDrawable(drawable);
        }
        titleTV.setTextColor(textColor);
    }

    public final void init() {
        View layoutRoot = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_item, null );
        addView(layoutRoot);

        imageIV = layoutRoot.findViewById(R.id.mainItem_image_iv);
        titleTV = layoutRoot.findViewById(R.id.mainItem_title_tv);
        badgeTV = layoutRoot.findViewById(R.id.mainItem_badge_tv);
        badgeFL = layoutRoot.findViewById(R.id.mainItem_badge_fl);

        // Called last, once badgeFL exists, because the overridden setEnabled calls
        // updateVisibility, which reads that field.
        setEnabled(false);
    }

}
