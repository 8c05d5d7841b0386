/*
 * Binds a list of car wash locations into RecyclerView rows, one row per list entry. Each row
 * shows an underlined address built from the non-empty address parts, an underlined masked phone
 * number, a distance in miles, and an open or closed hours line. onCreateViewHolder inflates the
 * row, and the ViewHolder attaches click handling to the address, directions, hours label and
 * contact views. Each of those clicks goes to the one listener set through
 * setOnCardItemClickListener. The list is kept by reference rather than copied, so the caller must
 * notify the adapter after changing it.
 */
package com.zensarel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.CarWashLocation;
import com.zensarel.utility.HelperMethods;
import com.google.android.gms.common.util.NumberUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class CarWashLocationAdapter extends RecyclerView.Adapter<CarWashLocationAdapter.ViewHolder> {

    private Context context;
    private ArrayList<CarWashLocation> locations;
    private CustomItemClickListener customClickListener;
    /**
     * Goes between address parts. It is added only when some part has already been written.
     */
    private final String COMMA_WITH_SPACE = ", ";

    public CarWashLocationAdapter(Context context, ArrayList<CarWashLocation> locations) {
        // The caller's list object is stored as is. getItemCount and onBindViewHolder read it
        // directly on every call.
        this.locations = locations;
        this.context = context;

    }

    public void setOnCardItemClickListener(CustomItemClickListener customItemClick) {
        this.customClickListener = customItemClick;
    }



    @Override
    public CarWashLocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_carwash_locations, parent, false);
        CarWashLocationAdapter.ViewHolder viewHolder = new CarWashLocationAdapter.ViewHolder(itemView);
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(final CarWashLocationAdapter.ViewHolder holder, final int position) {
        // position comes from RecyclerView and is always within 0 to getItemCount() - 1 for this
        // bind.
        CarWashLocation location=locations.get(position);


        // Every address getter must return a non-null string, with "" for a missing part, since
        // each one is compared with equals. A part is appended only when it is non-empty, and the
        // first non-empty part starts the string with no separator. For example, "12 Main St", "",
        // "Austin", "TX" gives "12 Main St, \nAustin, TX", while "", "", "Austin", "TX" gives
        // "Austin, TX".
        String address = "";
        if (!location.getAddress1().equals("")) {
            address = location.getAddress1();
        }
        if (!location.getAddress2().equals("")) {
            if (address.equals("")) {
                address = location.getAddress2();
            } else {
                address += COMMA_WITH_SPACE + location.getAddress2();
            }
        }
        if (!location.getCity().equals("")) {
            if (address.equals("")) {
                address = location.getCity();
            } else {
                // The city alone gets a line break after the comma, so it starts a second line
                // whenever something comes before it.
                address += COMMA_WITH_SPACE + "\n"+location.getCity();
            }
        }
        if (!location.getState().equals("")) {
            if (address.equals("")) {
                address = location.getState();
            } else {
                address += COMMA_WITH_SPACE + location.getState();
            }

        }

        SpannableString content = new SpannableString(address);
        // The underline spans the whole address. An empty address gives a zero-length span and a
        // blank line.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        holder.addressOfCarWash.setText(content);

        String distance = location.getDistance();
        // Rounds to two decimals: "3.14159" becomes 314.159, rounds to 314.0, then shows as 3.14.
        // String.valueOf drops trailing zeros, so 2.5 shows "2.5". A null or non-numeric distance
        // hides both the distance and the directions view; a numeric one shows them again, since
        // holders are recycled.
        if (distance != null && NumberUtils.isNumeric(distance)) {
            holder.distanceOfCarWash.setVisibility(View.VISIBLE);
            holder.getDirections.setVisibility(View.VISIBLE);
            double dbValue = Double.parseDouble(distance);
            dbValue = Math.round(dbValue * 100);
            dbValue = (dbValue) / 100;

            holder.distanceOfCarWash.setText(String.valueOf(dbValue) + " " + context.getResources().getString(R.string.miles));
        } else {
            holder.distanceOfCarWash.setVisibility(View.GONE);
            holder.getDirections.setVisibility(View.GONE);
        }

        // The plain masked number set here is replaced right away by the underlined copy of the
        // same number set below.
        holder.car_wash_contact.setText(HelperMethods.maskPhoneNumber(location.getContact()));
        SpannableString content2 = new SpannableString(HelperMethods.maskPhoneNumber(location.getContact()));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        holder.car_wash_contact.setText(content2);

        // Equal start and end times show the closed text. Otherwise the hours line depends on
        // isTimeBetweenTwoTime. On ParseException the hours show as not available.
        if(!location.getStartTime().equals(location.getEndTime())) {
            try
            {
                if (HelperMethods.isTimeBetweenTwoTime(location.getStartTime(),location.getEndTime()))
                {
                    holder.car_wash_hours.setText("Open now, closing at " +
                            HelperMethods.getTimeIn12HoursBy24(location.getEndTime()).toUpperCase());
                }
                else
                {
                    holder.car_wash_hours.setText("Closed now, opening at " +
                            HelperMethods.getTimeIn12HoursBy24(location.getStartTime()).toUpperCase());
                }
            }
            catch (ParseException  e)
            {
                e.printStackTrace();
                holder.car_wash_hours.setText("Hours not available");
            }
        }
        else
        {
            holder.car_wash_hours.setText(context.getResources().getString(R.string.closed));
        }


    }



    @Override
    public int getItemCount() {
        return locations.size();
    }


    /**
     * Holds the row's views, found once per inflated row and reused each time the row is rebound
     * to another position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView addressOfCarWash;
        private TextView contactCarWash;
        private TextView hoursOfOperation;
        private TextView distanceOfCarWash;
        private TextView getDirections;
        private TextView car_wash_hours;
        private TextView car_wash_contact;


        public ViewHolder(View itemView) {
            super(itemView);
            addressOfCarWash = (TextView) itemView.findViewById(R.id.address_of_car_wash);
            contactCarWash = (TextView) itemView.findViewById(R.id.contact_car_wash);
            distanceOfCarWash = (TextView) itemView.findViewById(R.id.distance_car_Wash);
            getDirections = (TextView) itemView.findViewById(R.id.get_directions);
            // Address, directions, hours label and contact all share this holder as their click
            // handler. The listener tells them apart by the view passed in.
            addressOfCarWash.setOnClickListener(this);
            getDirections.setOnClickListener(this);
            hoursOfOperation =(TextView) itemView.findViewById(R.id.hours_of_operation);
            hoursOfOperation.setOnClickListener(this);
            car_wash_contact= (TextView) itemView.findViewById(R.id.car_wash_contact);
            car_wash_hours=(TextView)itemView.findViewById(R.id.car_wash_hours);
            car_wash_contact.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored. getAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) if the row was removed and layout has not caught up,
            // and that value is passed on as is.
            if (customClickListener != null) {
                customClickListener.onCardItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Gets the tapped view and the row's adapter position, so the receiver can look up the
     * matching location in the list it supplied.
     */
    public interface CustomItemClickListener {
        void onCardItemClick(View view, int position);
    }
}
