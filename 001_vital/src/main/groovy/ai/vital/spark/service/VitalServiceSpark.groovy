/*
 * Implements a Vital service that hands its work to a client built from the configured endpoint
 * URL. Instances come from create, which runs a security check, builds the service and then
 * attaches the caller's lock. The constructor looks up the organization and app through the
 * client, replaces the passed-in objects with the ones it returns, and fails if either is missing.
 * Most data, query, file and datascript methods then pass the stored organization and app to the
 * matching client call and return its result unchanged. Closing does no work.
 */
package ai.vital.spark.service

import ai.vital.spark.client.IVitalSparkClient
import ai.vital.spark.client.java.VitalSparkClientJavaImpl
import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.exception.VitalServiceUnimplementedException
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.factory.SecurityCheck
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalservice.impl.AbstractVitalServiceImplementation
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.VitalTransaction
import ai.vital.vitalsigns.model.property.URIProperty

class VitalServiceSpark extends AbstractVitalServiceImplementation {

	
	/**
	 * Assigned only in the constructor and not reassigned anywhere in this class. Every delegating
	 * method reads it.
	 */
	private IVitalSparkClient client
	
	/**
	 * Private so that the only way in is create. Only organizationID and appID of the arguments
	 * are used, because the lookups below go by those IDs.
	 */
	private VitalServiceSpark(VitalServiceSparkConfig cfg, FlumeService flumeService, VitalOrganization _organization, VitalApp _app) {
		super(flumeService, null, _organization, _app)
		client = new VitalSparkClientJavaImpl(cfg.endpointURL)
		// Replaces the organization set by the parent with the client's copy, looked up by the ID
		// as a string. A null result means no match.
		organization = client.getOrganization(_organization.organizationID.toString())
		if(organization == null) throw new RuntimeException("Organization not found: ${_organization.organizationID}")
		// The app is looked up under the same organization ID. Both lookups must succeed or a
		// RuntimeException ends construction, so no service exists with a missing organization or
		// app.
		app = client.getApp(_organization.organizationID.toString(), _app.appID.toString())
		if(app == null) throw new RuntimeException("App not found: ${_app.appID}, organizationID: ${_organization.organizationID}")
	}
	
	public static VitalServiceSpark create(VitalServiceSparkConfig cfg, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		
		// Runs before the constructor. If the check throws, no client is built and no lookups are
		// made.
		SecurityCheck.check()
		
		VitalServiceSpark service = new VitalServiceSpark(cfg, flumeService, organization, app)
		// The lock is attached only after construction, so it is not set while the constructor's
		// lookups run.
		service.lock = lock
		return service
		
	}

	public VitalStatus ping()
			throws VitalServiceException, VitalServiceUnimplementedException {
		// Unlike the data methods, this call passes neither the organization nor the app.
		return client.ping()
	}

	/**
	 * Returns OK and leaves the client in place. Later calls on this instance still reach the same
	 * client.
	 */
	@Override
	protected VitalStatus _close()
			throws VitalServiceException, VitalServiceUnimplementedException {
		//noop
		return VitalStatus.OK
	}

	@Override
	protected ResultList _callFunction(String function,
			Map<String, Object> arguments) throws VitalServiceException,
			VitalServiceUnimplementedException {
		// The function name and argument map pass through unchanged, scoped to the stored
		// organization and app.
		return client.callFunction(organization, app, function, arguments)
	}

	@Override
	protected GraphObject _getServiceWide(URIProperty uri)
			throws VitalServiceException, VitalServiceUnimplementedException {
		return client.get(organization,app,uri)
	}

	@Override
	protected List<GraphObject> _getServiceWideList(List<URIProperty> uris)
			throws VitalServiceException, VitalServiceUnimplementedException {
		// Fetches all URIs in one batch call instead of one get call per URI.
		return client.getBatch(organization,app,uris)
	}

	@Override
	protected ResultList _saveList(VitalTransaction transaction,
			VitalSegment targetSegment, List<GraphObject> graphObjectsList)
			throws VitalServiceException, VitalServiceUnimplementedException {
		
		// The target segment decides where the client stores the objects.
		return client.save(organization, app, targetSegment, graphObjectsList)
	}

	@Override
	protected VitalStatus _deleteList(VitalTransaction transaction,
			List<URIProperty> uris) throws VitalServiceException,
			VitalServiceUnimplementedException {
		return client.delete(organization, app, uris)
	}

	@Override
	protected ResultList _selectQuery(VitalSelectQuery query)
			throws VitalServiceException, VitalServiceUnimplementedException {
		return client.selectQuery(organization, app, query)
	}

	@Override
	protected ResultList _graphQuery(VitalGraphQuery gq) {
		return client.graphQuery(organization, app, gq)
	}

	@Override
	public VitalStatus uploadFile(URIProperty uri, String fileName,
			InputStream inputStream, boolean overwrite)
			throws VitalServiceException, VitalServiceUnimplementedException {
		// The overwrite flag is handed to the client unchanged. This method makes no existence
		// check of its own.
		return client.uploadFile(organization, app, uri, fileName, inputStream, overwrite)
	}

	@Override
	public VitalStatus downloadFile(URIProperty uri, String fileName,
			OutputStream outputStream, boolean closeOutputStream)
			throws VitalServiceException, VitalServiceUnimplementedException {
		// Whether the output stream gets closed afterwards is left to the client through
		// closeOutputStream.
		return client.downloadFile(organization, app, uri, fileName, outputStream, closeOutputStream)
	}

	@Override
	public VitalStatus fileExists(URIProperty uri, String fileName)
			throws VitalServiceException, VitalServiceUnimplementedException {
		return client.fileExists(organization, app, uri, fileName)
	}

	@Override
	public VitalStatus deleteFile(URIProperty uri, String fileName)
			throws VitalServiceException, VitalServiceUnimplementedException {
		return client.deleteFile(organization, app, uri, fileName)
	}

	/**
	 * A fixed value that does not depend on the configuration.
	 */
	public EndpointType getEndpointType() {
		return EndpointType.VITALSPARK
	}

	public List<GraphObject> listDatascripts(String path, boolean getBodies)
			throws VitalServiceException {
		// Path and getBodies pass to the client unchanged. No filtering happens here.
		return client.listDatascripts(organization, app, path, getBodies)
	}

	public GraphObject addDatascript(String path, String body)
			throws VitalServiceException {
		// Path and body are not checked here. The client's result is returned as the created
		// object.
		return client.addDatascript(organization, app, path, body)
	}

	public VitalStatus removeDatascript(String path)
			throws VitalServiceException {
		return client.removeDatascript(organization, app, path)
	}

	@Override
	public VitalStatus deleteObjects(List<GraphObject> objects)
			throws VitalServiceException, VitalServiceUnimplementedException {
		// Takes objects rather than URIs. The client receives the whole objects.
		return client.deleteObjects(organization, app, objects)
	}

	@Override
	protected VITAL_GraphContainerObject _getExistingObjects(List<String> uris) {
		throw new RuntimeException("NOT IMPLEMENTED!")
	}
	
	/**
	 * Only the segment and stream reach the client, and datasetURI is not used, as in _bulkImport
	 * below.
	 */
	@Override
	public VitalStatus _bulkExport(VitalSegment segment, OutputStream outputStream,
			String datasetURI) throws VitalServiceUnimplementedException,
			VitalServiceException {

		return client.bulkExport(organization, app, segment, outputStream)
	}

	@Override
	public VitalStatus _bulkImport(VitalSegment segment, InputStream inputStream,
			String datasetURI) throws VitalServiceUnimplementedException,
			VitalServiceException {

		return client.bulkImport(organization, app, segment, inputStream)
	}

	@Override
	protected VitalStatus _deleteAll(VitalSegment segment)
			throws VitalServiceException, VitalServiceUnimplementedException {
		
		return null
	}
}
