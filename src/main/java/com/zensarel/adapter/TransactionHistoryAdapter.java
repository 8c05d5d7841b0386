/*
 * Shows one row per transaction, with its date, time and location name taken as strings from the
 * model. A border divider appears under every row except the last. Taps anywhere on a row go to
 * the listener set through setOnCardItemClickListener, with the adapter position.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.TransactionHistoryModel;

import java.util.ArrayList;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder>{
    private ArrayList<TransactionHistoryModel> listOfTransactions;
    private Context context;
    private CustomItemClickListener customClickListener;

    public TransactionHistoryAdapter(Context context, ArrayList<TransactionHistoryModel> listOfTransactions) {
        this.context=context;
        // The list is stored by reference. The size read in onBindViewHolder decides which row
        // counts as last.
        this.listOfTransactions=listOfTransactions;
    }

    public void setOnCardItemClickListener(CustomItemClickListener customItemClick) {
        this.customClickListener = customItemClick;
    }



    @Override
    public TransactionHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_transaction_history, parent, false);
        TransactionHistoryAdapter.ViewHolder viewHolder = new TransactionHistoryAdapter.ViewHolder(itemView);

        return viewHolder;
    }



    @Override
    public void onBindViewHolder(final TransactionHistoryAdapter.ViewHolder holder, final int position) {


        holder.date.setText(listOfTransactions.get(position).getDate());
        holder.time.setText(listOfTransactions.get(position).getTime());
        holder.location.setText(listOfTransactions.get(position).getLocationName());
        // The last row hides its divider and every other row shows it. With 5 items, position 4
        // hides the border and positions 0 to 3 show it. The else branch sets VISIBLE on purpose,
        // because a holder that last showed the final row may be reused for a middle one.
        if(position==listOfTransactions.size()-1)
        {
            holder.border.setVisibility(View.GONE);
        }
        else
        {
            holder.border.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public int getItemCount() {
        return listOfTransactions.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView date;
        private TextView time;
        private TextView location;
        private  TextView border;

        public ViewHolder(View itemView) {
            super(itemView);

            date = (TextView) itemView.findViewById(R.id.date);
            time = (TextView) itemView.findViewById(R.id.time);
            location = (TextView) itemView.findViewById(R.id.location);
            border=(TextView)itemView.findViewById(R.id.border);
            // The whole row is the click target, not a single child view.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Nothing happens without a listener. The position passed may be NO_POSITION (-1)
            // during pending layout changes.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface CustomItemClickListener {
        void onCardItemClick(View view, int position);
    }
}
