/*
 * Supplies onboarding pages to a ViewPager, one page per layout resource id in layouts. Page 0
 * fills in a stored welcome message. Page 1 fills the services overview, monthly pass, club plan,
 * gift and vacuum sections from stored preference values, hides sections that have nothing to
 * show, and wires a proceed button that opens LoginActivity. Pages are built in instantiateItem
 * and removed in destroyItem, and the page view itself is the key object. isViewFromObject depends
 * on that, since it matches by identity. makeLinks is a separate helper that turns given
 * substrings of a TextView into clickable spans.
 */
package com.zensarel.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.LoginActivity;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;

public class GetStaredAdapter extends PagerAdapter {
    /**
     * Must be an Activity when page 1 is shown, because the proceed button casts it.
     */
    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * The order matters: index 0 gets the welcome setup, index 1 gets the details setup, and any
     * other index is inflated with no changes.
     */
    private int layouts[];

    public GetStaredAdapter(Context context, int layouts[]) {
        this.mContext = context;
        this.layouts = layouts;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView button;

        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated unattached, because the PagerAdapter contract requires the page to be added to
        // the container explicitly below.
        View view = layoutInflater.inflate(layouts[position], container, false);

        if (position == 1) {

            TextView textViewOverview = (TextView) view.findViewById(R.id.textView_overview);
            String overviewText = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.DESC_OF_SERVICES);

            // getValue must not return null here, because equals is called on the result. An empty
            // overview is set and its view hidden.
            if (overviewText.equals("")) {
                textViewOverview.setText(overviewText);
                textViewOverview.setVisibility(View.GONE);
            } else {
                textViewOverview.setText(overviewText);
            }


            LinearLayout monthlyPassLayout = (LinearLayout) view.findViewById(R.id.linear_monthly_passPlan);
            TextView monthlyPassTextView = (TextView) view.findViewById(R.id.textView_monthly_passPlan);
            String monthlyPassDescription = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);

            // Unlike the overview, gift and vacuum checks, these plan checks accept null as well
            // as empty. Either one hides the whole plan layout.
            if (monthlyPassDescription != null && !monthlyPassDescription.isEmpty()) {
                monthlyPassTextView.setText(monthlyPassDescription);
            } else {
                monthlyPassLayout.setVisibility(View.GONE);
            }


            LinearLayout clubPassLayout = (LinearLayout) view.findViewById(R.id.linear_clubPlan);
            TextView clubPlanTextView = (TextView) view.findViewById(R.id.textView_clubPlan);
            String clubPlanDescription = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.CLUB_PLANS);
            if (clubPlanDescription != null && !clubPlanDescription.isEmpty()) {
                clubPlanTextView.setText(clubPlanDescription);
            } else {
                clubPassLayout.setVisibility(View.GONE);
            }


            LinearLayout giftLayout = (LinearLayout) view.findViewById(R.id.linear_gift);
            TextView textViewGift = (TextView) view.findViewById(R.id.textView_gift);
            String giftText = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.GIFTS);
            // The gift section is shown only when the stored text is non-empty and the enableGift
            // string resource is exactly "true". Any other value hides it.
            if (!giftText.equals("")) {
                if (mContext.getResources().getString(R.string.enableGift).equals("true")) {
                    textViewGift.setText(giftText);
                    giftLayout.setVisibility(View.VISIBLE);
                } else {
                    giftLayout.setVisibility(View.GONE);
                }
            } else {
                giftLayout.setVisibility(View.GONE);
            }

            LinearLayout vacuumLayout = (LinearLayout) view.findViewById(R.id.linear_vacuum);
            TextView textViewVacuum = (TextView) view.findViewById(R.id.textView_vacuum);
            String vacuumText = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.VACUUM_TIMES);
            String enableVacuumTime = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.ENABLE_VACCUM_TIME);

            // Vacuum times need non-empty stored text and a stored enable value of exactly "true".
            // Unlike the gift flag, this switch comes from preferences rather than a resource, so
            // it can change without a rebuild.
            if (!vacuumText.equals("")) {
                if (enableVacuumTime.equals("true")) {
                    textViewVacuum.setText(vacuumText);
                } else {
                    vacuumLayout.setVisibility(View.GONE);
                }
            } else {
                vacuumLayout.setVisibility(View.GONE);
            }

            button = (TextView) view.findViewById(R.id.button_proceed);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts mContext to Activity, so this throws ClassCastException if the adapter
                    // was built with a non-Activity context.
                    ActivityUtils.getInstance().invokeActivity((Activity) mContext, LoginActivity.class, true);
                }
            });
        } else if (position == 0) {

            TextView textViewWelcome = (TextView) view.findViewById(R.id.welcome_test);
            String welcomeText = DRBRememberMePreference.getInstance(mContext).getValue(PreferenceKeys.WELCOME_MESSAGE);

            // An empty stored welcome leaves the text from the layout unchanged.
            if (!welcomeText.equals("")) {
                textViewWelcome.setText(welcomeText);
            }


        }

        // The returned view becomes this page's key, and isViewFromObject and destroyItem both
        // expect it.
        container.addView(view);
        return view;
    }


    /**
     * links[i] is paired with clickableSpan[i], so clickableSpan must be at least as long as
     * links. Only the first occurrence of each link is spanned. Each link must appear in the text,
     * because a missing one gives indexOf -1 and setSpan throws IndexOutOfBoundsException.
     */
    public void makeLinks(TextView textView, String[] links,  ClickableSpan[] clickableSpan) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan1 = clickableSpan[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan1, startIndexOfLink, startIndexOfLink + link.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod lets taps on the text reach the ClickableSpans. Without it the spans
        // show but do not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, so identity is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Undoes the addView from instantiateItem when the pager drops a page.
        container.removeView(view);
    }
}
