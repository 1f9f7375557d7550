/*
 * Stores the service's own records (apps, app segments with their provisioning, and the root and
 * admin keys) as graph objects in one fixed system segment. Every storage step is handed to a
 * SystemSegmentOperationsExecutor that the backend supplies. The constructor prepares the backend
 * resource for that segment and creates it when absent, before any other call. Reads go through
 * select, which limits each select query to the system segment, and writes go through save or
 * deleteGraphObjects, all passing the same systemRL. Segment lookups rebuild a small result list
 * of the segment, its provisioning edges and its provisioning objects, with the segment first.
 */
package ai.vital.vitalservice.impl

import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.query.ResultElement
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.Edge_hasProvisioning
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.VitalServiceAdminKey
import ai.vital.vitalsigns.model.VitalServiceRootKey
import ai.vital.vitalsigns.model.properties.Property_hasAppID
import ai.vital.vitalsigns.model.properties.Property_hasOrganizationID
import ai.vital.vitalsigns.model.property.URIProperty

import java.io.ByteArrayOutputStream

/**
 * Keeps the service's own records as graph objects in a system segment: apps, the segments of
 * each app with their provisioning, and the root and admin keys. Storage goes through a
 * backend-specific executor.
 */
class SystemSegment {

	/** What a backend does for the system segment. */
	static interface SystemSegmentOperationsExecutor {

		VitalSegment getSegmentResource(VitalSegment segment)

		VitalSegment createSegmentResource(VitalSegment segment, ResultList segmentsRL)

		void deleteSegmentResource(VitalSegment segment, ResultList segmentsRL)

		void prepareSegmentResources(ResultList segmentRL, VitalSegment segment, VitalProvisioning provisioning)

		ResultList query(VitalOrganization organization, VitalApp app, VitalQuery query, ResultList segmentsRL)

		GraphObject getGraphObject(VitalOrganization organization, VitalApp app, VitalSegment segment, String uri, ResultList segmentsRL)

		void saveGraphObjects(VitalOrganization organization, VitalApp app, VitalSegment systemSegment, List<GraphObject> objects, ResultList segmentsRL)

		void deleteGraphObjects(VitalOrganization organization, VitalApp app, VitalSegment systemSegment, List<URIProperty> toDelete, ResultList segmentsRL)

		int getSegmentSize(VitalSegment segment, ResultList segmentsRL)

		void bulkExport(VitalSegment segment, ResultList segmentsRL, ByteArrayOutputStream bos)
	}

	static final String SYSTEM_SEGMENT_ID = 'vital-system'

	static final String SYSTEM_SEGMENT_URI = 'http://vital.ai/ontology/vital/VitalSegment/vital-system'

	private final SystemSegmentOperationsExecutor executor

	private final VitalSegment systemSegment = new VitalSegment(ID: SYSTEM_SEGMENT_ID, URI: SYSTEM_SEGMENT_URI)

	/**
	 * Passed to prepareSegmentResources in the constructor and then to every later executor call
	 * on the system segment, so whatever the backend keeps in it lasts for the life of this
	 * object.
	 */
	private final ResultList systemRL = new ResultList()

	SystemSegment(SystemSegmentOperationsExecutor executor) {
		this.executor = executor
		// Preparing comes first so the existence check and any creation work on the prepared
		// resources; the system segment has no provisioning, hence null.
		executor.prepareSegmentResources(systemRL, systemSegment, null)
		// Creation happens only when the backend reports no resource, so building this over
		// existing storage keeps its records.
		if(executor.getSegmentResource(systemSegment) == null) {
			executor.createSegmentResource(systemSegment, systemRL)
		}
	}

	SystemSegmentOperationsExecutor getExecutor() {
		return executor
	}

	private List<GraphObject> select(VitalOrganization organization, VitalApp app, Class type, Map<Class, Object> conditions) {
		// Conditions map a property class to the required value; an empty map selects every object
		// of the given type within the system segment.
		VitalSelectQuery query = new VitalSelectQuery(type: type, conditions: conditions, segments: [systemSegment])
		return executor.query(organization, app, query, systemRL).graphObjects
	}

	private void save(VitalOrganization organization, VitalApp app, List<GraphObject> objects) {
		executor.saveGraphObjects(organization, app, systemSegment, objects, systemRL)
	}

	List<VitalApp> listApps(VitalOrganization organization) {
		// The app is null because apps are stored at organization level; only apps whose
		// organization ID matches are returned, so another organization gets an empty list.
		return select(organization, null, VitalApp, [(Property_hasOrganizationID): organization.ID])
	}

	VitalApp getApp(VitalOrganization organization, String appID) {
		// Linear scan over the organization's apps that returns null when no ID matches; addApp,
		// removeApp and addSegment use that null as the existence test.
		return (VitalApp) listApps(organization).find { it.ID == appID }
	}

	VitalStatus addApp(VitalOrganization organization, VitalApp app) throws VitalServiceException {
		if(getApp(organization, app.ID) != null) throw new VitalServiceException("App already exists: ${app.ID}")
		// The organization ID is overwritten with the caller's so that listApps finds the record;
		// a URI is generated only when the app has none.
		app.organizationID = organization.ID
		if(app.URI == null) app.generateURI(app)
		save(organization, app, [app])
		return VitalStatus.withOKMessage("App added: ${app.ID}")
	}

	VitalStatus removeApp(VitalOrganization organization, VitalApp app) throws VitalServiceException {
		VitalApp existing = getApp(organization, app.ID)
		if(existing == null) throw new VitalServiceException("App not found: ${app.ID}")
		// The delete uses the stored copy's URI, so an argument that carries only an ID still
		// removes the record.
		executor.deleteGraphObjects(organization, existing, systemSegment, [URIProperty.withString(existing.URI)], systemRL)
		return VitalStatus.withOKMessage("App removed: ${app.ID}")
	}

	/**
	 * The app's segments, each followed by its provisioning edge and provisioning object.
	 */
	ResultList listSegments(VitalOrganization organization, VitalApp app) {
		ResultList rl = new ResultList()
		// All provisioning edges of the app are fetched once and filtered per segment below,
		// instead of one query per segment.
		List<GraphObject> edges = select(organization, app, Edge_hasProvisioning, [:])
		for(GraphObject s : select(organization, app, VitalSegment, [(Property_hasOrganizationID): organization.ID, (Property_hasAppID): app.ID])) {
			rl.results.add(new ResultElement(s, 1D))
			for(GraphObject e : edges.findAll { it.sourceURI == s.URI }) {
				rl.results.add(new ResultElement(e, 1D))
				// Each edge's destination is loaded one at a time; a missing provisioning object
				// is skipped, so an edge may appear with no provisioning after it.
				GraphObject p = executor.getGraphObject(organization, app, systemSegment, e.destinationURI, systemRL)
				if(p != null) rl.results.add(new ResultElement(p, 1D))
			}
		}
		return rl
	}

	private ResultList segmentRL(VitalOrganization organization, VitalApp app, String segmentID) {
		List<GraphObject> all = listSegments(organization, app).graphObjects
		GraphObject s = all.find { it instanceof VitalSegment && it.ID == segmentID }
		// Null means the segment is unknown; addSegment and removeSegment treat it as not found.
		if(s == null) return null
		List<GraphObject> edges = all.findAll { it instanceof Edge_hasProvisioning && it.sourceURI == s.URI }
		// Example: with results [s1, e1, p1, s2, e2, p2] and segmentID 's2', s is s2, edges is
		// [e2], and own becomes [s2, e2, p2].
		List<GraphObject> own = [s] + edges + all.findAll { o -> edges.any { it.destinationURI == o.URI } }
		// The segment stays at index 0, which addSegment and removeSegment rely on when they read
		// results[0].
		return new ResultList(results: own.collect { new ResultElement(it, 1D) })
	}

	VitalSegment addSegment(VitalOrganization organization, VitalApp app, VitalSegment segment, VitalProvisioning provisioning, boolean createIfNotExists) throws VitalServiceException {
		if(getApp(organization, app.ID) == null) throw new VitalServiceException("App not found: ${app.ID}")
		ResultList existing = segmentRL(organization, app, segment.ID)
		if(existing != null) {
			// With createIfNotExists the stored segment is returned as it is, not the argument,
			// and the given provisioning is not applied.
			if(createIfNotExists) return (VitalSegment) existing.results[0].graphObject
			throw new VitalServiceException("Segment already exists: ${segment.ID}")
		}
		segment.organizationID = organization.ID
		segment.appID = app.ID
		if(segment.URI == null) segment.generateURI(app)
		// A fresh result list collects what the executor prepares and creates for the new segment;
		// its graph objects are what gets saved into the system segment.
		ResultList rl = new ResultList()
		executor.prepareSegmentResources(rl, segment, provisioning)
		executor.createSegmentResource(segment, rl)
		save(organization, app, rl.graphObjects)
		return segment
	}

	VitalStatus removeSegment(VitalOrganization organization, VitalApp app, VitalSegment segment, boolean deleteData) throws VitalServiceException {
		ResultList rl = segmentRL(organization, app, segment.ID)
		if(rl == null) throw new VitalServiceException("Segment not found: ${segment.ID}")
		// Backend data is dropped using the segment's own result list, before its records are
		// removed.
		if(deleteData) executor.deleteSegmentResource((VitalSegment) rl.results[0].graphObject, rl)
		// The segment, its edges and its provisioning objects are deleted from the system segment
		// whether or not the data was deleted.
		executor.deleteGraphObjects(organization, app, systemSegment, rl.graphObjects.collect { URIProperty.withString(it.URI) }, systemRL)
		return VitalStatus.withOKMessage("Segment removed: ${segment.ID}${deleteData ? ', data deleted' : ''}")
	}

	VitalServiceRootKey getRootKey() {
		// In Groovy, indexing an empty list yields null, so this returns null before
		// initialization, and initialize depends on that.
		return (VitalServiceRootKey) select(null, null, VitalServiceRootKey, [:])[0]
	}

	/**
	 * Stores the root key, and the admin key when one is given. Refused once a root key exists.
	 */
	VitalServiceRootKey initialize(VitalServiceRootKey rootKey, VitalServiceAdminKey adminKey) throws VitalServiceException {
		if(getRootKey() != null) throw new VitalServiceException("Service is already initialized")
		// A null admin key is filtered out, so only the keys that were given are saved.
		save(null, null, [rootKey, adminKey].findAll { it != null })
		return rootKey
	}
}
