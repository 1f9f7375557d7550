/*
 * Client for a remote Vital Spark service that implements IVitalSparkClient over HTTP. Most
 * operations go through innerImpl, which Java-serializes an envelope map holding the remote method
 * name, the organization and app IDs and a params map, then POSTs it to the endpoint URL.
 * innerGenericImpl runs any prepared HTTP method, deserializes exactly one response object,
 * rethrows service exceptions the server sent back and checks the object's type. File and bulk
 * operations instead target the derived "_files/" and "_bulk/" URLs, pass their arguments as
 * request headers and stream the body. One pooled HttpClient is shared by every call, and each
 * call releases its connection when it ends.
 */
package ai.vital.spark.client.java

import ai.vital.spark.client.IVitalSparkClient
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

import org.apache.commons.httpclient.HttpClient
import org.apache.commons.httpclient.HttpMethod
import org.apache.commons.httpclient.HttpStatus
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity
import org.apache.commons.httpclient.methods.DeleteMethod
import org.apache.commons.httpclient.methods.GetMethod
import org.apache.commons.httpclient.methods.InputStreamRequestEntity
import org.apache.commons.httpclient.methods.PostMethod
import org.apache.commons.io.IOUtils

public class VitalSparkClientJavaImpl implements IVitalSparkClient {
	
	/**
	 * Names of the HTTP headers that carry organization and app IDs, file metadata and segment ID
	 * to the files and bulk URLs, which take no serialized envelope.
	 */
	private static final String VITAL_SPARK_ORGANIZATION_ID  = "vital-spark-organization-id"
	
	private static final String VITAL_SPARK_APP_ID = "vital-spark-app-id"
	
	private static final String VITAL_SPARK_FILE_URI = "vital-file-uri"
	
	private static final String VITAL_SPARK_FILE_NAME = "vital-file-name"
	
	private static final String VITAL_SPARK_OVERWRITE = "vital-file-overwrite"
	
	private static final String VITAL_SPARK_EXISTS = "vital-file-exists"
	
	private static final String VITAL_SPARK_SEGMENT_ID = "vital-segment-id"

	/**
	 * Created once in the constructor with a MultiThreadedHttpConnectionManager, so concurrent
	 * calls on one instance share a connection pool.
	 */
	private HttpClient client
	
	private String endpointURL
	
	private String filesURL
	
	private String bulkURL
	
	public VitalSparkClientJavaImpl(String endpointIRIorURL) {
		this.endpointURL = endpointIRIorURL
		if(endpointURL.endsWith("/")) {
			filesURL = endpointURL.substring(0, endpointURL.length() - 1) + "_files/"
			bulkURL = endpointURL.substring(0, endpointURL.length() - 1) + "_bulk/"
		} else {
			filesURL = endpointURL + "_files/"
			bulkURL = endpointURL + "_bulk/"
		}
		client = new HttpClient(new MultiThreadedHttpConnectionManager())		
	}
	
	/**
	 * Organization and app are reduced to their IDs through safe navigation, so callers such as
	 * ping may pass null and the envelope then holds null IDs. Everything in paramsMap must be
	 * Java-serializable, because the whole map is written as one object.
	 */
	private Object innerImpl(Class responseClass, String method, VitalOrganization organization, VitalApp app, Map paramsMap)
			throws VitalServiceException {
		
		PostMethod post = new PostMethod(endpointURL)
		
		ByteArrayOutputStream output = new ByteArrayOutputStream()
		
		Map request = [method: method, organization: organization?.ID, app: app?.ID, params: paramsMap]
		
		ObjectOutputStream oos = new ObjectOutputStream(output)
		oos.writeObject(request)
		// Closing before toByteArray flushes the object stream's buffered data; reading the bytes
		// earlier could yield a truncated stream.
		oos.close()
		
		post.setRequestEntity(new ByteArrayRequestEntity(output.toByteArray(), "application/x-java-serialized-object"))
		
		return innerGenericImpl(responseClass, post)
		
	}
	
	/**
	 * Shared by innerImpl and the file methods: executes the request, turns non-2xx status into an
	 * error and returns the single deserialized response after validating it against
	 * responseClass. Any exception raised inside the try, including the HTTP error built there, is
	 * wrapped in a new VitalServiceException, so that message ends up as the cause.
	 */
	private Object innerGenericImpl(Class responseClass, HttpMethod post) throws VitalServiceException {
		
		ObjectInputStream ois = null
		
		Object responseObject = null
		try {
			int status = client.executeMethod(post)
			// Only 200 to 299 count as success, so 204 passes while 302 or 404 fail.
			if(status < 200 || status > 299) {
				String msg = ""
				try{
					// The error body is best effort; if reading it fails the message stays empty
					// and the status alone is reported.
					msg = post.getResponseBodyAsString()
				} catch(Exception ex) {}
				throw new VitalServiceException("HTTP error: ${status} - ${msg}")
			}
			
			ois = new VitalObjectInputStream(post.getResponseBodyAsStream())
			// The response body must hold exactly one serialized object; anything after it is
			// ignored.
			responseObject = ois.readObject()
		} catch( Exception e ) {
			throw new VitalServiceException(e)
		} finally {
			
			// Runs on success and failure alike; the object is already fully read here, so
			// releasing the connection back to the pool cannot cut it short.
			IOUtils.closeQuietly(ois)
			
			post.releaseConnection()
		}
		
		
		// A null result is accepted only when a GraphObject or no particular type is expected;
		// callers expecting List, ResultList or VitalStatus get an error instead.
		if(responseObject == null) {
			if(responseClass == GraphObject || responseClass == null) {
				return null
			}
			throw new VitalServiceException("Null object returned")
		}
		
		Class roClass = responseObject.getClass()
		
		// the server sends service exceptions back as the response object
		if(roClass == VitalServiceException.class || roClass == VitalServiceUnimplementedException.class) {
			// Thrown outside the try, so it reaches the caller unwrapped. The match is by exact
			// class, so other exception subclasses fall through to the type check.
			throw responseObject
		}

		// Assignability rather than equality, so an expected List accepts an ArrayList. A
		// ResultList sent where VitalStatus is expected fails with both class names.
		if( ! responseClass.isAssignableFrom(roClass) ) {
			throw new VitalServiceException("Malformed class response: ${roClass.getCanonicalName()}, expected: ${responseClass.getCanonicalName()}")
		}
					
		return responseObject
		
	}
	
	
	@Override
	public ResultList callFunction(VitalOrganization organization,
			VitalApp app, String function, Map<String, Object> arguments)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Each remote operation is named by the string method and reads its own keys from params.
		return innerImpl(ResultList.class, "callFunction", organization, app, [function: function, arguments: arguments])
	}

	@Override
	public GraphObject get(VitalOrganization organization, VitalApp app,
			URIProperty uri) throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(GraphObject.class, "get", organization, app, [uri: uri])
	}

	@Override
	public List<GraphObject> getBatch(VitalOrganization organization,
			VitalApp app, List<URIProperty> uris) throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Only the List type is checked; the element types are not.
		return innerImpl(List.class, "getBatch", organization, app, [uris: uris])
	}

	@Override
	public GraphObject save(VitalOrganization organization, VitalApp app,
			VitalSegment targetSegment, GraphObject graphObject)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Only the segment ID is sent, and a null targetSegment fails with a NullPointerException
		// before any request.
		return innerImpl(GraphObject.class, "save", organization, app, [targetSegment: targetSegment.ID, graphObject: graphObject])
	}

	@Override
	public ResultList save(VitalOrganization organization, VitalApp app,
			VitalSegment targetSegment, List<GraphObject> graphObjectsList)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Both save overloads send method "save"; the params key graphObject or graphObjectsList
		// is what tells them apart.
		return innerImpl(ResultList.class, "save", organization, app, [targetSegment: targetSegment.ID, graphObjectsList: graphObjectsList])
	}

	@Override
	public VitalStatus delete(VitalOrganization organization, VitalApp app,
			URIProperty uri) throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(VitalStatus.class, "delete", organization, app, [uri: uri])
	}

	@Override
	public VitalStatus delete(VitalOrganization organization, VitalApp app,
			List<URIProperty> uris) throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Shares method "delete" with the single-URI form, distinguished by the uris key.
		return innerImpl(VitalStatus.class, "delete", organization, app, [uris: uris])
	}

	@Override
	public ResultList selectQuery(VitalOrganization organization, VitalApp app,
			VitalSelectQuery query) throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(ResultList.class, "selectQuery", organization, app, [query: query])
	}

	@Override
	public ResultList graphQuery(VitalOrganization organization, VitalApp app,
			VitalGraphQuery query) throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(ResultList.class, "graphQuery", organization, app, [query: query])
	}

	@Override
	public List<VitalSegment> listSegments(VitalOrganization organization,
			VitalApp app) throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(List.class, "listSegments", organization, app, [:])
	}

	@Override
	public VitalStatus sendFlumeEvent(VitalOrganization organization,
			VitalApp app, VITAL_Event event, boolean waitForDelivery)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Both event methods fail immediately without contacting the server.
		throw new VitalServiceUnimplementedException("Not implemented.")
	}

	@Override
	public VitalStatus sendFlumeEvents(VitalOrganization organization,
			VitalApp app, List<VITAL_Event> event, boolean waitForDelivery)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		throw new VitalServiceUnimplementedException("Not implemented.")
	}

	/**
	 * Sends the file as a streamed POST body to the files URL, with identifiers in headers.
	 * Organization and app headers are added only when those arguments are non-null. The caller's
	 * stream is closed in every case.
	 */
	@Override
	public VitalStatus uploadFile(VitalOrganization organization, VitalApp app,
			URIProperty uri, String fileName, InputStream inputStream,
			boolean overwrite) throws VitalServiceException,
					VitalServiceUnimplementedException {
		
		PostMethod postMethod = new PostMethod(filesURL)
		
		if(organization) {
			postMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			postMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		// uri.get() supplies the plain URI string that a header can carry.
		postMethod.addRequestHeader(VITAL_SPARK_FILE_URI, uri.get())
		postMethod.addRequestHeader(VITAL_SPARK_FILE_NAME, fileName)
		// Concatenation sends the flag as the text "true" or "false".
		postMethod.addRequestHeader(VITAL_SPARK_OVERWRITE, ""+overwrite)
			
		
		postMethod.setRequestEntity(new InputStreamRequestEntity(inputStream))
		
		try {
		
			return innerGenericImpl(VitalStatus.class, postMethod)
		
		} finally {
			IOUtils.closeQuietly(inputStream)
		}
		
	}

	/**
	 * Uses the same URL and headers as fileExists but sets the exists header to "false", so the
	 * server returns file content rather than a status object. The body is copied straight to
	 * outputStream without deserialization.
	 */
	@Override
	public VitalStatus downloadFile(VitalOrganization organization,
			VitalApp app, URIProperty uri, String fileName,
			OutputStream outputStream, boolean closeOutputStream)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		
		GetMethod getMethod = new GetMethod(filesURL)
				
		if(organization) {
			getMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			getMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		getMethod.addRequestHeader(VITAL_SPARK_FILE_URI, uri.get())
		getMethod.addRequestHeader(VITAL_SPARK_FILE_NAME, fileName)
		getMethod.addRequestHeader(VITAL_SPARK_EXISTS, "false")
		
		InputStream inputStream = null
		
		try {
			int status = client.executeMethod(getMethod)
			if(status == HttpStatus.SC_NOT_FOUND) {
				// A missing file is reported as an error status rather than an exception; the
				// finally block still releases the connection.
				return VitalStatus.withError("File not found")
			}
			if(status < 200 || status > 299) {
				String msg = ""
				try{
					msg = getMethod.getResponseBodyAsString()
				} catch(Exception ex) {}
				throw new VitalServiceException("HTTP error: ${status} - ${msg}")
			}
			
			inputStream = getMethod.getResponseBodyAsStream()

			IOUtils.copy(inputStream, outputStream)
			
			// Closed only on success and only when requested; after a failure the caller's stream
			// is left open.
			if(closeOutputStream) {
				IOUtils.closeQuietly(outputStream)
			}
			return VitalStatus.withOK()
		} catch( Exception e ) {
			// Also catches the HTTP error thrown above, so it arrives wrapped as the cause.
			throw new VitalServiceException(e)
		} finally {
			IOUtils.closeQuietly(inputStream)
			getMethod.releaseConnection()
		}
		
	}

	@Override
	public VitalStatus fileExists(VitalOrganization organization,
			VitalApp app, URIProperty uri, String fileName)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		
		GetMethod getMethod = new GetMethod(filesURL)
		
		if(organization) {
			getMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			getMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		getMethod.addRequestHeader(VITAL_SPARK_FILE_URI, uri.get())
		getMethod.addRequestHeader(VITAL_SPARK_FILE_NAME, fileName)
		// "true" asks the server for a serialized VitalStatus about the file instead of its
		// content.
		getMethod.addRequestHeader(VITAL_SPARK_EXISTS, "true")
				
		return innerGenericImpl(VitalStatus.class, getMethod)
		
	}

	@Override
	public VitalStatus deleteFile(VitalOrganization organization,
			VitalApp app, URIProperty uri, String fileName)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		
		DeleteMethod deleteMethod = new DeleteMethod(filesURL)
		
		if(organization) {
			deleteMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			deleteMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		deleteMethod.addRequestHeader(VITAL_SPARK_FILE_URI, uri.get())
		deleteMethod.addRequestHeader(VITAL_SPARK_FILE_NAME, fileName)
				
		// A DELETE to the files URL with identifier headers, answered by a serialized VitalStatus.
		return innerGenericImpl(VitalStatus.class, deleteMethod)
				
	}

	@Override
	public VitalStatus ping() throws VitalServiceException,
			VitalServiceUnimplementedException {
		// No organization or app, so the envelope carries null IDs and an empty params map.
		return innerImpl(VitalStatus.class, "ping", null, null, [:])
	}

	@Override
	public VitalSegment addSegment(VitalOrganization organization,
			VitalApp app, VitalSegment config, boolean createIfNotExists)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// Sends the full segment object, while removeSegment sends only its ID.
		return innerImpl(VitalSegment.class, "addSegment", organization, app, [segment: config, createIfNotExists: createIfNotExists ])
	}

	@Override
	public VitalStatus removeSegment(VitalOrganization organization,
			VitalApp app, VitalSegment segment, boolean deleteData)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(VitalStatus.class, "removeSegment", organization, app, [segment: segment.ID, deleteData: deleteData])
	}

	@Override
	public List<VitalApp> listApps(VitalOrganization organization)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(List.class, "listApps", organization, null, [:])
	}

	@Override
	public VitalStatus addApp(VitalOrganization organization, VitalApp app)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		// The organization goes in the envelope as an ID, while the app itself travels in params.
		return innerImpl(VitalStatus.class, "addApp", organization, null, [app: app])
	}

	@Override
	public VitalStatus removeApp(VitalOrganization organization, VitalApp app)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(VitalStatus.class, "removeApp", organization, null, [app: app])
	}

	@Override
	public VitalOrganization addOrganization(VitalOrganization organization)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		// The organization is sent whole in params, with null IDs in the envelope.
		return innerImpl(VitalOrganization.class, "addOrganization", null, null, [organization: organization])
	}

	@Override
	public VitalStatus removeOrganization(VitalOrganization organization)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(VitalStatus.class, "removeOrganization", null, null, [organization: organization])
	}

	@Override
	public List<VitalOrganization> listOrganizations()
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(List.class, "listOrganizations", null, null, [:])
	}

	@Override
	public VitalStatus shutdown() {
		// Declares no checked exceptions, yet Groovy lets the VitalServiceException from innerImpl
		// reach the caller.
		return innerImpl(VitalStatus.class, "shutdown", null, null, [:])
	}

	@Override
	public List<Map<String, EndpointType>> getEndpoints(
			VitalOrganization organization, VitalApp app)
					throws VitalServiceException {
		// The remote method name is "endpoints", not the Java method name.
		return innerImpl(List.class, "endpoints", organization, app, [:])
	}

	@Override
	public List<GraphObject> listDatascripts(VitalOrganization organization,
			VitalApp app, String path, boolean getBodies)
					throws VitalServiceException {
		return innerImpl(List.class, "listDatascripts", organization, app, [path: path, getBodies: getBodies])
	}

	@Override
	public GraphObject addDatascript(VitalOrganization organization,
			VitalApp app, String path, String body)
					throws VitalServiceException {
		return innerImpl(GraphObject.class, "addDatascript", organization, app, [path: path, body: body])
	}

	@Override
	public VitalStatus removeDatascript(VitalOrganization organization,
			VitalApp app, String path) throws VitalServiceException {
		return innerImpl(VitalStatus.class, "removeDatascript", organization, app, [path: path])
	}

	@Override
	public VitalStatus deleteObjects(VitalOrganization organization,
			VitalApp app, List<GraphObject> objects)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		return innerImpl(VitalStatus.class, "deleteObjects", organization, app, [objects: objects])
	}

	@Override
	public VitalOrganization getOrganization(String organizationID)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(VitalOrganization.class, "getOrganization", null, null, [organizationID: organizationID])
	}

	@Override
	public VitalApp getApp(String organizationID, String appID)
			throws VitalServiceException,
			VitalServiceUnimplementedException {
		return innerImpl(VitalApp.class, "getApp", null, null, [organizationID: organizationID, appID: appID])
	}

	@Override
	public URIProperty generateURI(VitalOrganization organization, VitalApp app,
			Class<? extends GraphObject> clazz)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		// The params key is the string "class", and the Class object itself must be serializable.
		return innerImpl(URIProperty.class, "generateURI", organization, app, ["class": clazz])
	}

	/**
	 * Streams a segment export from the bulk URL into outputStream, with organization, app and
	 * segment headers added only when each is non-null. Unlike the other methods, failures come
	 * back as an error VitalStatus instead of an exception, and outputStream is never closed here.
	 */
	@Override
	public VitalStatus bulkExport(VitalOrganization organization, VitalApp app,
			VitalSegment segment, OutputStream outputStream)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		
		GetMethod getMethod = new GetMethod(bulkURL)
		
		if(organization) {
			getMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			getMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		if(segment) {
			getMethod.addRequestHeader(VITAL_SPARK_SEGMENT_ID, segment.ID)
		}
		
		InputStream inputStream = null
		
		try {
			int status = client.executeMethod(getMethod)
			if(status < 200 || status > 299) {
				String msg = ""
				try{
					// The error body read is capped at 8192 characters, so a large error page
					// cannot fill memory.
					msg = getMethod.getResponseBodyAsString(8192)
				} catch(Exception ex) {}
				throw new VitalServiceException("HTTP error: ${status} - ${msg}")
			}
			
			
			inputStream = getMethod.getResponseBodyAsStream()
					
			IOUtils.copy(inputStream, outputStream)
			
			return VitalStatus.withOKMessage("Export success")
		} catch( Exception e ) {
			// Catches the HTTP error above too, so its message appears after "Export error: ".
			return VitalStatus.withError("Export error: "+e.getLocalizedMessage())
		} finally {
			IOUtils.closeQuietly(inputStream)
			getMethod.releaseConnection()
		}
		
	}

	/**
	 * Posts the caller's stream to the bulk URL wrapped in BlockCompactStreamRequestEntity, with
	 * the same optional headers as bulkExport, and deserializes a VitalStatus reply. Unlike
	 * uploadFile, the caller's input stream is not closed here.
	 */
	@Override
	public VitalStatus bulkImport(VitalOrganization organization, VitalApp app,
			VitalSegment segment, InputStream inputStream)
					throws VitalServiceException,
					VitalServiceUnimplementedException {
		PostMethod postMethod = new PostMethod(bulkURL)
		
		if(organization) {
			postMethod.addRequestHeader(VITAL_SPARK_ORGANIZATION_ID, organization.ID)
		}
		if(app) {
			postMethod.addRequestHeader(VITAL_SPARK_APP_ID, app.ID)
		}
		
		if(segment) {
			postMethod.addRequestHeader(VITAL_SPARK_SEGMENT_ID, segment.ID)
		}

		BlockCompactStreamRequestEntity reqEntity = new BlockCompactStreamRequestEntity(inputStream)
		
		postMethod.setRequestEntity(reqEntity)
		
		try {
		
			return innerGenericImpl(VitalStatus.class, postMethod)
		
		} finally {
			postMethod.releaseConnection()
		}
		
	}

}
