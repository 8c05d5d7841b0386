/*
 * Shows a list of plan models in a RecyclerView, one row per model, and draws each row as checked
 * or unchecked from the model's selected flag. A tap on a row's card goes to an optional listener
 * along with the row's adapter position. The adapter never changes the selected flags itself.
 * Whoever handles the click has to update the models and tell the adapter to rebind before the new
 * look appears.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.VacuumTimeSingleModel;

import java.util.ArrayList;

public class VacuumTimeAdapter extends RecyclerView.Adapter<VacuumTimeAdapter.ViewHolder> {
    /**
     * The caller's list is stored by reference, so any outside change to it must be followed by a
     * notify call to keep getItemCount and the bound rows in step.
     */
    private ArrayList<VacuumTimeSingleModel> listVacuumTime;
    /**
     * Stays null until setOnCardItemClickListener is called, and ViewHolder.onClick drops any taps
     * that arrive before then.
     */
    private CustomItemClickListener customClickListener;
    /**
     * Used only to resolve colour resources while binding.
     */
    private Context context;

    /*Constructor of the class where listVacuumTime all the required data is passed in.
            @Param
    Context context
    ArrayList<VacuumTimeSingleModel> listVacuumTime*/
    public VacuumTimeAdapter(Context context, ArrayList<VacuumTimeSingleModel> listVacuumTime) {
        this.listVacuumTime = listVacuumTime;
        this.context = context;
    }

    /***
     This method sets the listener that receives clicks on the items of the list.
     *
     */
    public void setOnCardItemClickListener(CustomItemClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent and attachToRoot set to false gives the row the parent's
        // layout params and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_vacuum_time, parent, false);
        return new ViewHolder(view);
    }

    // This method will bind the data in the single row.
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Here we will set the text in the single row.
        holder.vacuumTime.setText(listVacuumTime.get(position).getPlanName());

        // Both branches set the check image, background and text colour because holders are
        // recycled. Setting these only for selected rows would leave a previous row's look on an
        // unselected one. The else-if tests the plain negation, so exactly one branch runs.
        if (listVacuumTime.get(position).isSelected()) {
            holder.checkBoxImage.setImageResource(R.drawable.check_box);
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.button_color));
            holder.vacuumTime.setTextColor(context.getResources().getColor(R.color.white));

        } else if (!listVacuumTime.get(position).isSelected()) {
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            holder.checkBoxImage.setImageResource(R.drawable.check_box_grey);
            holder.vacuumTime.setTextColor(context.getResources().getColor(R.color.black_color));
        }

    }

    @Override
    public int getItemCount() {
        // Row count follows the shared list directly, so an empty list gives an empty
        // RecyclerView.
        return listVacuumTime.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView checkBoxImage;
        private RelativeLayout mainLayout;
        private TextView vacuumTime;
        private final CardView cardView;
        private TextView descriptionOfPlan;


        public ViewHolder(View view) {
            super(view);
            checkBoxImage = (ImageView) view.findViewById(R.id.image_check_box);
            cardView = (CardView) view.findViewById(R.id.card_view);
            mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            vacuumTime = (TextView) view.findViewById(R.id.vacuum_time);
            // Only the card view listens, so a tap elsewhere in the row layout does not reach the
            // listener.
            cardView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (customClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                // being removed or a layout update is pending, and that value is passed on
                // unchanged.
                customClickListener.onCardItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; position indexes the adapter's list.
     */
    public interface CustomItemClickListener {
        public void onCardItemClick(View v, int position);
    }
}
