/*
 * Checks that JsonToSalesBean copies each of fifteen string keys of a sales record into the
 * matching SalesBean getter. Keys missing from the JSON must come back as empty strings rather
 * than null or an exception. Robolectric supplies working Android org.json classes for the JVM
 * test run.
 */
package com.zensarel.data;

import com.zensarel.data.database.SalesBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsonToSalesBeanTest {

    @Test
    public void everyFieldLandsInItsPlaceAndMissingKeysBecomeBlank() throws Exception {
        JSONObject record = new JSONObject();
        String[] keys = {"plan_name", "plan_description", "plan_exp", "wash_credit", "sales_id", "prepaid_code",
                "customer_id", "customer_code", "customer_last_name", "plan_type", "sale_type", "sale_price",
                "plan_status", "slot_number", "free_wash"};
        for (String key : keys) {
            // Each value is its own key plus a suffix, so a value put under the wrong getter fails
            // with both names visible.
            record.put(key, key + "-value");
        }
        SalesBean bean = new JsonToSalesBean(record).convertJsonToSalesBean();
        // got must list the getters in the same order as keys, because the loop below compares the
        // two arrays by index.
        String[] got = {bean.getPlan_name(), bean.getPlan_description(), bean.getPlan_exp(), bean.getWash_credit(),
                bean.getSales_id(), bean.getPrepaid_code(), bean.getCustomer_id(), bean.getCustomer_code(),
                bean.getCustomer_last_name(), bean.getPlan_type(), bean.getSale_type(), bean.getSale_price(),
                bean.getPlan_status(), bean.getSlot_number(), bean.getFree_wash()};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i] + "-value", got[i]);
        }

        // Only plan_name is present here, so every other field has to fall back to the blank
        // default.
        SalesBean sparse = new JsonToSalesBean(new JSONObject("{\"plan_name\":\"Gold\"}")).convertJsonToSalesBean();
        assertEquals("Gold", sparse.getPlan_name());
        assertEquals("", sparse.getSales_id());
        assertEquals("", sparse.getFree_wash());
    }
}
