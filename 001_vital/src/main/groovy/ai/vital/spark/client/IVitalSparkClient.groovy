/*
 * Declares the client contract for Spark-backed Vital services. Data calls (get, save, delete,
 * select and graph queries, flume events, file storage, bulk zip transfer) are scoped by a leading
 * organization and app pair. Administrative calls manage the organization, app and segment
 * hierarchy that those scopes refer to, and datascript calls register and remove scripts per app.
 * Most methods declare both VitalServiceException and VitalServiceUnimplementedException, so an
 * implementation can refuse an operation it does not support without changing the signature.
 * Segments returned by addSegment or listSegments are what save, bulkExport and bulkImport take as
 * their target.
 */
package ai.vital.spark.client

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.exception.VitalServiceUnimplementedException
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_Event
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.property.URIProperty

/**
 * Client API with Spark-dependent methods such as function calls and datascripts.
 */
public interface IVitalSparkClient {
	
	/**
	 * Used to call a pre-defined function by name, passing in a set of named parameters (defined by the function). 
	 * The return value is a ResultList.
	 * Function parameters and return types are specific to the function, but can include GraphObjects.
	 * 
	 * @param organization
	 * @param app
	 * @param function the name of the function to call
	 * @param args a map of strings to Objects being passed to the function
	 */
	public ResultList callFunction (VitalOrganization organization, VitalApp app, String function, Map<String, Object> args) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	   * Generates a URIProperty() unique in the vitalservice
	   *
	   * @param organization
	   * @param app an app within the organization
	   * @param obj class of the object needing a unique URI property, may be null.
	   *
	   * @return A new URIProperty
	*/
	public URIProperty generateURI (VitalOrganization organization, VitalApp app, Class<? extends GraphObject> obj) throws VitalServiceException, VitalServiceUnimplementedException

	
	/**
	 * Returns a single GraphObject by URI, or throws an error if the query had an error.
	 * If the URI is not found, return null.
	 */
	public GraphObject get (VitalOrganization organization, VitalApp app, URIProperty uri) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Returns a batch of GraphObjects by URIs, or throws and error.
	 * Any URIs not found are omitted.
	 * Order may not be preserved.
	 */
	public List<GraphObject> getBatch (VitalOrganization organization, VitalApp app, List<URIProperty> uriList) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Insert or update an object. 
	 * To update an object, set an existing URI (as returned, for example, by a Query)
	 * Saving an object that does not exist will create a new object. 
	 * To work properly, the segment must be one of the organization's <b>writable</b> segments.
	 * <p>
	 * To create a new URI (for example, so that you can save two new objects as parent/child), use
	 * {@link #generateURI}. This prevents collisions on new object creation.
	 * <p>
	 * The two save overloads differ in return type: one object yields a GraphObject, a list
	 * yields a ResultList. Groovy chooses between them by the runtime type of the last
	 * argument, so passing any List selects the batch form.
	 */
	public GraphObject save(VitalOrganization organization, VitalApp app, VitalSegment segment, GraphObject graphObject) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Save a batch of objects. 
	 * To update an object, set an existing URI (as returned, for example, by a Query)
	 * Saving an object that does not exist will create a new object. 
	 * To work properly, the saving-segment must be set as one of the organization's <b>writable</b> segments.
	 * <p>
	 * To create a new URI (for example, so that you can save two new objects as parent/child), use
	 * {@link #generateURI}. This prevents collisions on new object creation.
	 * <p>
	 * Generics are erased at runtime, so a List holding items that are not
	 * GraphObjects still binds to this overload; nothing in the signature rejects such
	 * elements before the implementation sees them.
	 */
	public ResultList save(VitalOrganization organization, VitalApp app, VitalSegment segment, List<GraphObject> graphObjects) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Remove an object by URI. The object must exist. To work properly, the URI must exist in one of the organization's <b>writable</b> segments.
	 */
	public VitalStatus delete(VitalOrganization organization, VitalApp app, URIProperty uri) throws VitalServiceException, VitalServiceUnimplementedException
	
	
	/**
	 * Remove a batch of objects by URI. The objects must exist. To work properly, the URIs must exist in one of the organization's <b>writable</b> segments.
	 * Exceptions may be thrown if the URI did not exist.
	 */
	public VitalStatus delete(VitalOrganization organization, VitalApp app, List<URIProperty> uris) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Remove a batch of objects. The objects must exist.  To work properly, the object must exist in one of the organization's <b>writable</b> segments.
	 * Exceptions may be thrown if the URI did not exist.
	 */
	public VitalStatus deleteObjects(VitalOrganization organization, VitalApp app, List<GraphObject> objects) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Query and return objects indicated in a select query.
	 */
	public ResultList selectQuery(VitalOrganization organization, VitalApp app, VitalSelectQuery query) throws VitalServiceException, VitalServiceUnimplementedException
	
	
	/**
	 * Query and return a Graph indicated in a graph query.
	 */
	public ResultList graphQuery(VitalOrganization organization, VitalApp app, VitalGraphQuery statement) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * List all the segments available for a particular organization and app.
	 * @param organization
	 * @param app
	 * @return list of segments
	 */
	public List<VitalSegment> listSegments (VitalOrganization organization, VitalApp app) throws VitalServiceException, VitalServiceUnimplementedException
	
	
	/**
	 * Submit a message to flume.
	 * sync mode waits for confirmation from the agent it successfully received the message. Sync mode is less performant.
	 * @param organization
	 * @param app
	 * @param event
	 * @param sync
	 * @return status of operation
	 */
	public VitalStatus sendFlumeEvent(VitalOrganization organization, VitalApp app, VITAL_Event event, boolean sync) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Submit multiple messages to flume
	 * @param organization
	 * @param app
	 * @param event
	 * @param sync
	 * @return status of operation
	 */
	public VitalStatus sendFlumeEvents(VitalOrganization organization, VitalApp app, List<VITAL_Event> event, boolean sync) throws VitalServiceException, VitalServiceUnimplementedException

	
	/**
	 * A file is addressed by a vitaluri plus fileName pair, and the same pair identifies it in
	 * downloadFile, fileExists and deleteFile. overwriteIfExists is the caller's choice for the
	 * case where that pair already holds a file. Content is read from the caller's InputStream,
	 * and the outcome comes back only as a VitalStatus.
	 */
	public VitalStatus uploadFile(VitalOrganization organization, VitalApp app, URIProperty vitaluri, String fileName, InputStream contentStream, boolean overwriteIfExists) throws VitalServiceException, VitalServiceUnimplementedException

	/**
	 * File content is written into the caller's OutputStream instead of being returned, so the
	 * VitalStatus is the only way to learn whether the transfer succeeded. This call takes a sync
	 * flag, as the flume methods do.
	 */
	public VitalStatus downloadFile(VitalOrganization organization, VitalApp app, URIProperty vitaluri, String fileName, OutputStream out, boolean sync) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Existence is reported as a VitalStatus, not a boolean, so callers must inspect the status to
	 * learn whether the vitaluri and fileName pair is present.
	 */
	public VitalStatus fileExists(VitalOrganization organization, VitalApp app, URIProperty vitaluri, String fileName) throws VitalServiceException, VitalServiceUnimplementedException

	/**
	 * Uses the same vitaluri and fileName key as uploadFile, so a file uploaded under one vitaluri
	 * cannot be removed by naming a different one.
	 */
	public VitalStatus deleteFile(VitalOrganization organization, VitalApp app, URIProperty vitaluri, String fileName) throws VitalServiceException, VitalServiceUnimplementedException

	/**
	 * Takes no organization or app, so it addresses the service as a whole rather than any
	 * organization or app scope.
	 */
	public VitalStatus ping() throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Returns a VitalSegment that save, bulkExport and bulkImport accept as their segment
	 * argument. mustCreateNew is the counterpart of the mustExist flag on removeSegment.
	 */
	public VitalSegment addSegment(VitalOrganization organization, VitalApp app, VitalSegment segment, boolean mustCreateNew) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Returns only a VitalStatus, unlike addSegment, which hands back the segment object.
	 */
	public VitalStatus removeSegment(VitalOrganization organization, VitalApp app, VitalSegment segment, boolean mustExist) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Apps are listed per organization, and segments per organization and app through
	 * listSegments. This gives the three-level organization, app, segment scope that the data
	 * calls repeat in their leading arguments.
	 */
	public List<VitalApp> listApps(VitalOrganization organization ) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Reports only a VitalStatus, whereas addOrganization returns a VitalOrganization, so
	 * organizations are the only administrative objects returned by their add call.
	 */
	public VitalStatus addApp(VitalOrganization organization, VitalApp app) throws VitalServiceException, VitalServiceUnimplementedException
	
	public VitalStatus removeApp(VitalOrganization organization, VitalApp app) throws VitalServiceException, VitalServiceUnimplementedException
	
	public VitalOrganization addOrganization(VitalOrganization organization) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * removeOrganization and removeApp take the objects themselves, while getOrganization and
	 * getApp look them up by string identifiers instead.
	 */
	public VitalStatus removeOrganization(VitalOrganization organization) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * The only listing call with no scope argument, since organizations sit at the top of the
	 * hierarchy.
	 */
	public List<VitalOrganization> listOrganizations() throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * The only method here with no throws clause, so Java callers need no handler around it;
	 * Groovy does not enforce checked exceptions either way.
	 */
	public VitalStatus shutdown()

	/**
	 * Returns a list of maps, each mapping strings to EndpointType values, for the given
	 * organization and app. Like the datascript methods that follow, it declares only
	 * VitalServiceException.
	 */
	public List<Map<String, EndpointType>> getEndpoints(
			VitalOrganization vitalOrganization, VitalApp vitalApp) throws VitalServiceException

	/**
	 * Lists datascripts for given VitalApp.
	 * @param vitalOrganization
	 * @param vitalApp
	 * @param name If non-null, return datascripts with this name for app.
	 * If name is null, return all datascripts registered for this app.
	 * @param idsOnly for query optimization
	 * @return list of registered datascripts.
	 */
	public List<GraphObject> listDatascripts(
			VitalOrganization vitalOrganization, VitalApp vitalApp, String name, boolean idsOnly) throws VitalServiceException

	/**
	 * Registers a new datascript with the server.
	 * @param vitalOrganization
	 * @param vitalApp
	 * @param name Optional name to give data script.
	 * @param reqModelFileReference String reference (URI or url) to complete reactor model
	 * 		(including ESO, manifest, etc.)
	 * @return a new ESO for successfully registered script.  Caller can check details.
	 */
	public GraphObject addDatascript(
			VitalOrganization vitalOrganization, VitalApp vitalApp, String name, String reqModelFileReference) throws VitalServiceException

	/**
	 * Removes a registered datascript from the server.
	 * @param vitalOrganization
	 * @param vitalApp
	 * @param uri URI of datascript
	 * @return VitalStatus indicating result of operation
	 */
	public VitalStatus removeDatascript(
			VitalOrganization vitalOrganization, VitalApp vitalApp, String uri) throws VitalServiceException
	
	/**
	 * Retrieve an organization
	 * @param id
	 * @return the organization
	 */
	public VitalOrganization getOrganization(String id) throws VitalServiceException, VitalServiceUnimplementedException
	
	/**
	 * Retrieve an app
	 * @param organizationID
	 * @param appID
	 * @return the app
	 */
	public VitalApp getApp(String organizationID, String appID ) throws VitalServiceException, VitalServiceUnimplementedException
	
	
	/**
	 * Export all the graph of a given segment subtree to zip file output stream given as a parameter
	 * @param organization 
	 * @param app
	 * @param segment 
	 * @param outputStream the output stream to pipe the zip contents
	 * @return status of operation
	 */
	public VitalStatus bulkExport(VitalOrganization organization, VitalApp app, VitalSegment segment, OutputStream outputStream) throws VitalServiceException, VitalServiceUnimplementedException
	
	
	/**
	 * Import all graph data from the input stream zip file (given as a parameter) into given segment subtree
	 * @param organization 
	 * @param app
	 * @param segment 
	 * @param inputStream the input stream to read the zip contents from
	 * @return status of operation
	 */
	public VitalStatus bulkImport(VitalOrganization organization, VitalApp app, VitalSegment segment, InputStream inputStream) throws VitalServiceException, VitalServiceUnimplementedException
	
}
