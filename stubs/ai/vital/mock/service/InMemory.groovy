/*
 * Shared stand-in for the backends that are servers or whole engines (Lucene disk and memory,
 * Mock, IndexedDB, Prime, AllegroGraph), which can't be had here. Each backend's service and admin
 * extend these classes: apps and segments per organization, and one in-memory store of graph
 * objects per segment, kept apart by endpoint type. Queries are run over what was stored.
 */
package ai.vital.mock.service

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalservice.impl.AbstractVitalServiceImplementation
import ai.vital.vitalservice.query.ResultElement
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.VitalTransaction
import ai.vital.vitalsigns.model.property.URIProperty

/**
 * All data sits in these static maps, shared by every service and admin in the JVM and kept until
 * removed, so it outlives close(), unlike the server backends, which keep it on their servers.
 */
class InMemoryStore {

	/** "type/organization" to apps by ID. */
	static final Map<String, Map<String, VitalApp>> apps = [:]

	/** "type/organization/app" to segments by ID. */
	static final Map<String, Map<String, VitalSegment>> segments = [:]

	/** Segment URI to its objects by URI. */
	static final Map<String, Map<String, GraphObject>> objects = [:]

	static Map<String, VitalApp> apps(EndpointType type, VitalOrganization organization) {
		return apps.get("${type}/${organization.ID}".toString(), [:])
	}

	static Map<String, VitalSegment> segments(EndpointType type, VitalOrganization organization, VitalApp app) {
		return segments.get("${type}/${organization.ID}/${app.ID}".toString(), [:])
	}
}

class InMemoryVitalService extends AbstractVitalServiceImplementation {

	final EndpointType endpointType

	InMemoryVitalService(EndpointType endpointType, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(flumeService, null, organization, app)
		this.endpointType = endpointType
		this.lock = lock
	}

	protected Collection<VitalSegment> segments() {
		return InMemoryStore.segments(endpointType, organization, app).values()
	}

	protected Map<String, GraphObject> table(VitalSegment segment) throws VitalServiceException {
		VitalSegment s = segments().find { it.URI == segment.URI || it.ID == segment.ID }
		if(s == null) throw new VitalServiceException("Segment not found: ${segment.ID}")
		return InMemoryStore.objects.get(s.URI, [:])
	}

	protected List<GraphObject> objects(VitalQuery query) {
		List<String> wanted = query.segments*.ID
		return segments().findAll { !wanted || it.ID in wanted }.collectMany { table(it).values() }
	}

	VitalStatus ping() {
		return VitalStatus.withOKMessage("${endpointType} ok")
	}

	protected VitalStatus _close() {
		return VitalStatus.OK
	}

	protected ResultList _callFunction(String function, Map<String, Object> arguments) throws VitalServiceException {
		throw unsupported('functions')
	}

	protected GraphObject _getServiceWide(URIProperty uri) {
		return segments().findResult { table(it).get(uri.get()) }
	}

	protected List<GraphObject> _getServiceWideList(List<URIProperty> uris) {
		return uris.findResults { _getServiceWide(it) }
	}

	/**
	 * In this stub the transaction argument is ignored, so each object is written at once rather
	 * than held back until a commit.
	 */
	protected ResultList _saveList(VitalTransaction transaction, VitalSegment targetSegment, List<GraphObject> graphObjectsList) throws VitalServiceException {
		Map<String, GraphObject> t = table(targetSegment)
		ResultList rl = new ResultList()
		graphObjectsList.each {
			if(it.URI == null) it.generateURI(app)
			segments().each { s -> table(s).remove(it.URI) }
			t.put(it.URI, it)
			rl.results.add(new ResultElement(it, 1D))
		}
		return rl
	}

	protected VitalStatus _deleteList(VitalTransaction transaction, List<URIProperty> uris) {
		int n = 0
		uris.each { u -> segments().each { if(table(it).remove(u.get()) != null) n++ } }
		return VitalStatus.withOKMessage("Deleted ${n} object(s)")
	}

	protected ResultList _selectQuery(VitalSelectQuery query) {
		return query.run(objects(query))
	}

	protected ResultList _graphQuery(VitalGraphQuery query) {
		return query.run(objects(query))
	}

	protected VITAL_GraphContainerObject _getExistingObjects(List<String> uris) {
		return new VITAL_GraphContainerObject(objects: _getServiceWideList(uris.collect { URIProperty.withString(it) }).collectEntries { [it.URI, it] })
	}

	protected VitalStatus _bulkExport(VitalSegment segment, OutputStream outputStream, String datasetURI) throws VitalServiceException {
		List<GraphObject> l = new ArrayList<GraphObject>(table(segment).values())
		new ObjectOutputStream(outputStream).with { writeObject(l); flush() }
		return VitalStatus.withOKMessage("Exported ${l.size()} object(s)")
	}

	protected VitalStatus _bulkImport(VitalSegment segment, InputStream inputStream, String datasetURI) throws VitalServiceException {
		List<GraphObject> l = (List<GraphObject>) new ObjectInputStream(inputStream).readObject()
		_saveList(null, segment, l)
		return VitalStatus.withOKMessage("Imported ${l.size()} object(s)")
	}

	protected VitalStatus _deleteAll(VitalSegment segment) throws VitalServiceException {
		Map<String, GraphObject> t = table(segment)
		int n = t.size()
		t.clear()
		return VitalStatus.withOKMessage("Deleted ${n} object(s)")
	}
}

class InMemoryVitalServiceAdmin implements VitalServiceAdmin {

	final EndpointType endpointType

	final Lock lock

	final VitalOrganization organization

	InMemoryVitalServiceAdmin(EndpointType endpointType, Lock lock, VitalOrganization organization) {
		this.endpointType = endpointType
		this.lock = lock
		this.organization = organization
	}

	protected Map<String, VitalSegment> segments(VitalApp app) throws VitalServiceException {
		if(!InMemoryStore.apps(endpointType, organization).containsKey(app.ID)) throw new VitalServiceException("App not found: ${app.ID}")
		return InMemoryStore.segments(endpointType, organization, app)
	}

	VitalStatus ping() {
		return VitalStatus.withOKMessage("${endpointType} ok")
	}

	VitalStatus close() {
		lock?.release()
		return VitalStatus.OK
	}

	List<VitalApp> listApps() {
		return new ArrayList<VitalApp>(InMemoryStore.apps(endpointType, organization).values())
	}

	VitalStatus addApp(VitalApp app) throws VitalServiceException {
		Map<String, VitalApp> apps = InMemoryStore.apps(endpointType, organization)
		if(apps.containsKey(app.ID)) throw new VitalServiceException("App already exists: ${app.ID}")
		app.organizationID = organization.ID
		if(app.URI == null) app.generateURI(app)
		apps.put(app.ID, app)
		return VitalStatus.withOKMessage("App added: ${app.ID}")
	}

	VitalStatus removeApp(VitalApp app) throws VitalServiceException {
		segments(app)
		InMemoryStore.apps(endpointType, organization).remove(app.ID)
		return VitalStatus.withOKMessage("App removed: ${app.ID}")
	}

	List<VitalSegment> listSegments(VitalApp app) throws VitalServiceException {
		return new ArrayList<VitalSegment>(segments(app).values())
	}

	VitalSegment addSegment(VitalApp app, VitalSegment segment, VitalProvisioning provisioning, boolean createIfNotExists) throws VitalServiceException {
		Map<String, VitalSegment> segments = segments(app)
		if(segments.containsKey(segment.ID)) {
			if(createIfNotExists) return segments.get(segment.ID)
			throw new VitalServiceException("Segment already exists: ${segment.ID}")
		}
		segment.organizationID = organization.ID
		segment.appID = app.ID
		if(segment.URI == null) segment.generateURI(app)
		segments.put(segment.ID, segment)
		InMemoryStore.objects.put(segment.URI, [:])
		return segment
	}

	VitalStatus removeSegment(VitalApp app, VitalSegment segment, boolean deleteData) throws VitalServiceException {
		VitalSegment s = segments(app).remove(segment.ID)
		if(s == null) throw new VitalServiceException("Segment not found: ${segment.ID}")
		if(deleteData) InMemoryStore.objects.remove(s.URI)
		return VitalStatus.withOKMessage("Segment removed: ${segment.ID}")
	}
}
