/*
 * Builds one SalesBean from one JSON object. The object is passed to the constructor, and it is
 * read only when convertJsonToSalesBean is called. Each of fifteen snake_case keys is copied as
 * text into the matching constructor argument. A missing key becomes BLANK_STRING, so a sparse
 * object still produces a bean.
 */
package com.zensarel.data;

import android.util.Log;

import com.zensarel.data.database.SalesBean;

import org.json.JSONObject;

import static com.zensarel.data.constant.Constants.BLANK_STRING;
import static com.zensarel.data.constant.Constants.TAG;

public class JsonToSalesBean {

    /**
     * Holds the last bean that was built. A failed conversion returns this field unchanged, so the
     * result is null if no call has succeeded yet.
     */
    private SalesBean salesBean;
    private JSONObject jsonBeanObject;

    public JsonToSalesBean(JSONObject object) {
        jsonBeanObject = object;
    }

    /**
     * If jsonBeanObject is null, the first has() call throws. The catch below handles it, and the
     * method returns the field.
     */
    public SalesBean convertJsonToSalesBean() {

        try {

            String planName = BLANK_STRING;
            // has() protects only against a missing key. If a present key holds a value that
            // getString cannot read, the call throws and the whole bean is abandoned, not just
            // this field.
            if (jsonBeanObject.has("plan_name")) planName = jsonBeanObject.getString("plan_name");

            String planDescription = BLANK_STRING;
            if (jsonBeanObject.has("plan_description"))
                planDescription = jsonBeanObject.getString("plan_description");

            String planExp = BLANK_STRING;
            if (jsonBeanObject.has("plan_exp")) planExp = jsonBeanObject.getString("plan_exp");

            String washCredit = BLANK_STRING;
            if (jsonBeanObject.has("wash_credit"))
                washCredit = jsonBeanObject.getString("wash_credit");

            String salesId = BLANK_STRING;
            if (jsonBeanObject.has("sales_id")) salesId = jsonBeanObject.getString("sales_id");

            String prepaidCode = BLANK_STRING;
            if (jsonBeanObject.has("prepaid_code"))
                prepaidCode = jsonBeanObject.getString("prepaid_code");

            String customerId = BLANK_STRING;
            if (jsonBeanObject.has("customer_id"))
                customerId = jsonBeanObject.getString("customer_id");

            String customerCode = BLANK_STRING;
            if (jsonBeanObject.has("customer_code"))
                customerCode = jsonBeanObject.getString("customer_code");

            String customerLastName = BLANK_STRING;
            if (jsonBeanObject.has("customer_last_name"))
                customerLastName = jsonBeanObject.getString("customer_last_name");

            String planType = BLANK_STRING;
            if (jsonBeanObject.has("plan_type")) planType = jsonBeanObject.getString("plan_type");

            String saleType = BLANK_STRING;
            if (jsonBeanObject.has("sale_type")) saleType = jsonBeanObject.getString("sale_type");

            String salePrice = BLANK_STRING;
            if (jsonBeanObject.has("sale_price")) salePrice = jsonBeanObject.getString("sale_price");

            String planStatus = BLANK_STRING;
            if (jsonBeanObject.has("plan_status")) planStatus = jsonBeanObject.getString("plan_status");

            String slotNumber = BLANK_STRING;
            if (jsonBeanObject.has("slot_number")) slotNumber = jsonBeanObject.getString("slot_number");

            String freeWash = BLANK_STRING;
            if (jsonBeanObject.has("free_wash")) freeWash = jsonBeanObject.getString("free_wash");

            // All fifteen arguments are Strings, so swapping two of them still compiles but puts
            // data in the wrong places.
            salesBean = new SalesBean(planName, planDescription, planExp, washCredit, salesId,
                    prepaidCode, customerId, customerCode, customerLastName, planType, saleType
                    , salePrice, planStatus, slotNumber, freeWash);
        } catch (Exception e) {
            // Logging has its own try so that a failure in logging cannot escape. The method then
            // returns the field as it was.
            try {
                Log.e(TAG, e.toString());
            } catch (Exception e1) {
                // Nothing to handle
            }
        }

        return salesBean;
    }
}
