/*
 * Lists plans as selectable cards. Each row's colors and checkbox image come from the model's
 * isSelected flag. Selected rows get white text on the button color with a checked box; others get
 * the default text colors, a transparent background and a grey box. The price shown is the dollar
 * symbol resource followed by HelperMethods.formatPrice of the amount. The adapter only reports
 * card taps to the listener and never changes isSelected itself, so a new selection shows only
 * after the models are updated and the affected rows are rebound.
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
import com.zensarel.data.PlanModel;
import com.zensarel.utility.HelperMethods;

import java.util.ArrayList;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.ViewHolder> {

    /**
     * Kept by reference. The selection flags read in onBindViewHolder live in these model objects.
     */
    private ArrayList<PlanModel> listOfPlans;
    private Context context;
    private CustomItemClickListener customClickListener;
    public PlanAdapter(Context context, ArrayList<PlanModel> listOfPlans) {
        this.listOfPlans = listOfPlans;
        this.context = context;

    }

    public void setOnCardItemClickListener(CustomItemClickListener customItemClick) {
        this.customClickListener = customItemClick;
    }


    @Override
    public PlanAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView  = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_plan, parent, false);
        PlanAdapter.ViewHolder viewHolder = new PlanAdapter.ViewHolder(itemView);
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(final PlanAdapter.ViewHolder holder, final int position) {

         /* If Selected color changes */
        if(listOfPlans.get(position).isSelected()) {
            holder.planPrice.setTextColor(context.getResources().getColor(R.color.white));
            holder.planName.setTextColor(context.getResources().getColor(R.color.white));
            holder.descriptionOfPlan.setTextColor(context.getResources().getColor(R.color.white));
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.button_color));
            holder.checkBoxImage.setImageResource(R.drawable.check_box);
        }
        /* Else default color */
        else if(!listOfPlans.get(position).isSelected())
        {
            holder.planPrice.setTextColor(context.getResources().getColor(R.color.black_color));
            holder.planName.setTextColor(context.getResources().getColor(R.color.black_color));
            holder.descriptionOfPlan.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.mainLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            holder.checkBoxImage.setImageResource(R.drawable.check_box_grey);
        }

        // For example, with the symbol resource "$", an amount is shown as "$" followed by
        // whatever formatPrice returns for it.
        holder.planPrice.setText(context.getResources().getString(R.string.dollar_symbol)+ HelperMethods.formatPrice(listOfPlans.get(position).getAmount()));
        holder.planName.setText(listOfPlans.get(position).getTitle());
        holder.descriptionOfPlan.setText(listOfPlans.get(position).getDescription());
    }

    @Override
    public int getItemCount() {
        return listOfPlans.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final CardView cardView;
        private TextView descriptionOfPlan;
        private TextView planPrice;
        private TextView planName;
        private ImageView checkBoxImage;
        private RelativeLayout mainLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBoxImage = (ImageView) itemView.findViewById(R.id.image_check_box);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            mainLayout =(RelativeLayout)itemView.findViewById(R.id.main_layout);
            descriptionOfPlan = (TextView) itemView.findViewById(R.id.description_of_plan);
            planName = (TextView) itemView.findViewById(R.id.plan_name);
            planPrice = (TextView) itemView.findViewById(R.id.plan_price);
            // Only the card takes taps. getAdapterPosition then identifies which plan was tapped.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are dropped while no listener is set. The position can be NO_POSITION (-1) if
            // the row is being removed.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View view, int position);
    }
}
