/*
 * An immutable pair of a deployment id string and an integer customer id, set once by the
 * constructor and read back through two getters.
 */
package net.arkin.licensing.data;

/**
 * Names one customer of one deployment.
 */
public class ServiceTag {
    private final String deploymentId;
    private final int customerId;

    public ServiceTag(String deploymentId, int customerId) {
        this.deploymentId = deploymentId;
        this.customerId = customerId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public int getCustomerId() {
        return customerId;
    }
}
