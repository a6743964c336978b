package com.vmware.ee.statsfeeder;

/**
 * A receiver that is given the execution context before it is registered.
 */
public interface StatsExecutionContextAware {

    public void setExecutionContext(ExecutionContext context);
}
