/*
 * Shows an onboarding pager built from two slide layouts, with an ExtensiblePageIndicator bound to
 * it and a skip control that opens LoginActivity through ActivityUtils.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.GetStaredAdapter;
import com.zensarel.utility.ActivityUtils;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GetStartedActivity extends AppCompatActivity {

    private TextView skipGetStarted;
    private ExtensiblePageIndicator extensiblePageIndicator;
    private ViewPager viewPagerGetStarted;
    private GetStaredAdapter getStaredAdapter;
    private int[] layoutsForViewPager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        initView();
    }

    private void initView(){
        skipGetStarted = (TextView)findViewById(R.id.skip_get_started);
        extensiblePageIndicator = (ExtensiblePageIndicator)findViewById(R.id.extensible_page_indicator);
        viewPagerGetStarted = (ViewPager)findViewById(R.id.view_pager_get_started);

        // GetStaredAdapter receives these two layout resource ids, one for each slide.
        layoutsForViewPager = new int[]{R.layout.get_started_slide1, R.layout.get_started_slide2};
        getStaredAdapter = new GetStaredAdapter(GetStartedActivity.this, layoutsForViewPager);

        // A limit of 1 keeps one page on each side of the current page alive, so with two slides
        // both stay created.
        viewPagerGetStarted.setOffscreenPageLimit(1);
        // All three callbacks are empty, so page changes trigger nothing in this activity.
        viewPagerGetStarted.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        viewPagerGetStarted.setAdapter(getStaredAdapter);

        // The indicator is bound only after setAdapter, once the pager already has its pages.
        extensiblePageIndicator.initViewPager(viewPagerGetStarted);

        skipGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.getInstance().invokeActivity(GetStartedActivity.this, LoginActivity.class, true);
            }
        });
    }
}
