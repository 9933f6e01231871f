// Stand-in for the report client library's PlanInfo: the plan of an account as the report server
// answers it.
package com.adventnet.zoho.client.report;

import org.json.JSONObject;

public class PlanInfo {
    private final JSONObject plan;

    PlanInfo(JSONObject plan) {
        this.plan = plan;
    }

    /** The end of the paid period, "-1" when there is none. */
    public String getBillingDate() {
        return plan.getString("billingDate");
    }

    public String getPlan() {
        return plan.getString("plan");
    }

    /** Whether the account is in a trial. */
    public boolean getTrailStatus() {
        return plan.getBoolean("trialStatus");
    }

    public String getTrialEndDate() {
        return plan.getString("trialEndDate");
    }

    public long getRowsUsed() {
        return plan.getLong("rowsUsed");
    }

    public long getRowsAllowed() {
        return plan.getLong("rowsAllowed");
    }
}
