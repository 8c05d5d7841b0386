/*
 * Shows one row per day of operation: the day name with its first letter capitalized, then either
 * a "start to end" range or the closed string. Both times in a range are converted by
 * HelperMethods.getTimeIn12HoursBy24 and upper-cased. A tap anywhere on a row goes to the listener
 * set through setOnCardItemClickListener, with the row's adapter position. The list of timings is
 * kept by reference rather than copied.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.HoursOfOperationModel;
import com.zensarel.utility.HelperMethods;

import java.util.ArrayList;

public class HoursOfOperationAdapter extends RecyclerView.Adapter<HoursOfOperationAdapter.ViewHolder> {



    private ArrayList<HoursOfOperationModel> listOfTiming;
    private Context context;
    private CustomItemClickListener customClickListener;

    public HoursOfOperationAdapter(Context context, ArrayList<HoursOfOperationModel> listOfTiming) {
        this.listOfTiming = listOfTiming;
        this.context = context;

    }

    public void setOnCardItemClickListener(CustomItemClickListener customItemClick) {
        this.customClickListener = customItemClick;
    }


    @Override
    public HoursOfOperationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_hours_of_operation, parent, false);
        HoursOfOperationAdapter.ViewHolder viewHolder = new HoursOfOperationAdapter.ViewHolder(itemView);

        return viewHolder;
    }



    @Override
    public void onBindViewHolder(final HoursOfOperationAdapter.ViewHolder holder, final int position) {

            // The day name has its first letter capitalized by HelperMethods, so lowercase input
            // such as "monday" shows capitalized.
            holder.dayOfWeek.setText(HelperMethods.makeFirstLetterUpperCase(listOfTiming.get(position).getDay()));

        // Equal start and end strings mean the day is closed. Any other pair is shown as a range,
        // start first.
        if(!listOfTiming.get(position).getStartTime().equals(listOfTiming.get(position).getEndTime())) {
            try {

                if (!listOfTiming.get(position).getStartTime().equals(listOfTiming.get(position).getEndTime()))
                {
                    holder.timeOfOperation.setText(HelperMethods.getTimeIn12HoursBy24(
                            listOfTiming.get(position).getStartTime()).toUpperCase() + " to " +
                            HelperMethods.getTimeIn12HoursBy24(
                                    listOfTiming.get(position).getEndTime()).toUpperCase());

                } else
                {
                    holder.timeOfOperation.setText(context.getResources().getString(R.string.closed));
                }
                }
                catch(Exception e){
                 e.printStackTrace();
                }

            }
            else
            {
                // Shows the closed string for days whose start equals end. It also overwrites any
                // range left in a recycled holder.
                holder.timeOfOperation.setText(context.getResources().getString(R.string.closed));

            }

    }



    @Override
    public int getItemCount() {
        return listOfTiming.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView timeOfOperation;
        TextView dayOfWeek;
        CardView cardView;

            public ViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.card_view);
                dayOfWeek = (TextView) itemView.findViewById(R.id.day_of_week);
                timeOfOperation = (TextView) itemView.findViewById(R.id.time_of_operation);
                // The whole row is the click target, so a tap anywhere on it counts.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A null listener means taps do nothing. The position may be NO_POSITION (-1)
                // during pending layout changes.
                if (customClickListener != null) {
                    customClickListener.onCardItemClick(view, getAdapterPosition());
                }
            }
        }

        public interface CustomItemClickListener {
            public void onCardItemClick(View view, int position);
        }
}
