/*
 * Binds each string in listOfStates to one row's name text. The list is kept by reference rather
 * than copied, and the position passed to the listener indexes that same list. The holder is built
 * once per inflated row and only its text changes on rebind.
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

import java.util.ArrayList;

/**
 * SelectStateAdapter : lists state names and reports card clicks to the listener.
 */
public class SelectStateAdapter extends RecyclerView.Adapter<SelectStateAdapter.ViewHolder> {

    private Context context;
    private ArrayList<String> listOfStates;
    private CustomItemClickListener customClickListener;

    public SelectStateAdapter(Context context, ArrayList<String> listOfStates) {
        // No copy is made, so changes to the caller's list show only after the adapter is
        // notified.
        this.listOfStates = listOfStates;
        this.context = context;

    }

    public void setOnCardItemClickListener(CustomItemClickListener customItemClick) {
        this.customClickListener = customItemClick;
    }


    @Override
    public SelectStateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_state, parent, false);
        SelectStateAdapter.ViewHolder viewHolder = new SelectStateAdapter.ViewHolder(itemView);
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(SelectStateAdapter.ViewHolder holder, final int position) {
        // Only the text changes per bind. The listener is attached once when the holder is
        // created.
        holder.stateName.setText(listOfStates.get(position));

    }



    @Override
    public int getItemCount() {
        return listOfStates.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView stateName;
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            stateName = (TextView) itemView.findViewById(R.id.state_name);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

            // Only the card view is clickable.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // No listener means taps are ignored. The reported position can be NO_POSITION (-1)
            // while a removal is pending.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View view, int position);
    }
}
