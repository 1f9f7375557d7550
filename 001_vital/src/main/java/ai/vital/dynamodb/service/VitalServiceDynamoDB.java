/*
 * Provides a VitalService endpoint backed by DynamoDB plus S3. create runs a security check, then
 * the constructor builds a DynamoDBDriver from the config via initDriver. The driver is wrapped in
 * a DynamoDBServiceImpl, and that impl is placed inside a DynamoDBSystemSegmentExecutor in the
 * SystemSegment. Most data methods first build a fresh segment pool by listing the organization's
 * and app's segments through the system segment. They then pass that pool to impl and usually
 * rethrow DynamoDBException as VitalServiceException. Transactions get their ID from impl on
 * creation, and commit and rollback refer back to that ID.
 */
package ai.vital.dynamodb.service;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.s3.S3Config;
import ai.vital.dydb.transactions.TransactionsConfig;
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig;
import ai.vital.dynamodb.service.utils.DynamoDBSegmentUtils;
import ai.vital.service.dynamodb.DynamoDBException;
import ai.vital.service.dynamodb.DynamoDBServiceImpl;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.EndpointType;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalservice.exception.VitalServiceException;
import ai.vital.vitalservice.exception.VitalServiceUnimplementedException;
import ai.vital.vitalservice.factory.SecurityCheck;
import ai.vital.vitalservice.flume.FlumeService;
import ai.vital.vitalservice.impl.AbstractVitalServiceImplementation;
import ai.vital.vitalservice.impl.SystemSegment;
import ai.vital.vitalservice.impl.TransactionsImplementation;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.model.VitalOrganization;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.VitalTransaction;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.properties.Property_hasTransactionID;
import ai.vital.vitalsigns.model.property.URIProperty;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VitalServiceDynamoDB extends AbstractVitalServiceImplementation {

	/**
	 * The same DynamoDBServiceImpl the system segment executor holds, so segment management and
	 * data calls share one driver.
	 */
	DynamoDBServiceImpl impl;
	
	private VitalServiceDynamoDB(FlumeService flumeService,
			VitalOrganization organization, VitalApp app, VitalServiceDynamoDBConfig config) throws DynamoDBException {
		// The impl has to be built inside the super() argument, because Java allows no statements
		// before the superclass constructor call.
		super(flumeService, new SystemSegment(new DynamoDBSystemSegmentExecutor(DynamoDBServiceImpl.create(initDriver(config)))), organization, app);
		// Reads back the impl just created from the executor rather than creating a second one.
		impl = ((DynamoDBSystemSegmentExecutor)systemSegment.getExecutor()).impl;
	}
	
	@SuppressWarnings("deprecation")
	public static DynamoDBDriver initDriver(VitalServiceDynamoDBConfig config) throws DynamoDBException {
		
		// DynamoDB and S3 get separate key pairs from the config.
		BasicAWSCredentials credentials = new BasicAWSCredentials(config.getAccessKey(), config.getSecretKey());
		
		AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(credentials); 
		
		String region = config.getRegion();
		// A region is applied only when it is non-null and non-empty; otherwise the client keeps
		// its default.
		if(region != null && !region.isEmpty()) {
			dynamoDBClient.setRegion(Region.getRegion(Regions.fromName(region)));
		}
		
		// The endpoint is overridden only when the local-endpoint flag is set, after the region,
		// which would otherwise replace it with the regional default.
		if(config.getLocalEndpoint()) {
			dynamoDBClient.setEndpoint(config.getEndpointURL());
		}
		
		// The S3 client is set up the same way: its own credentials, an optional region, then an
		// optional endpoint override.
		BasicAWSCredentials s3Credentials = new BasicAWSCredentials(config.getS3AccessKey(), config.getS3SecretKey());
		
		AmazonS3Client s3Client = new AmazonS3Client(s3Credentials);
		
		String s3Region = config.getS3Region();
		if(s3Region != null && !s3Region.isEmpty()) {
			s3Client.setRegion(Region.getRegion(Regions.fromName(s3Region)));
		}

		if(config.getS3LocalEndpoint()) {
			s3Client.setEndpoint(config.getS3EndpointURL());
		}
		
		S3Config s3Config = new S3Config();
		s3Config.setBucket(config.getS3Bucket());
		s3Config.setRoot(config.getS3BasePath());
		// S3Config's fakes3 flag follows the S3 local-endpoint flag, so pointing S3 at a local
		// endpoint also switches that mode on.
		s3Config.setFakes3(config.getS3LocalEndpoint());
		
		TransactionsConfig txCfg = new TransactionsConfig();
		// Transactions are always enabled for the driver, whatever the config holds.
		txCfg.setTxEnabled(true);
		
		// The table prefix from the config goes straight to the driver, which lets separate
		// deployments share one DynamoDB account.
		return new DynamoDBDriver(dynamoDBClient, s3Client, s3Config, config.getTablesPrefix(), txCfg);
		
	}

	public static VitalServiceDynamoDB create(VitalServiceDynamoDBConfig config, FlumeService flumeService, VitalOrganization organization, VitalApp app) {
		
		// Runs before any client is built, so a failed check stops construction before any
		// connection work.
		SecurityCheck.check();
		
		try {
			return new VitalServiceDynamoDB(flumeService, organization, app, config);
		} catch (Exception e) {
			// Any construction failure, including DynamoDBException from initDriver, reaches the
			// caller as unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public VitalStatus ping() throws VitalServiceException,
			VitalServiceUnimplementedException {
		try {
			impl.ping();
			// impl.ping covers both stores. A failure comes back as an error status carrying the
			// exception message instead of being thrown.
			return VitalStatus.withOKMessage("both dynamodb and s3 functional");
		} catch (DynamoDBException e) {
			return VitalStatus.withError(e.getLocalizedMessage());
		}
		
	}

	@Override
	protected VitalStatus _close() throws VitalServiceException,
			VitalServiceUnimplementedException {
		try {
			impl.close();
		} catch(Exception e) {
			throw new VitalServiceException(e);
		}
		return VitalStatus.OK;
	}

	@Override
	protected ResultList _callFunction(String function,
			Map<String, Object> arguments) throws VitalServiceException,
			VitalServiceUnimplementedException {
		// Every function call is refused with an unimplemented exception.
		throw new VitalServiceUnimplementedException("Dynamodb endpoint does not support functions calls");
	}

	@Override
	public EndpointType getEndpointType() {
		return EndpointType.DYNAMODB;
	}

	
	
	/**
	 * Not cached: each call lists the segments again through the system segment, so every data
	 * operation costs an extra listing and always sees the current set.
	 */
	protected List<DynamoDBVitalSegment> getSegmentsPool() throws VitalServiceException {
		
		ResultList listSegments = systemSegment.listSegments(organization, app);
		
		try {
			return DynamoDBSegmentUtils.extractSegmentsList(listSegments);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
		
	}
	
	@Override
	protected List<GraphObject> _getServiceWideList(List<URIProperty> uris)
			throws VitalServiceException, VitalServiceUnimplementedException {
		
		// Sized to the input; the URI strings keep the input's order for the batch fetch.
		List<String> uriStrings = new ArrayList<String>(uris.size());
		for(URIProperty u : uris) {
			uriStrings.add(u.get());
		}
		
		try {
			return impl.getBatch(getSegmentsPool(), uriStrings);
		} catch (Exception e) {
			throw new VitalServiceException(e);
		}
	}

	@Override
	protected GraphObject _getServiceWide(URIProperty uri)
			throws VitalServiceException, VitalServiceUnimplementedException {
		
		try {
			return impl.get(getSegmentsPool(), uri);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
		
	}

	@Override
	protected VitalStatus _deleteList(VitalTransaction transaction,
			List<URIProperty> uris) throws VitalServiceException,
			VitalServiceUnimplementedException {
		
		try {
			return impl.delete(transaction, getSegmentsPool(), uris);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
		
	}

	/**
	 * Linear search by URI through the pool. If nothing matches, the exception names both the URI
	 * and the raw segment ID, so a segment missing from this organization and app can be told from
	 * a wrong URI.
	 */
	protected DynamoDBVitalSegment getSegment(List<DynamoDBVitalSegment> segmentsPool, VitalSegment targetSegment) throws VitalServiceException {
		
		for(DynamoDBVitalSegment s : segmentsPool) {
			if(s.getURI().equals(targetSegment.getURI())) {
				return s;
			}
		}
		
		throw new VitalServiceException("Segment with URI: " + targetSegment.getURI() + " id: " + targetSegment.getRaw(Property_hasSegmentID.class) + " not found");
	}
	
	@Override
	protected VITAL_GraphContainerObject _getExistingObjects(List<String> uris) throws VitalServiceException {
		try {
			return impl.getExistingObjects(getSegmentsPool(), uris);
		} catch (DynamoDBException e) {
			// This method wraps the failure as unchecked, unlike the VitalServiceException used by
			// its neighbours.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected ResultList _saveList(VitalTransaction transaction,
			VitalSegment targetSegment, List<GraphObject> graphObjectsList)
			throws VitalServiceUnimplementedException, VitalServiceException {
		
		// The pool is fetched once and used both to resolve the target segment and as the scope
		// passed to save.
		List<DynamoDBVitalSegment> segmentsPool = getSegmentsPool();
		
		DynamoDBVitalSegment seg = getSegment(segmentsPool, targetSegment);
		
		try {
			return impl.save(transaction, seg, graphObjectsList, segmentsPool);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
		
	}

	@Override
	protected ResultList _selectQuery(VitalSelectQuery query)
			throws VitalServiceException, VitalServiceUnimplementedException {
		try {
			return impl.selectQuery(getSegmentsPool(), query);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
	}

	@Override
	protected ResultList _graphQuery(VitalGraphQuery gq)
			throws VitalServiceUnimplementedException, VitalServiceException {
		try {
			return impl.graphQuery(getSegmentsPool(), gq);
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
	}

	

	@Override
	protected void _commitTransaction(TransactionsImplementation.TransactionWrapper transaction) throws VitalServiceException {
		
		// The commit gets the current segment pool as well as the transaction ID.
		impl.commitTransaction(getSegmentsPool(), transaction.getID());
		
	}

	@Override
	protected void _createTransaction(VitalTransaction transaction) {
		
		String tID = impl.createTransaction();
		// Stores the ID that impl generated on the transaction object.
		transaction.set(Property_hasTransactionID.class, tID);
		
	}

	@Override
	protected void _rollbackTransaction(TransactionsImplementation.TransactionWrapper transaction) {
		impl.rollbackTransaction(transaction.getID());
	}

	@Override
	protected VitalStatus _bulkImport(VitalSegment segment,
			InputStream inputStream, String datasetURI)
			throws VitalServiceUnimplementedException, VitalServiceException {
		
		try {
			// Every failure here, including an unknown segment from getSegment, comes back as an
			// error status rather than an exception.
			return impl.bulkImport(getSegment(getSegmentsPool(), segment), inputStream, datasetURI);
		} catch (Exception e) {
			return VitalStatus.withError(e.getLocalizedMessage());
		}
	}

	@Override
	protected VitalStatus _bulkExport(VitalSegment segment,
			OutputStream outputStream, String datasetURI)
			throws VitalServiceUnimplementedException, VitalServiceException {
		
		try {
			// Unlike import, export failures are thrown as VitalServiceException.
			return impl.bulkExport(getSegment(getSegmentsPool(), segment), outputStream, datasetURI);
		} catch (Exception e) {
			throw new VitalServiceException(e);
		}
		
		
	}

	@Override
	protected VitalStatus _deleteAll(VitalSegment segment)
			throws VitalServiceException, VitalServiceUnimplementedException {
		try {
			// The segment must be in the current pool; otherwise getSegment throws before anything
			// is deleted.
			return impl.deleteAll(getSegment(getSegmentsPool(), segment));
		} catch (DynamoDBException e) {
			throw new VitalServiceException(e);
		}
	}

	/**
	 * Empty, so no precondition is checked before transactional operations.
	 */
	@Override
	protected void _transactionsCheck() throws VitalServiceUnimplementedException {
	}

	
	
}
