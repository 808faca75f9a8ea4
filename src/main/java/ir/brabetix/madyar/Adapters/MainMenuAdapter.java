/*
 * Drives a list menu whose rows are MainItemType values, starting with all of them in declaration
 * order. Callers change which items show with showItem, per-item counts with setBadge and the
 * colour with setItemsColor, and each change calls notifyDataSetChanged so the list rebuilds.
 * getView reuses or creates a MainMenuItem row and fills it from the item's enum resources, its
 * badge (0 when none is set) and whether it is in disabledItems. It also wires a click that
 * reports the item's type to the registered OnItemClickListener. The items list alone decides row
 * positions, so getCount and getView stay in step as long as it is changed through showItem.
 */
package ir.brabetix.madyar.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ir.brabetix.madyar.CustomViews.MainItem.MainMenuItem;
import ir.brabetix.madyar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainMenuAdapter extends BaseAdapter {

    /**
     * Used to build new rows in getView when none can be recycled.
     */
    public Context context;

    /**
     * Shown items in display order; getView indexes this list by position, and showItem checks
     * contains before adding, so it holds no duplicates when changed only that way.
     */
    public ArrayList<MainItemType> items;
    /**
     * Items that are shown but rendered disabled; no method here edits it, so a caller changing it
     * directly must call notifyDataSetChanged itself.
     */
    public ArrayList<MainItemType> disabledItems;
    /**
     * Count per item; an item with no entry renders as 0, and entries stay when an item is hidden,
     * so showing it again brings back its badge.
     */
    public HashMap<MainItemType, Integer> badges;
    /**
     * Starts as white and is copied into each holder on bind.
     */
    public int itemsColor;

    public OnItemClickListener onItemClickListener;

    public MainMenuAdapter(Context context) {
        items = new ArrayList<MainItemType>(Arrays.asList(MainItemType.values()));
        disabledItems = new ArrayList<>();
        badges = new HashMap<>();
        itemsColor = Color.WHITE;
        this.context = context;
    }

    public void setItemsColor(int color) {
        itemsColor = color;
        this.notifyDataSetChanged();
    }

    /**
     * Overwrites any earlier count for the item; setting 0 gives the same row as having no entry.
     */
    public void setBadge(MainItemType item, int badge) {
        badges.put(item, badge);
        this.notifyDataSetChanged();
    }

    /**
     * Does nothing when the item is already in the wanted state, which spares a needless redraw.
     */
    public void showItem(MainItemType item, boolean show) {
        if (show) {
            if (!items.contains(item)) {
                // Re-inserts after the shown items declared before it, so the declared order holds
                // whichever earlier items are hidden.
                int index = 0;
                while (index < items.size() && items.get(index).ordinal() < item.ordinal()) index++;
                // With items [GRADE, MESSAGE, NEWS], showing DISCIPLINE (ordinal 1) stops the loop
                // at index 1 because MESSAGE (ordinal 2) is not lower, giving [GRADE, DISCIPLINE,
                // MESSAGE, NEWS].
                items.add(index, item);
                this.notifyDataSetChanged();
            }
        }
        else {
            if (items.contains(item)) {
                // Takes the remove(Object) overload because the argument is an enum, so it removes
                // by equality, not by index.
                items.remove(item);
                this.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder is stored as the row's tag, so a recycled row gets it back in the else
        // branch.
        if (convertView == null) {
            convertView = new MainMenuItem(context);
            holder = new ViewHolder();

            convertView.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();

        // Final so the anonymous listener can capture it; a new listener is made on every bind, so
        // a recycled row reports its current item, not the one it was built for.
        final MainItemType type = items.get(position);

        holder.imageId = type.getImageId();
        holder.titleId = type.getTextId();
        // The containsKey check avoids unboxing a null for items with no badge.
        holder.badge = (badges.containsKey(type)) ? badges.get(type).intValue() : 0;
        holder.isEnabled = !disabledItems.contains(type);

        holder.color = itemsColor;

        holder.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the rows were bound still
                // receives clicks.
                if (onItemClickListener != null) onItemClickListener.onItemClick(type);
            }
        };

        MainMenuItem menuItem = (MainMenuItem) convertView;
        menuItem.setImage(holder.imageId);
        menuItem.setTitle(holder.titleId);
        menuItem.setBadge(holder.badge);
        menuItem.setTextColor(Color.DKGRAY);
        menuItem.setEnabled(holder.isEnabled);
        menuItem.setOnClickListener(holder.listener);

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Holds the values last bound to a row; the private constructor means only the adapter creates
     * it.
     */
    public class ViewHolder {
        public int imageId;
        public int titleId;
        public int badge;
        public boolean isEnabled;
        public int color;
        public View.OnClickListener listener;

        private ViewHolder() {}
    }

    /**
     * Receives the enum type of the tapped row rather than its position, so callers don't depend
     * on which items are hidden.
     */
    public static interface OnItemClickListener {
        public void onItemClick(MainItemType type);
    }

    /**
     * Declaration order is the default menu order, and showItem re-inserts in that order.
     */
    public enum MainItemType {
        GRADE, DISCIPLINE, MESSAGE, GALLERY, ABSENCE, NEWS, SURVEY, FINANCIAL, QUESTION_BANK, ONLINE_EXAM, ONLINE_CLASS, CALENDARS, BUFFET, TESTIMONIAL, CURRICULUM, COMPETITION, SCHEDULE,REPORT;

        /**
         * Each of the 18 constants has a case; a constant added without one would return resource
         * id 0.
         */
        public int getTextId() {
            int textId = 0;

            switch (this) {
                case GRADE:
                    textId = R.string.marks;
                    break;
                case DISCIPLINE:
                    textId = R.string.absenceOrPresence;
                    break;
                case MESSAGE:
                    textId = R.string.messages;
                    break;
                case GALLERY:
                    textId = R.string.gallery;
                    break;
                case ABSENCE:
                    textId = R.string.absence;
                    break;
                case NEWS:
                    textId = R.string.news;
                    break;
                case SURVEY:
                    textId = R.string.poll;
                    break;
                case FINANCIAL:
                    textId = R.string.financial;
                    break;
                case QUESTION_BANK:
                    textId = R.string.questionBank;
                    break;
                case ONLINE_EXAM:
                    textId = R.string.OnlineTest;
                    break;
                case ONLINE_CLASS:
                    textId = R.string.OnlineClass;
                    break;
                case CALENDARS:
                    textId = R.string.executiveSchedule;
                    break;
                case BUFFET:
                    textId = R.string.buffet;
                    break;
                case TESTIMONIAL:
                    textId = R.string.testimonial;
                    break;
                case CURRICULUM:
                    textId = R.string.curriculum;
                    break;
                case COMPETITION:
                    textId = R.string.onlineCompettion;
                    break;
                case SCHEDULE:
                    textId = R.string.weeklySche;
                    break;
                case REPORT:
                    textId = R.string.Reports;
                    break;
            }

            return textId;
        }

        /**
         * Same mapping rule as getTextId: a constant without a case here gets drawable id 0.
         */
        public int getImageId() {
            int imageId = 0;

            switch (this) {
                case GRADE:
                    imageId = R.drawable.ic_grade;
                    break;
                case DISCIPLINE:
                    imageId = R.drawable.ic_discipline;
                    break;
                case MESSAGE:
                    imageId = R.drawable.ic_messages;
                    break;
                case GALLERY:
                    imageId = R.drawable.ic_gallery;
                    break;
                case ABSENCE:
                    imageId = R.drawable.ic_abcense;
                    break;
                case NEWS:
                    imageId = R.drawable.ic_news;
                    break;
                case SURVEY:
                    imageId = R.drawable.ic_survey;
                    break;
                case FINANCIAL:
                    imageId = R.drawable.ic_financial;
                    break;
                case QUESTION_BANK:
                    imageId = R.drawable.ic_question_bank;
                    break;
                case ONLINE_EXAM:
                    imageId = R.drawable.ic_online_exam;
                    break;
                case ONLINE_CLASS:
                    imageId = R.drawable.ic_online_class;
                    break;
                case CALENDARS:
                    imageId = R.drawable.ic_calendars;
                    break;
                case BUFFET:
                    imageId = R.drawable.ic_elec_buffet;
                    break;
                case TESTIMONIAL:
                    imageId = R.drawable.ic_testimonial;
                    break;
                case CURRICULUM:
                    imageId = R.drawable.ic_curriculum;
                    break;
                case COMPETITION:
                    imageId = R.drawable.ic_competition;
                    break;
                case SCHEDULE:
                    imageId = R.drawable.ic_schedules;
                    break;
                case REPORT:
                    imageId = R.drawable.ic_reports;
                    break;
            }

            return imageId;
        }
    }
}
