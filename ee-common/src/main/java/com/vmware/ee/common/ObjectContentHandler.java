/*
 * Callback interface that receives one vSphere ObjectContent record per handleRecord call.
 */
package com.vmware.ee.common;

import com.vmware.vim25.ObjectContent;

public interface ObjectContentHandler {
	void handleRecord(ObjectContent oc);
}
