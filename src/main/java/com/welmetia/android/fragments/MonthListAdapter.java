/*
 * Renders past-day summaries as animated rows in a RecyclerView and opens a day dialog when a row
 * is tapped. The owning fragment pushes a new list through setDays() and then notifies the
 * adapter. Binding copies a DaySummary's label, text, icons and progress slices into a recycled
 * holder, highlights personal bests, and slides the row in from the scroll direction.
 */
package com.welmetia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.flatprogress.FlatProgress;
import com.welmetia.android.MyApplication;
import com.welmetia.android.R;
import com.welmetia.android.dialogs.DayDialog;
import com.welmetia.android.model.DaySummary;

import java.util.ArrayList;

class MonthListAdapter extends RecyclerView.Adapter {

    /**
     * setDays() replaces this array as a whole. bind() indexes it directly, so positions must stay
     * below its length.
     */
    private DaySummary[] days;
    /**
     * Holds the last position bound, or -1 before any; it tells scrolling down from scrolling up.
     */
    private int lastBoundPosition = -1;
    private Context context;

    MonthListAdapter(Context context, DaySummary[] days) {
        this.context = context;
        this.days = days;
    }

    // Creates a view holder for a list row
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    // Binds the day at the given position to a view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ViewHolder) holder, position);
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.month_list_item,
                parent, false);
        return new ViewHolder(v);
    }

    public void bind(ViewHolder holder, int position) {
        holder.dateText.setText(days[position].dateLabel);
        holder.valueText.setText(days[position].summaryText);
        holder.iconImage.setImageDrawable(days[position].secondaryIcon);
        holder.activityIcon.setImageDrawable(days[position].icon);
        // Kept on the holder so a click opens the dialog for the day this row shows now, even
        // after the holder is recycled.
        holder.day = days[position];
        holder.progress.setMax(days[position].getMaximum());
        holder.progress.setSlices(days[position].progressBars);
        holder.progress.animateProgress(800, 0);
        // Both branches set the background because holders are reused; without the else, a row
        // that once showed a best would keep the border.
        if (days[position].isPersonalBest()) {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.card_border));
        } else {
            holder.container.setBackgroundResource(R.color.White);
        }

        // Slide in from the direction the list is scrolled
        Animation anim = AnimationUtils.loadAnimation( context,
                position > lastBoundPosition ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        anim.setStartOffset(50);
        holder.container.startAnimation(anim);
        // Binding 5 after 4 plays up_from_bottom, and then binding 3 after 5 plays down_from_top.
        // The first bind at 0 is above -1, so it comes from the bottom.
        lastBoundPosition = position;
    }

    // Number of days in the list
    @Override
    public int getItemCount() {
        return days.length;
    }

    void setDays(ArrayList<DaySummary> days) {
        // Copies the list's elements into a new array, so later changes to the list reach the
        // adapter only through another setDays() call.
        this.days = days.toArray(new DaySummary[days.size()]);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public LinearLayout container;
        public TextView dateText;
        public TextView valueText;
        public ImageView iconImage;
        public FlatProgress progress;
        public ImageView activityIcon;

        DaySummary day;

        ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            container = (LinearLayout) v.findViewById(R.id.container);
            dateText = (TextView) v.findViewById(R.id.txtDate);
            valueText = (TextView) v.findViewById(R.id.value);
            iconImage = (ImageView) v.findViewById(R.id.image);
            progress = (FlatProgress) v.findViewById(R.id.progress);
            activityIcon = (ImageView) v.findViewById(R.id.iconActivity);
        }

        @Override
        public void onClick(View v) {
            // Casts the view's context to an Activity to reach the application's tracker.
            com.google.android.gms.analytics.Tracker tracker = ((MyApplication) ((Activity) v.getContext()).getApplication()).getTracker(
                    MyApplication.TrackerId.APP_TRACKER);
            DayDialog dialog = new DayDialog(v.getContext(), day);
            dialog.show();

            // The click event is sent after the dialog has been shown.
            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Click", "DayDialog").build());
        }
    }
}
