/*
 * Mutable holder for a push message with an action, alert text and a product id; every field
 * starts null until its setter is called.
 */
package com.valsaro.tmojis.model;

public class PushModel {

    public enum PushAction{
        NEW_PACK,
        OPEN_STORE
    }

    /**
     * Null until setAction is called, so readers must allow for that case.
     */
    private PushAction action;
    private String alert;
    private String productIdGoogle;

    public PushAction getAction() {
        return action;
    }

    public String getAlert() {
        return alert;
    }

    public String getProductIdGoogle() {
        return productIdGoogle;
    }

    public void setAction(PushAction action) {
        this.action = action;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setProductIdGoogle(String productIdGoogle) {
        this.productIdGoogle = productIdGoogle;
    }
}
