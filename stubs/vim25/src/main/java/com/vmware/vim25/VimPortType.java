/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the vSphere SDK interface, which declares every vim25 operation and is backed by a
 * generated JAX-WS proxy that calls the server over SOAP, this stub lists a short subset, and
 * VimService returns a new in-process StandInVimPort for each port.
 */
public interface VimPortType {

    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg;

    void login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void logout(ManagedObjectReference sessionManager) throws RuntimeFaultFaultMsg;

    RetrieveResult retrievePropertiesEx(ManagedObjectReference collector, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) throws RuntimeFaultFaultMsg;

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference collector, String token)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference createContainerView(ManagedObjectReference viewManager, ManagedObjectReference container,
            List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createListView(ManagedObjectReference viewManager, List<ManagedObjectReference> obj)
            throws RuntimeFaultFaultMsg;

    void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createPropertyCollector(ManagedObjectReference collector) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createFilter(ManagedObjectReference collector, PropertyFilterSpec spec,
            boolean partialUpdates) throws RuntimeFaultFaultMsg;

    UpdateSet waitForUpdatesEx(ManagedObjectReference collector, String version, WaitOptions options)
            throws RuntimeFaultFaultMsg;

    void cancelWaitForUpdates(ManagedObjectReference collector) throws RuntimeFaultFaultMsg;

    void destroyPropertyFilter(ManagedObjectReference filter) throws RuntimeFaultFaultMsg;

    void destroyPropertyCollector(ManagedObjectReference collector) throws RuntimeFaultFaultMsg;

    PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference perfManager, ManagedObjectReference entity)
            throws RuntimeFaultFaultMsg;

    List<PerfMetricId> queryAvailablePerfMetric(ManagedObjectReference perfManager, ManagedObjectReference entity,
            XMLGregorianCalendar beginTime, XMLGregorianCalendar endTime, Integer intervalId)
            throws RuntimeFaultFaultMsg;

    List<PerfCounterInfo> queryPerfCounter(ManagedObjectReference perfManager, List<Integer> counterId)
            throws RuntimeFaultFaultMsg;

    List<PerfEntityMetricBase> queryPerf(ManagedObjectReference perfManager, List<PerfQuerySpec> querySpec)
            throws RuntimeFaultFaultMsg;
}
