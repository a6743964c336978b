package com.vmware.ee.statsfeeder;

import com.vmware.vim25.PerfEntityMetricBase;

import java.util.List;

/**
 * Told how each retrieval of a StatsRetriever ended.
 */
public interface StatsRetrieverListener {

    public void onComplete(StatsRetriever statsRetriever, List<PerfEntityMetricBase> metrics);

    public void onTimeout(StatsRetriever statsRetriever);

    public void onError(StatsRetriever statsRetriever, Throwable t);
}
