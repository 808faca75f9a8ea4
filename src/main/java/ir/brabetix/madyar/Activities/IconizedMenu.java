/*
 * Shows a popup menu anchored to a view with item icons forced visible. It wraps a MenuBuilder
 * inside a MenuPopupHelper and acts as the menu and presenter callback. Callers fill getMenu(),
 * for example with getMenuInflater(), then call show(). Item selections go to the click listener,
 * menu closing goes to the dismiss listener, and submenus open in their own popup on the same
 * anchor.
 */
package ir.brabetix.madyar.Activities;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;

public class IconizedMenu implements MenuBuilder.Callback, MenuPresenter.Callback {

    public Context mContext;
    public View mAnchor;
    public MenuBuilder mMenu;
    public OnMenuItemClickListener mMenuItemClickListener;
    public OnDismissListener mDismissListener;

    public MenuPopupHelper mPopup;

    public IconizedMenu(Context context, View anchor) {
        mContext = context;
        mMenu = new MenuBuilder(context);

        // Registering this object routes item selections to onMenuItemSelected.
        mMenu.setCallback(this);

        mAnchor = anchor;

        // Popup that shows the menu items together with their icons
        mPopup = new MenuPopupHelper(context, mMenu, anchor);
        mPopup.setForceShowIcon(true);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // Each call returns a new inflater built on the stored context.
        return new SupportMenuInflater(mContext);
    }

    public void show() {
        mPopup.show();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        if (mMenuItemClickListener != null) {
            return mMenuItemClickListener.onMenuItemClick(item);
        }
        return false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // The dismiss listener is only ever set by assigning the public field; while it is null,
        // closing does nothing.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    /**
     * A null submenu returns false. A submenu with no visible items returns true without showing
     * anything. Otherwise a plain popup is shown, without forced icons.
     */
    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        if (subMenu == null) return false;
        if (!subMenu.hasVisibleItems()) return true;

        MenuPopupHelper subPopup = new MenuPopupHelper(mContext, subMenu, mAnchor);
        subPopup.show();

        return true;
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(IconizedMenu popupMenu);
    }

}
