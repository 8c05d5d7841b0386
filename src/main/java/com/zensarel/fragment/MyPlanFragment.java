/*
 * Shows the customer's plan on the My Plan tab. onCreateView opens the CUSTOMER_PLAN dataset,
 * renders its local records at once, and starts a DataSynchronization whose callback renders again
 * from the dataset. showPlan turns each non-deleted record's JSON into a SalesBean through
 * JsonToSalesBean and displays the first one. It also sets which action buttons are visible from
 * the plan type and status. Each button opens a plan-related activity, usually UpdateSelectedPlan
 * with a COMING_FOR extra naming the action.
 */
package com.zensarel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.activity.CancelPlan;
import com.zensarel.activity.EditEnteredCardDetails;
import com.zensarel.activity.UpdateSelectedPlan;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * My Plan tab: the customer's plan from the CUSTOMER_PLAN dataset, with what can be done with it.
 */
public class MyPlanFragment extends Fragment implements DataSynchronization.RefreshPage {

    /**
     * All view fields are assigned in initViews, which must run before showPlan touches them.
     */
    private TextView textViewPlanName, textViewPlanDescription, textViewPlanStatus, textViewWashesLeft, textViewPlanDate, textViewNoPlan;
    private TextView buttonUpgradePlan, buttonSwitchPlan, buttonChangePlan, buttonCancelPlan, buttonUpdateCard;
    private LinearLayout planLayout;

    public MyPlanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_plan, container, false);
        initViews(view);
        // A failure while opening or reading the dataset is only logged, and the inflated view is
        // still returned.
        try {
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            showPlan(dataset.getAllRecords());
            // The synced records come back through getDataSetAndRecord.
            new DataSynchronization(this, dataset);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
        return view;
    }

    private void initViews(View view) {
        planLayout = (LinearLayout) view.findViewById(R.id.plan_layout);
        textViewPlanName = (TextView) view.findViewById(R.id.text_view_plan_name);
        textViewPlanDescription = (TextView) view.findViewById(R.id.text_view_plan_description);
        textViewPlanStatus = (TextView) view.findViewById(R.id.text_view_plan_status);
        textViewWashesLeft = (TextView) view.findViewById(R.id.text_view_washes_left);
        textViewPlanDate = (TextView) view.findViewById(R.id.text_view_plan_date);
        textViewNoPlan = (TextView) view.findViewById(R.id.text_view_no_plan);
        buttonUpgradePlan = (TextView) view.findViewById(R.id.button_upgrade_plan);
        buttonSwitchPlan = (TextView) view.findViewById(R.id.button_switch_plan);
        buttonChangePlan = (TextView) view.findViewById(R.id.button_change_plan);
        buttonCancelPlan = (TextView) view.findViewById(R.id.button_cancel_plan);
        buttonUpdateCard = (TextView) view.findViewById(R.id.button_update_card);
        buttonUpgradePlan.setOnClickListener(listenersForTheScreen);
        buttonSwitchPlan.setOnClickListener(listenersForTheScreen);
        buttonChangePlan.setOnClickListener(listenersForTheScreen);
        buttonCancelPlan.setOnClickListener(listenersForTheScreen);
        buttonUpdateCard.setOnClickListener(listenersForTheScreen);
    }

    /**
     * Shows the first plan record that is not deleted; with none, the no-plan line.
     */
    private void showPlan(List<Record> records) {
        List<SalesBean> listOfSales = new ArrayList<>();
        // The try wraps the whole loop, so one malformed record stops the parsing. Records after
        // it are skipped, while those already parsed are kept.
        try {
            for (Record record : records) {
                if (!record.isDeleted()) {
                    listOfSales.add(new JsonToSalesBean(new JSONObject(record.getValue())).convertJsonToSalesBean());
                }
            }
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
        // Empty covers three cases: no records, every record deleted, or a first record that
        // failed to parse.
        if (listOfSales.isEmpty()) {
            planLayout.setVisibility(View.GONE);
            textViewNoPlan.setVisibility(View.VISIBLE);
            return;
        }
        // Only the first parsed plan is shown; any later ones are ignored.
        SalesBean plan = listOfSales.get(0);
        planLayout.setVisibility(View.VISIBLE);
        textViewNoPlan.setVisibility(View.GONE);
        textViewPlanName.setText(plan.getPlan_name());
        textViewPlanDescription.setText(plan.getPlan_description());
        // Any status text other than exactly "PLAN_STATUS_DE_ACTIVATED", including an empty one,
        // counts as active.
        boolean active = !plan.getPlan_status().equals("PLAN_STATUS_DE_ACTIVATED");
        textViewPlanStatus.setText(getResources().getString(active ? R.string.plan_status_active : R.string.plan_status_de_activated));
        // Compared with the PASS_PLAN key text; any other type, a club plan among them, takes the
        // club branch below.
        boolean passPlan = plan.getPlan_type().equals(IntentKeys.PASS_PLAN.getKey());
        // A club plan shows its washes left and expiry, a pass plan its next billing date.
        String blank = getResources().getString(R.string.blank_hyphen);
        // An empty credit shows the blank hyphen text; a credit of "5" fills the washes-left
        // format with "5".
        textViewWashesLeft.setText(getResources().getString(R.string.my_plan_washes_left,
                plan.getWash_credit().isEmpty() ? blank : plan.getWash_credit()));
        textViewWashesLeft.setVisibility(passPlan ? View.GONE : View.VISIBLE);
        // The same expiry field is labelled next billing for a pass plan and expiry date for a
        // club plan; a non-empty value is first converted by HelperMethods.getDateFromUtc.
        textViewPlanDate.setText(getResources().getString(passPlan ? R.string.my_plan_next_billing_date : R.string.my_plan_expiry_date,
                plan.getPlan_exp().isEmpty() ? blank : HelperMethods.getDateFromUtc(plan.getPlan_exp())));
        // A club plan always gets upgrade and switch, whatever its status. A pass plan gets
        // change, cancel and update card only while active, so a de-activated pass plan shows no
        // buttons.
        buttonUpgradePlan.setVisibility(passPlan ? View.GONE : View.VISIBLE);
        buttonSwitchPlan.setVisibility(passPlan ? View.GONE : View.VISIBLE);
        buttonChangePlan.setVisibility(passPlan && active ? View.VISIBLE : View.GONE);
        buttonCancelPlan.setVisibility(passPlan && active ? View.VISIBLE : View.GONE);
        buttonUpdateCard.setVisibility(passPlan && active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void getDataSetAndRecord(Dataset dataSet, List<Record> records) {
        // The sync callback can arrive after the fragment is detached, when getResources would
        // throw, so nothing is rendered unless the fragment is added.
        if (isAdded()) {
            // Reads all records from the dataset again instead of using the passed list, so
            // deleted records are filtered the same way as on first display.
            showPlan(dataSet.getAllRecords());
        }
    }

    @Override
    public void failure(DataStorageException e) {
        // A sync failure leaves the locally rendered plan on screen.
        Log.e("DRB", e.toString());
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Built on every tap but used only by the three plan-change cases; cancel and update
            // card start intents of their own.
            Intent intent = new Intent(getActivity(), UpdateSelectedPlan.class);
            switch (v.getId()) {
                case R.id.button_upgrade_plan:
                    // The COMING_FOR value is the only difference between the upgrade, switch and
                    // change cases.
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                    startActivity(intent);
                    break;
                case R.id.button_switch_plan:
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                    startActivity(intent);
                    break;
                case R.id.button_change_plan:
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                    startActivity(intent);
                    break;
                case R.id.button_cancel_plan:
                    startActivity(new Intent(getActivity(), CancelPlan.class));
                    break;
                case R.id.button_update_card:
                    Intent cardIntent = new Intent(getActivity(), EditEnteredCardDetails.class);
                    cardIntent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CC_UPDATE.getKey());
                    // The stored card number is masked before it is passed on; with nothing
                    // stored, getValue gives "" to mask.
                    cardIntent.putExtra(IntentKeys.CC_CARD_NUM.getKey(),
                            HelperMethods.maskNumber(DRBPreference.getInstance(getActivity()).getValue(PreferenceKeys.CC_CARD_NUM)));
                    startActivity(cardIntent);
                    break;
                default:
                    break;
            }
        }
    };
}
