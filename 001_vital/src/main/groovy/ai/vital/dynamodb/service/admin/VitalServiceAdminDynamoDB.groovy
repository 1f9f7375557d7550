/*
 * Manages one organization's apps and segments on DynamoDB by forwarding each app and segment
 * call, with that organization, to a SystemSegment. The SystemSegment is built once in the
 * constructor from a driver made by VitalServiceDynamoDB.initDriver, which is wrapped in a
 * DynamoDBServiceImpl and then a DynamoDBSystemSegmentExecutor. ping and close reach that
 * DynamoDBServiceImpl back through the executor, so the admin keeps no second handle to it. create
 * runs SecurityCheck.check before constructing.
 */
package ai.vital.dynamodb.service.admin

import ai.vital.dynamodb.service.DynamoDBSystemSegmentExecutor
import ai.vital.dynamodb.service.VitalServiceDynamoDB
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.service.dynamodb.DynamoDBServiceImpl
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.SecurityCheck
import ai.vital.vitalservice.impl.SystemSegment
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment

/**
 * Admin of a DynamoDB service: apps and segments are kept in its system segment.
 */
class VitalServiceAdminDynamoDB implements VitalServiceAdmin {

	final VitalOrganization organization

	final SystemSegment systemSegment

	VitalServiceAdminDynamoDB(VitalServiceDynamoDBConfig config, VitalOrganization organization) {
		this.organization = organization
		this.systemSegment = systemSegmentFor(config)
	}

	/** The system segment of the tables a DynamoDB config names. */
	static SystemSegment systemSegmentFor(VitalServiceDynamoDBConfig config) {
		return new SystemSegment(new DynamoDBSystemSegmentExecutor(DynamoDBServiceImpl.create(VitalServiceDynamoDB.initDriver(config))))
	}

	static VitalServiceAdminDynamoDB create(VitalServiceDynamoDBConfig config, VitalOrganization organization) {
		// The check runs before the constructor, so the driver is only made once it returns.
		SecurityCheck.check()
		return new VitalServiceAdminDynamoDB(config, organization)
	}

	private DynamoDBServiceImpl getImpl() {
		// The cast holds because systemSegment is final and only set from systemSegmentFor, which
		// always wraps a DynamoDBSystemSegmentExecutor.
		return ((DynamoDBSystemSegmentExecutor) systemSegment.executor).impl
	}

	EndpointType getEndpointType() {
		return EndpointType.DYNAMODB
	}

	VitalStatus ping() {
		try {
			// Any Exception from the backend becomes an error status with its localized message
			// instead of propagating.
			impl.ping()
			return VitalStatus.withOKMessage("dynamodb functional")
		} catch(Exception e) {
			return VitalStatus.withError(e.localizedMessage)
		}
	}

	VitalStatus close() {
		// Unlike ping, close catches nothing: a failure in impl.close propagates to the caller.
		impl.close()
		return VitalStatus.OK
	}

	List<VitalApp> listApps() {
		return systemSegment.listApps(organization)
	}

	VitalStatus addApp(VitalApp app) throws VitalServiceException {
		return systemSegment.addApp(organization, app)
	}

	VitalStatus removeApp(VitalApp app) throws VitalServiceException {
		return systemSegment.removeApp(organization, app)
	}

	List<VitalSegment> listSegments(VitalApp app) {
		// Only VitalSegment instances are kept, in list order; any other object in the result is
		// dropped.
		return systemSegment.listSegments(organization, app).graphObjects.findAll { it instanceof VitalSegment }
	}

	VitalSegment addSegment(VitalApp app, VitalSegment segment, VitalProvisioning provisioning, boolean createIfNotExists) throws VitalServiceException {
		return systemSegment.addSegment(organization, app, segment, provisioning, createIfNotExists)
	}

	VitalStatus removeSegment(VitalApp app, VitalSegment segment, boolean deleteData) throws VitalServiceException {
		return systemSegment.removeSegment(organization, app, segment, deleteData)
	}
}
