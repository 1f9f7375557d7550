/*
 * Declares the admin calls for one organization: ping and close; listing, adding and removing
 * apps; and listing, adding and removing an app's segments. VitalServiceAdminDynamoDB and
 * VitalServiceAdminSpark implement it.
 */
package ai.vital.vitalservice.admin

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment

/**
 * Manages one organization's apps and their segments.
 */
interface VitalServiceAdmin {

	VitalOrganization getOrganization()

	EndpointType getEndpointType()

	VitalStatus ping() throws VitalServiceException

	VitalStatus close() throws VitalServiceException

	List<VitalApp> listApps() throws VitalServiceException

	VitalStatus addApp(VitalApp app) throws VitalServiceException

	VitalStatus removeApp(VitalApp app) throws VitalServiceException

	List<VitalSegment> listSegments(VitalApp app) throws VitalServiceException

	/**
	 * AbstractCommand prints the ID of the returned segment, not the ID of the one it passed in.
	 */
	VitalSegment addSegment(VitalApp app, VitalSegment segment, VitalProvisioning provisioning, boolean createIfNotExists) throws VitalServiceException

	VitalStatus removeSegment(VitalApp app, VitalSegment segment, boolean deleteData) throws VitalServiceException
}
