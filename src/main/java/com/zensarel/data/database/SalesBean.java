/*
 * Holds one sale record and does no parsing or checking: the constructor takes all fifteen values
 * in a fixed order, and the getters return them unchanged. Prices, credits, dates and flags all
 * stay as text, so callers convert or compare them themselves. MyPlanFragment, for instance,
 * compares plan_status and plan_type with equals and formats plan_exp through a date helper.
 */
package com.zensarel.data.database;

/**
 * One record of a Cognito dataset (a sale: plan, wallet, gift or vacuum), every field as text.
 */
public class SalesBean {

    private String plan_name;
    private String plan_description;
    private String plan_exp;
    private String wash_credit;
    private String sales_id;
    private String prepaid_code;
    private String customer_id;
    private String customer_code;
    private String customer_last_name;
    private String plan_type;
    private String sale_type;
    private String sale_price;
    /**
     * MyPlanFragment compares this text with "PLAN_STATUS_DE_ACTIVATED"; any other value, empty
     * included, counts as active there.
     */
    private String plan_status;
    private String slot_number;
    private String free_wash;

    /**
     * Every parameter is a String matched by position, so swapping two arguments still compiles.
     * Keep this order at every call site: name, description, expiry, credit, sales id, prepaid
     * code, customer id, customer code, last name, plan type, sale type, price, status, slot, free
     * wash.
     */
    public SalesBean(String plan_name, String plan_description, String plan_exp, String wash_credit, String sales_id,
                     String prepaid_code, String customer_id, String customer_code, String customer_last_name, String plan_type,
                     String sale_type, String sale_price, String plan_status, String slot_number, String free_wash) {
        this.plan_name = plan_name;
        this.plan_description = plan_description;
        this.plan_exp = plan_exp;
        this.wash_credit = wash_credit;
        this.sales_id = sales_id;
        this.prepaid_code = prepaid_code;
        this.customer_id = customer_id;
        this.customer_code = customer_code;
        this.customer_last_name = customer_last_name;
        this.plan_type = plan_type;
        this.sale_type = sale_type;
        this.sale_price = sale_price;
        this.plan_status = plan_status;
        this.slot_number = slot_number;
        this.free_wash = free_wash;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public String getPlan_description() {
        return plan_description;
    }

    public String getPlan_exp() {
        return plan_exp;
    }

    public String getWash_credit() {
        return wash_credit;
    }

    public String getSales_id() {
        return sales_id;
    }

    public String getPrepaid_code() {
        return prepaid_code;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getCustomer_code() {
        return customer_code;
    }

    public String getCustomer_last_name() {
        return customer_last_name;
    }

    public String getPlan_type() {
        return plan_type;
    }

    public String getSale_type() {
        return sale_type;
    }

    public String getSale_price() {
        return sale_price;
    }

    public String getPlan_status() {
        return plan_status;
    }

    public String getSlot_number() {
        return slot_number;
    }

    public String getFree_wash() {
        return free_wash;
    }
}
