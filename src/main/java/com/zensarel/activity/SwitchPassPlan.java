/*
 * Holds the PlanModel received in the intent. When Continue is tapped, it forwards that plan to
 * EnterCardDetails tagged with the SWITCH_PLAN key. The toolbar's home icon opens the menu screen
 * and its back icon closes this one.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.IntentKeys;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SwitchPassPlan extends AppCompatActivity
{
    private Toolbar toolBar;
    private ImageView moveToHome,moveBack;
    private TextView buttonContinue;

    private PlanModel planModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_pass_plan);
        initViews();
        // The launching intent must carry extras holding the plan. The plan is only used when
        // Continue is tapped, so reading it after initViews is enough.
        planModel=getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
    }

    private void initViews()
    {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        buttonContinue= (TextView) findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(listenersForTheScreen);

    }


    /**
     * The view id picks the action; ids not listed do nothing.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.button_continue:
                    Intent intent=new Intent(SwitchPassPlan.this,EnterCardDetails.class);
                    intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(),planModel);
                    // Only the plan and this flow key are sent, and EnterCardDetails gets no
                    // recipient values on this path.
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(),IntentKeys.SWITCH_PLAN.getKey());
                    // This screen is not finished, so going back from card entry returns here.
                    startActivity(intent);



                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(SwitchPassPlan.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;

                default:
                    break;
            }

        }
    };

}
