/*
 * Pairs a job id with an activity type, plus a customer index that starts at -1 until
 * setCustomerID assigns a real one.
 */
package io.output.solution;

public class RawAct {
    private String jobId;
    private String type;
    private int customerID;

    public RawAct(String jobId, String type) {
        this.jobId = jobId;
        this.type = type;
        customerID = -1;
    }

    public String getJobId() {
        return jobId;
    }

    public String getType() {
        return type;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }
}
