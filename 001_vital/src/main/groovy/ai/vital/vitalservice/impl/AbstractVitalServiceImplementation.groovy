/*
 * Implements the VitalService calls as thin wrappers over protected underscore methods that each
 * backend supplies, adding the shared parts: transaction bookkeeping, the no-transaction defaults,
 * and lock release on close. A transaction first goes through createTransaction, which checks
 * support, creates it in the backend and records it in transactions. It then goes to save or
 * delete, which call transactions.find on it before reaching the backend. Finally,
 * commitTransaction or rollbackTransaction removes it from transactions and hands the returned
 * TransactionWrapper to the backend. Transaction and file calls throw
 * VitalServiceUnimplementedException unless a subclass overrides them.
 */
package ai.vital.vitalservice.impl

import ai.vital.vitalservice.VitalService
import ai.vital.vitalservice.VitalServiceConstants
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.exception.VitalServiceUnimplementedException
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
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

/**
 * The public service calls, built on the protected _ methods that each backend overrides.
 * Transactions are tracked here; a backend that supports them overrides _transactionsCheck and the
 * three transaction methods. close() frees the lock the instance was handed.
 */
abstract class AbstractVitalServiceImplementation implements VitalService {

	protected FlumeService flumeService

	protected SystemSegment systemSegment

	protected VitalOrganization organization

	protected VitalApp app

	/**
	 * A Groovy property, so its generated getter and setter serve getDefaultSegmentName and
	 * setDefaultSegmentName of VitalService.
	 */
	String defaultSegmentName

	/** Held while this instance is open; released by close(). */
	Lock lock

	/**
	 * There is one tracker per instance, so a transaction created on one service instance is not
	 * known to another.
	 */
	protected TransactionsImplementation transactions = new TransactionsImplementation()

	/**
	 * lock and defaultSegmentName are not set here; they are assigned after construction.
	 */
	AbstractVitalServiceImplementation(FlumeService flumeService, SystemSegment systemSegment, VitalOrganization organization, VitalApp app) {
		this.flumeService = flumeService
		this.systemSegment = systemSegment
		this.organization = organization
		this.app = app
	}

	VitalOrganization getOrganization() {
		return organization
	}

	VitalApp getApp() {
		return app
	}

	VitalStatus close() throws VitalServiceException {
		// The finally releases the lock even when _close throws; a null lock is skipped.
		try {
			return _close()
		} finally {
			lock?.release()
		}
	}

	ResultList callFunction(String function, Map<String, Object> arguments) throws VitalServiceException {
		return _callFunction(function, arguments)
	}

	GraphObject get(URIProperty uri) throws VitalServiceException {
		return _getServiceWide(uri)
	}

	List<GraphObject> get(List<URIProperty> uris) throws VitalServiceException {
		return _getServiceWideList(uris)
	}

	ResultList save(VitalSegment segment, List<GraphObject> objects) throws VitalServiceException {
		// Runs the transaction form with NO_TRANSACTION, which checkTransaction lets through
		// without a lookup.
		return save(VitalServiceConstants.NO_TRANSACTION, segment, objects)
	}

	ResultList save(VitalTransaction transaction, VitalSegment segment, List<GraphObject> objects) throws VitalServiceException {
		// The lookup comes before _saveList, so the backend is only reached once it returns.
		checkTransaction(transaction)
		return _saveList(transaction, segment, objects)
	}

	VitalStatus delete(List<URIProperty> uris) throws VitalServiceException {
		return delete(VitalServiceConstants.NO_TRANSACTION, uris)
	}

	VitalStatus delete(VitalTransaction transaction, List<URIProperty> uris) throws VitalServiceException {
		checkTransaction(transaction)
		return _deleteList(transaction, uris)
	}

	VitalStatus deleteObjects(List<GraphObject> objects) throws VitalServiceException {
		// Only URIs are passed on, outside any transaction; an empty list still reaches
		// _deleteList as an empty URI list.
		return delete(objects.collect { URIProperty.withString(it.URI) })
	}

	ResultList selectQuery(VitalSelectQuery query) throws VitalServiceException {
		return _selectQuery(query)
	}

	ResultList graphQuery(VitalGraphQuery query) throws VitalServiceException {
		return _graphQuery(query)
	}

	VitalStatus deleteAll(VitalSegment segment) throws VitalServiceException {
		return _deleteAll(segment)
	}

	VitalStatus bulkExport(VitalSegment segment, OutputStream outputStream) throws VitalServiceException {
		// The public bulk calls always pass a null dataset URI, here and in bulkImport.
		return _bulkExport(segment, outputStream, null)
	}

	VitalStatus bulkImport(VitalSegment segment, InputStream inputStream) throws VitalServiceException {
		return _bulkImport(segment, inputStream, null)
	}

	VitalTransaction createTransaction() throws VitalServiceException {
		// Runs first, so a backend without transaction support throws before a URI is generated or
		// anything is recorded.
		_transactionsCheck()
		// generateURI gets this instance's app, and its result is cast back to VitalTransaction.
		VitalTransaction transaction = (VitalTransaction) new VitalTransaction().generateURI(app)
		_createTransaction(transaction)
		// Recorded only after _createTransaction returns, so a failed creation leaves nothing
		// tracked.
		transactions.add(transaction)
		return transaction
	}

	VitalStatus commitTransaction(VitalTransaction transaction) throws VitalServiceException {
		// Removal from transactions comes first, so the transaction is no longer tracked even if
		// _commitTransaction throws; the OK message is returned only when it does not throw.
		_commitTransaction(transactions.remove(transaction))
		return VitalStatus.withOKMessage("Transaction committed")
	}

	VitalStatus rollbackTransaction(VitalTransaction transaction) throws VitalServiceException {
		// Same order as commit: the transaction is removed first, then rolled back in the backend.
		_rollbackTransaction(transactions.remove(transaction))
		return VitalStatus.withOKMessage("Transaction rolled back")
	}

	private void checkTransaction(VitalTransaction transaction) throws VitalServiceException {
		// Both null and NO_TRANSACTION mean no transaction and skip the lookup; any other
		// transaction goes to transactions.find.
		if(transaction != null && transaction != VitalServiceConstants.NO_TRANSACTION) transactions.find(transaction)
	}

	VitalStatus uploadFile(URIProperty uri, String fileName, InputStream inputStream, boolean overwrite) throws VitalServiceException {
		// Files are unsupported by default; a backend with file storage overrides these four
		// methods.
		throw unsupported('files')
	}

	VitalStatus downloadFile(URIProperty uri, String fileName, OutputStream outputStream, boolean closeOutputStream) throws VitalServiceException {
		throw unsupported('files')
	}

	VitalStatus fileExists(URIProperty uri, String fileName) throws VitalServiceException {
		throw unsupported('files')
	}

	VitalStatus deleteFile(URIProperty uri, String fileName) throws VitalServiceException {
		throw unsupported('files')
	}

	protected VitalServiceUnimplementedException unsupported(String what) {
		// The message names the subclass's endpoint type, for example 'DYNAMODB endpoint does not
		// support transactions'.
		return new VitalServiceUnimplementedException("${getEndpointType()} endpoint does not support ${what}")
	}

	protected void _transactionsCheck() throws VitalServiceException {
		// This default throw blocks createTransaction; plain saves and deletes never call it.
		throw unsupported('transactions')
	}

	protected void _createTransaction(VitalTransaction transaction) throws VitalServiceException {
		throw unsupported('transactions')
	}

	/**
	 * Receives the wrapper returned by transactions.remove, not the caller's VitalTransaction
	 * object.
	 */
	protected void _commitTransaction(TransactionsImplementation.TransactionWrapper transaction) throws VitalServiceException {
		throw unsupported('transactions')
	}

	protected void _rollbackTransaction(TransactionsImplementation.TransactionWrapper transaction) throws VitalServiceException {
		throw unsupported('transactions')
	}

	/**
	 * Called only from close, which releases the lock after it, whether it returns or throws.
	 */
	protected abstract VitalStatus _close() throws VitalServiceException

	protected abstract ResultList _callFunction(String function, Map<String, Object> arguments) throws VitalServiceException

	protected abstract GraphObject _getServiceWide(URIProperty uri) throws VitalServiceException

	protected abstract List<GraphObject> _getServiceWideList(List<URIProperty> uris) throws VitalServiceException

	/**
	 * transaction is NO_TRANSACTION for the plain save, or null when a caller passes null, since
	 * checkTransaction accepts both.
	 */
	protected abstract ResultList _saveList(VitalTransaction transaction, VitalSegment targetSegment, List<GraphObject> graphObjectsList) throws VitalServiceException

	protected abstract VitalStatus _deleteList(VitalTransaction transaction, List<URIProperty> uris) throws VitalServiceException

	protected abstract ResultList _selectQuery(VitalSelectQuery query) throws VitalServiceException

	protected abstract ResultList _graphQuery(VitalGraphQuery query) throws VitalServiceException

	protected abstract VITAL_GraphContainerObject _getExistingObjects(List<String> uris) throws VitalServiceException

	protected abstract VitalStatus _bulkExport(VitalSegment segment, OutputStream outputStream, String datasetURI) throws VitalServiceException

	protected abstract VitalStatus _bulkImport(VitalSegment segment, InputStream inputStream, String datasetURI) throws VitalServiceException

	protected abstract VitalStatus _deleteAll(VitalSegment segment) throws VitalServiceException
}
