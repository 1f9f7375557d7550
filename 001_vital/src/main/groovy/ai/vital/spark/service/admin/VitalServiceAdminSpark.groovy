/*
 * Manages organizations, apps and segments on a remote Vital Spark server by forwarding each call
 * to a VitalSparkClientJavaImpl made from the config's endpointURL. The constructor is private, so
 * instances come only from create, which runs SecurityCheck.check, builds the admin and then
 * attaches the given lock. close releases that lock and leaves the client alone.
 */
package ai.vital.spark.service.admin

import ai.vital.spark.client.IVitalSparkClient
import ai.vital.spark.client.java.VitalSparkClientJavaImpl
import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.factory.SecurityCheck
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment

/**
 * Admin of a Vital Spark server: every call goes through the Spark client.
 */
class VitalServiceAdminSpark implements VitalServiceAdmin {

	private IVitalSparkClient client

	final VitalOrganization organization

	Lock lock

	private VitalServiceAdminSpark(VitalServiceSparkConfig cfg, VitalOrganization organization) {
		this.organization = organization
		// The URL is read once here; later changes to the config do not reach the client.
		client = new VitalSparkClientJavaImpl(cfg.endpointURL)
	}

	static VitalServiceAdminSpark create(VitalServiceSparkConfig cfg, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		SecurityCheck.check()
		VitalServiceAdminSpark admin = new VitalServiceAdminSpark(cfg, organization)
		admin.lock = lock
		return admin
	}

	EndpointType getEndpointType() {
		return EndpointType.VITALSPARK
	}

	VitalStatus ping() throws VitalServiceException {
		// The client's status is returned as is, and nothing is caught here, unlike in the
		// DynamoDB admin's ping.
		return client.ping()
	}

	VitalStatus close() {
		// A null lock is skipped; OK is returned either way.
		lock?.release()
		return VitalStatus.OK
	}

	List<VitalApp> listApps() throws VitalServiceException {
		// The admin's organization is passed to every app and segment call.
		return client.listApps(organization)
	}

	VitalStatus addApp(VitalApp app) throws VitalServiceException {
		return client.addApp(organization, app)
	}

	VitalStatus removeApp(VitalApp app) throws VitalServiceException {
		return client.removeApp(organization, app)
	}

	List<VitalSegment> listSegments(VitalApp app) throws VitalServiceException {
		return client.listSegments(organization, app)
	}

	VitalSegment addSegment(VitalApp app, VitalSegment segment, VitalProvisioning provisioning, boolean createIfNotExists) throws VitalServiceException {
		return client.addSegment(organization, app, segment, createIfNotExists)
	}

	VitalStatus removeSegment(VitalApp app, VitalSegment segment, boolean deleteData) throws VitalServiceException {
		return client.removeSegment(organization, app, segment, deleteData)
	}

	/**
	 * This method and the two organization methods below are not part of the VitalServiceAdmin
	 * interface, so callers need this class's type to reach them.
	 */
	List<VitalOrganization> listOrganizations() throws VitalServiceException {
		return client.listOrganizations()
	}

	VitalOrganization addOrganization(VitalOrganization org) throws VitalServiceException {
		return client.addOrganization(org)
	}

	VitalStatus removeOrganization(VitalOrganization org) throws VitalServiceException {
		return client.removeOrganization(org)
	}
}
