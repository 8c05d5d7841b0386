/*
 * Builds a bottom tab bar on a FragmentTabHost with Home, Wash Plan, an optional Gift tab and My
 * Plan, where Gift is added only when the string resource enableGift equals "true". onCreateView
 * reads three customer values from preferences, then looks up the tab host views, then calls
 * getTabHostView. getTabHostView adds each tab with an inflated indicator view and keeps that
 * view's icon and label in fields. It also installs a listener that maps the current tab index to
 * one of the select methods, which repaint every indicator. A static OnTabChanged listener, shared
 * by all instances, is told the index of each tab change.
 */
package com.zensarel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.MenuScreen;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

/**
 * Landing Screen
 */

public class LandingScreen extends Fragment  {

    /**
     * Set in onAttach by casting the host context, so attaching this fragment to anything other
     * than a MenuScreen throws ClassCastException there.
     */
    private MenuScreen menuScreen;
    /**
     * Null until onCreateView runs initView; other classes reach it directly or through
     * getTabHost.
     */
    public FragmentTabHost mTabHost;
    private TabWidget tabWidget;
    /**
     * Gift icon and label stay null when enableGift is not "true"; the select methods touch them
     * only under that same check.
     */
    private ImageView home_tab, my_plan_tab, pass_plan_tab, wash_plan_tab, club_tab, gift_tab;
    private TextView text_home_tab, text_myPlan_tab, text_pass_tab, text_wash_tab, text_club_tab, text_gift_tab;
    /**
     * Root views of the tab indicators; their backgrounds carry the selected/unselected colour.
     */
    private View home_view, wash_plan_view, club_plan_view, plan_info_view, pass_plan_view,gift_view;
    private FrameLayout main_bottom;
    /**
     * Static, so it is shared by every instance and keeps its value across fragment recreation
     * until setOnTabChanged replaces it.
     */
    public static  OnTabChanged onTabChanged;



    /**
     * Start as empty strings and are overwritten from preferences on every onCreateView.
     */
    private String customerID = "", customerCode = "", customerLastName = "";


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public LandingScreen() {
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails here at attach time rather than later, so a wrong host is caught early.
        menuScreen = (MenuScreen) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_landing_screen, container, false);

        // Order matters: initView must run before getTabHostView, because getTabHostView calls
        // setup on mTabHost, which initView assigns.
        getCustomerPreference();

        initView(view);

        getTabHostView();

        return view;
    }

    /**
     * Uses getActivity(), which is set once the fragment is attached, as it is during
     * onCreateView.
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }


    /**
     * Returns null if called before onCreateView.
     */
    public FragmentTabHost getTabHost() {
        return mTabHost;
    }

    private void initView(View view) {
        main_bottom = (FrameLayout) view.findViewById(R.id.main_bottom);
        // The framework ids android.R.id.tabhost and android.R.id.tabs are the ones a TabHost
        // layout uses for its host and tab widget.
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabWidget = (TabWidget) view.findViewById(android.R.id.tabs);
    }

    public void getTabHostView() {

        // setup has to come before any addTab. Tab fragments are placed in bottom_tab_content
        // through this fragment's child fragment manager, so they live and go with this screen.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.bottom_tab_content);

        // Add Home Tab


        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the tab host supplies the indicator's layout parameters when
        // it adds the view.
        home_view = inflater.inflate(R.layout.tab_home, null);
        home_tab = (ImageView) home_view.findViewById(R.id.home_tab);
        text_home_tab = (TextView) home_view.findViewById(R.id.text_home_tab);

        // Tag "HOME"; the tab host creates HomeFragment from its class with no arguments when the
        // tab is first shown.
        mTabHost.addTab(mTabHost.newTabSpec("HOME").setIndicator(home_view),
                HomeFragment.class, null);

        // Add Wash Plan Tab

        LayoutInflater inflater2 = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wash_plan_view = inflater2.inflate(R.layout.tab_wash_plan, null);
        wash_plan_tab = (ImageView) wash_plan_view.findViewById(R.id.wash_plan_tab);
        text_wash_tab = (TextView) wash_plan_view.findViewById(R.id.text_wash_tab);


        // Always index 1, whether or not Gift is enabled.
        mTabHost.addTab(mTabHost.newTabSpec("WASH PLAN").setIndicator(wash_plan_view), WashPlan.class, null);

        // Add gift tab if gift enabled
        if (getResources().getString(R.string.enableGift).equals("true")) {
            LayoutInflater inflater4 = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gift_view = inflater4.inflate(R.layout.tab_gift, null);
            gift_tab = (ImageView) gift_view.findViewById(R.id.gift_tab);
            text_gift_tab = (TextView) gift_view.findViewById(R.id.text_gift_tab);

            mTabHost.addTab(mTabHost.newTabSpec("GIFT").setIndicator(gift_view),
                    GiftFragment.class, null);
        }

        // Add My Plan Tab
        LayoutInflater inflater5 = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // My Plan ends up at index 3 with Gift enabled and at index 2 without, which is why the
        // listener below has two switch tables.
        plan_info_view = inflater5.inflate(R.layout.tab_my_plan, null);
        my_plan_tab = (ImageView) plan_info_view.findViewById(R.id.my_plan_tab);
        text_myPlan_tab = (TextView) plan_info_view.findViewById(R.id.text_myPlan_tab);

        mTabHost.addTab(mTabHost.newTabSpec("MY PLAN").setIndicator(plan_info_view),
                MyPlanFragment.class, null);

        // Paints Home as selected before the listener exists, so the bar starts highlighted even
        // if no change event fires.
        selectHomeTab();

        // TabHost reports changes by tag, but this listener works from the positional index via
        // getCurrentTab().
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {


                // The shared listener hears of the change before the indicators are repainted, and
                // receives the index, not the tag.
                if(onTabChanged!=null)
                    onTabChanged.bottomTabIsChanged(mTabHost.getCurrentTab());

                    // Read again here; the null check above guards only the single notify
                    // statement.
                    int currentTabPosition = mTabHost.getCurrentTab();

                    if(getResources().getString(R.string.enableGift).equals("true")) {

                        // Gift enabled: 0 Home, 1 Wash Plan, 2 Gift, 3 My Plan.
                        switch (currentTabPosition) {
                            case 0:
                                selectHomeTab();
                                break;
                            case 1:
                                selectWashPlanTab();
                                break;
                            case 2:
                                selectGiftTab();
                                break;
                            case 3:
                                selectMyPlanTab();
                                break;
                            default:
                                break;

                        }
                    } else {
                        // Gift disabled: 0 Home, 1 Wash Plan, 2 My Plan; any other index leaves
                        // the colours unchanged.
                        switch (currentTabPosition) {
                            case 0:
                                selectHomeTab();
                                break;
                            case 1:
                                selectWashPlanTab();
                                break;
                            case 2:
                                selectMyPlanTab();
                                break;
                            default:
                                break;

                        }
                    }

            }
        });

        // Home was already painted by selectHomeTab above, so the highlight is correct whether or
        // not this call fires the listener.
        mTabHost.setCurrentTab(0);


    }


    /**
     * Selection is shown by swapping the two colours. The chosen tab gets icon and text in
     * bottom_nav_bg_color on a bottom_nav_text_color background, and every other tab gets the
     * reverse. Each select method repaints all tabs, so the previous selection is cleared without
     * tracking it.
     */
    public void selectHomeTab() {
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        // if enableGift string is true
        if(getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }


        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

    }

    /**
     * Same scheme as selectHomeTab with Wash Plan as the highlighted tab.
     */
    public void selectWashPlanTab() {
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));

        if (getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

    }

    /**
     * Only reached from case 2 of the gift-enabled switch, when the gift views exist.
     */
    public void selectGiftTab() {
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        // if enableGift string is true
        if(getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));
        }

        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
    }

    /**
     * Called for index 3 with Gift enabled or index 2 without.
     */
    public void selectMyPlanTab() {
        home_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_home_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        home_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        wash_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
        text_wash_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
        wash_plan_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));

        if(getResources().getString(R.string.enableGift).equals("true")) {
            gift_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_text_color));
            text_gift_tab.setTextColor(getResources().getColor(R.color.bottom_nav_text_color));
            gift_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_bg_color));
        }


        my_plan_tab.setColorFilter(getResources().getColor(R.color.bottom_nav_bg_color));
        text_myPlan_tab.setTextColor(getResources().getColor(R.color.bottom_nav_bg_color));
        plan_info_view.setBackgroundColor(getResources().getColor(R.color.bottom_nav_text_color));
    }




    /**
     * Scales the red, green and blue channels by factor and keeps alpha, capping each channel at
     * 255. Example: 0xFF804020 with factor 1.5 gives r=192, g=96, b=48, so 0xFFC06030. With factor
     * 2.5, red 128 becomes 320, which is capped to 255. Factors below 1 darken the colour.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }


    // capture tab fragment interface
    public interface OnTabChanged{

        /**
         * tabID is the positional index from getCurrentTab(), so its meaning shifts with the Gift
         * flag: index 2 is Gift when enabled and My Plan when not.
         */
        public void bottomTabIsChanged(int tabID);
    }

    /**
     * Returns the shared static listener, which may be null.
     */
    public static  OnTabChanged getOnTabChanged() {
        return onTabChanged;
    }

    /**
     * Replaces the one listener shared by all instances; passing null stops notifications, since
     * the change handler checks for null.
     */
    public static  void setOnTabChanged(OnTabChanged tabChanged) {
        onTabChanged = tabChanged;
    }
}
