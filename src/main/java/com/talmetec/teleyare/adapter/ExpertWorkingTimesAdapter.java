/*
 * Groups an expert's working periods by weekday and shows one row per day, always seven rows. The
 * constructor and addAll sort each model into mItems[getDayOfWeek()]. getView binds a row from its
 * day's list: the weekday name, one EditDeleteView per period, a no-time label when the list is
 * empty, and a pie chart of the periods. The add, edit and delete actions are routed to the public
 * onAddClick, onEditClick and onDeleteClick methods, whose bodies here are empty.
 */
package com.talmetec.teleyare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.models.ExpertWorkingTimeModel;
import com.talmetec.teleyare.views.EditDeleteView;
import com.talmetec.teleyare.views.PieChartView;

import java.util.ArrayList;
import java.util.List;

public class ExpertWorkingTimesAdapter extends BaseAdapter {

    private Context mContext;
    private final String[] mWeekdays;
    private Language mLanguage;

    /**
     * Index is the day of week, 0 to 6; each slot holds that day's periods in the order they were
     * added.
     */
    private ArrayList<ExpertWorkingTimeModel>[] mItems = new ArrayList[7];

    public ExpertWorkingTimesAdapter(Context context,List<ExpertWorkingTimeModel> expertWorkingTimeModels) {
        // The seven lists must exist before addAll runs below, since it adds straight into
        // mItems[day].
        for (int i = 0; i < 7; i++) {
            mItems[i] = new ArrayList<ExpertWorkingTimeModel>();
        }
        // Called before mContext is set; addAll uses neither mContext nor mLanguage, and no
        // observer is registered yet.
        addAll(expertWorkingTimeModels);
        mContext = context;
        mLanguage = Language.getInstance(context);
        mWeekdays = context.getResources().getStringArray(R.array.weekdayNames);
    }
    public ExpertWorkingTimesAdapter(Context context) {
      this(context,null);
    }

    @Override
    public int getCount() {
        // Always 7, one row per weekday, whether or not a day has periods.
        return mItems.length;
    }

    @Override
    public ExpertWorkingTimeModel getItem(int position) {
        // The row's day: its first working period, or null for a day without any.
        return mItems[position].isEmpty() ? null : mItems[position].get(0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<ExpertWorkingTimeModel> workingTimeModels = mItems[position];
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_working_time, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fill(workingTimeModels,position);
        return convertView;
    }



    private class ViewHolder {

        private View tvNoWorkingTime;
        private View btnAdd;
        private LinearLayout lyExpertWorkingTimes;
        public TextView tvWeekdayName;
        public PieChartView pieChartView;

        public ViewHolder(View rootView) {

            ((BaseActivity) mContext).initLanguage(rootView);

            lyExpertWorkingTimes = (LinearLayout) rootView.findViewById(R.id.lyExpertWorkingTimes);
            tvNoWorkingTime = rootView.findViewById(R.id.tvNoWorkingTime);
            tvWeekdayName = (TextView) rootView.findViewById(R.id.tvWeekdayName);
            pieChartView = (PieChartView) rootView.findViewById(R.id.pieChartView);

            m_init_btnAdd(rootView);
        }

        private void m_init_btnAdd(View rootView){
            btnAdd = rootView.findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpertWorkingTimeModel model = new ExpertWorkingTimeModel();
                    // Reads the Integer position stored by fill, so the new model gets the weekday
                    // of the row whose button was pressed.
                    model.setDayOfWeek((Integer) v.getTag());
                    ExpertWorkingTimesAdapter.this.onAddClick(model);
                }
            });
        }

        public void fill(final List<ExpertWorkingTimeModel> items,final int position) {
            // The weekday array entry is used as a key for the language lookup, not shown as it
            // is.
            tvWeekdayName.setText(mLanguage.getText(mWeekdays[position]));
            m_fill_tvWorkingTimes(items);
            tvNoWorkingTime.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            // The row's position is its weekday, read back by the add button.
            btnAdd.setTag(position);
            // Cleared first so a recycled row's chart drops the previous day's periods before this
            // day's are added.
            pieChartView.clearItems();
            pieChartView.addAllCalendarModel(items);
        }

        private void m_fill_tvWorkingTimes(List<ExpertWorkingTimeModel> items) {
            // Removes the recycled row's period views; without it each rebind would add the
            // periods again.
            lyExpertWorkingTimes.removeAllViews();
            for (final ExpertWorkingTimeModel model : items) {
                final EditDeleteView editDeleteView = new EditDeleteView(mContext);
                editDeleteView.setTag(model);
                // The format string comes from the language lookup of
                // R.string.format_from_time_to_time and is filled with start hour, start minute,
                // end hour and end minute, in that order.
                final String workingTime = String.format(mLanguage.getText(mContext.getString(R.string.format_from_time_to_time)),
                        model.getFromHour(),
                        model.getFromMin(),
                        model.getToHour(),
                        model.getToMin());
                editDeleteView.setText(workingTime);
                editDeleteView.setOnEditDeleteViewListener(new EditDeleteView.EditDeleteViewListener() {
                    @Override
                    public void onEditClick() {
                        // Reads the model back from the view's tag rather than the loop variable,
                        // so the callback gets the model this view was built for.
                        final ExpertWorkingTimeModel item = (ExpertWorkingTimeModel) editDeleteView.getTag();
                        ExpertWorkingTimesAdapter.this.onEditClick(item);
                    }

                    @Override
                    public void onDeleteClick() {
                        final ExpertWorkingTimeModel item = (ExpertWorkingTimeModel) editDeleteView.getTag();
                        ExpertWorkingTimesAdapter.this.onDeleteClick(item);
                    }
                });
                lyExpertWorkingTimes.addView(editDeleteView);
            }
        }
    }

    /**
     * A null list counts as empty, and models are appended without clearing, so calling twice with
     * the same list duplicates every period; a getDayOfWeek outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addAll(final List<ExpertWorkingTimeModel> workingDays){
        final List<ExpertWorkingTimeModel> safeWorkingDays = workingDays == null?new ArrayList<ExpertWorkingTimeModel>():workingDays;
        for (ExpertWorkingTimeModel workingTime : safeWorkingDays) {
            mItems[workingTime.getDayOfWeek()].add(workingTime);
        }
        notifyDataSetChanged();
    }

    /**
     * Receives the model built by the add button, with only its day of week set; the body is
     * empty, so the click has an effect only where a subclass overrides it.
     */
    public void onAddClick(final ExpertWorkingTimeModel expertWorkingTimeModel) {
    }

    /**
     * Receives the period whose edit control was clicked; empty here, so it has an effect only
     * when overridden.
     */
    public void onEditClick(ExpertWorkingTimeModel expertWorkingTimeModel) {
    }

    /**
     * Receives the period whose delete control was clicked; nothing is removed from mItems by this
     * adapter itself.
     */
    public void onDeleteClick(ExpertWorkingTimeModel expertWorkingTimeModel) {
    }
}
