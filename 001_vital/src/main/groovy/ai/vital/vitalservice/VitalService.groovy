/*
 * Declares the data calls of a service bound to one organization and app: reads by URI, saves and
 * deletes by segment, select and graph queries, bulk export and import, transactions and files.
 * Save and delete each have a plain form and a form taking a VitalTransaction;
 * AbstractVitalServiceImplementation makes the plain form call the other with NO_TRANSACTION. A
 * transaction from createTransaction goes to save or delete, then to commitTransaction or
 * rollbackTransaction.
 */
package ai.vital.vitalservice

import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.VitalTransaction
import ai.vital.vitalsigns.model.property.URIProperty

/**
 * A data service bound to one organization and app.
 */
interface VitalService {

	VitalOrganization getOrganization()

	VitalApp getApp()

	String getDefaultSegmentName()

	/**
	 * AbstractVitalServiceImplementation serves this and the getter above from its Groovy property
	 * defaultSegmentName.
	 */
	void setDefaultSegmentName(String name)

	EndpointType getEndpointType()

	VitalStatus ping() throws VitalServiceException

	/**
	 * In AbstractVitalServiceImplementation, close also releases the instance's lock, even when
	 * closing the backend fails.
	 */
	VitalStatus close() throws VitalServiceException

	ResultList callFunction(String function, Map<String, Object> arguments) throws VitalServiceException

	GraphObject get(URIProperty uri) throws VitalServiceException

	List<GraphObject> get(List<URIProperty> uris) throws VitalServiceException

	ResultList save(VitalSegment segment, List<GraphObject> objects) throws VitalServiceException

	ResultList save(VitalTransaction transaction, VitalSegment segment, List<GraphObject> objects) throws VitalServiceException

	VitalStatus delete(List<URIProperty> uris) throws VitalServiceException

	VitalStatus delete(VitalTransaction transaction, List<URIProperty> uris) throws VitalServiceException

	/**
	 * AbstractVitalServiceImplementation deletes by the objects' URIs, outside any transaction.
	 */
	VitalStatus deleteObjects(List<GraphObject> objects) throws VitalServiceException

	ResultList selectQuery(VitalSelectQuery query) throws VitalServiceException

	ResultList graphQuery(VitalGraphQuery query) throws VitalServiceException

	VitalStatus deleteAll(VitalSegment segment) throws VitalServiceException

	VitalStatus bulkExport(VitalSegment segment, OutputStream outputStream) throws VitalServiceException

	VitalStatus bulkImport(VitalSegment segment, InputStream inputStream) throws VitalServiceException

	/**
	 * AbstractVitalServiceImplementation tracks each created transaction per instance until it is
	 * committed or rolled back.
	 */
	VitalTransaction createTransaction() throws VitalServiceException

	VitalStatus commitTransaction(VitalTransaction transaction) throws VitalServiceException

	VitalStatus rollbackTransaction(VitalTransaction transaction) throws VitalServiceException

	VitalStatus uploadFile(URIProperty uri, String fileName, InputStream inputStream, boolean overwrite) throws VitalServiceException

	VitalStatus downloadFile(URIProperty uri, String fileName, OutputStream outputStream, boolean closeOutputStream) throws VitalServiceException

	VitalStatus fileExists(URIProperty uri, String fileName) throws VitalServiceException

	VitalStatus deleteFile(URIProperty uri, String fileName) throws VitalServiceException
}
