/*
 * Carries out system-segment operations against a DynamoDB-backed store. Each method except
 * prepareSegmentResources and getSegmentResource first turns the caller's VitalSegment into a
 * DynamoDBVitalSegment with DynamoDBSegmentUtils, using the segments ResultList the caller passes
 * in. It then hands that segment to the shared DynamoDBServiceImpl. A DynamoDBException is
 * rethrown wrapped in a RuntimeException, so callers see only unchecked failures.
 * prepareSegmentResources makes no store calls; it only appends the segment, its provisioning edge
 * and the provisioning object to the given ResultList.
 */
package ai.vital.dynamodb.service;

import ai.vital.dynamodb.service.utils.DynamoDBSegmentUtils;
import ai.vital.service.dynamodb.DynamoDBException;
import ai.vital.service.dynamodb.DynamoDBServiceImpl;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.impl.SystemSegment;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalservice.query.VitalQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;
import ai.vital.vitalsigns.model.Edge_hasProvisioning;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Node;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.model.VitalOrganization;
import ai.vital.vitalsigns.model.VitalProvisioning;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.property.URIProperty;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoDBSystemSegmentExecutor implements SystemSegment.SystemSegmentOperationsExecutor {

	private final static Logger log = LoggerFactory.getLogger(DynamoDBSystemSegmentExecutor.class);
	
	
	/**
	 * Package-private so that VitalServiceDynamoDB can read back this same instance after building
	 * the executor, which keeps both on one service object.
	 */
	DynamoDBServiceImpl impl;
	
	public DynamoDBSystemSegmentExecutor(DynamoDBServiceImpl impl) {
		super();
		this.impl = impl;
	}

	@Override
	public VitalSegment getSegmentResource(VitalSegment segment) {
		try {
			// Matches the segment's URI against each stored segment name; on a match the caller's
			// own instance is returned, and an empty store or no match gives null.
			List<String> allSegments = impl.getAllSegments();
			for(String u : allSegments) {
				if(segment.getURI().equals(u)) {
					return segment;
				}
			}
			return null;
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ResultList query(VitalOrganization organization, VitalApp app,
			VitalQuery query, ResultList segmentsRL) {
		try {
			// The whole pool is passed so that a query can span every listed segment, not just
			// one.
			List<DynamoDBVitalSegment> segmentsPool = DynamoDBSegmentUtils.extractSegmentsList(segmentsRL);
			if(query instanceof VitalSelectQuery) {
				return impl.selectQuery(segmentsPool, (VitalSelectQuery)query);
			} else if(query instanceof VitalGraphQuery) {
				return impl.graphQuery(segmentsPool, (VitalGraphQuery)query);
			} else {
				// Thrown inside the try, so it is caught below and reaches the caller as a
				// RuntimeException like a store failure.
				throw new DynamoDBException("Unhandled query type: " + query.getClass());
			}
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public GraphObject getGraphObject(VitalOrganization organization,
			VitalApp app, VitalSegment segment, String uri, ResultList segmentsRL) {
		try {
			DynamoDBVitalSegment s = DynamoDBSegmentUtils.extractSegment(segment, segmentsRL);
			// A one-element pool limits the lookup to the given segment only.
			return impl.get(Arrays.asList(s), URIProperty.withString(uri));
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public VitalSegment createSegmentResource(VitalSegment segment, ResultList segmentsRL) {
		try {
			DynamoDBVitalSegment newSegment = DynamoDBSegmentUtils.extractSegment(segment, segmentsRL);
			impl.addSegment(newSegment);
			return segment;
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void saveGraphObjects(VitalOrganization org, VitalApp app,
			VitalSegment systemSegment, List<GraphObject> graphObjects,
			ResultList segmentsRL) {
		try {
			DynamoDBVitalSegment s = DynamoDBSegmentUtils.extractSegment(systemSegment, segmentsRL);
			// The same segment is both the write target and the whole pool, and no transaction
			// wraps the save.
			impl.save(VitalServiceConstants.NO_TRANSACTION, s, graphObjects, Arrays.asList(s));
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteGraphObjects(VitalOrganization org, VitalApp app,
			VitalSegment systemSegment, List<URIProperty> toDelete, ResultList segmentsRL) {
		try {
			DynamoDBVitalSegment s = DynamoDBSegmentUtils.extractSegment(systemSegment, segmentsRL);
			// Deletion is limited to the one resolved segment and runs outside any transaction.
			impl.delete(VitalServiceConstants.NO_TRANSACTION, Arrays.asList(s), toDelete);
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteSegmentResource(VitalSegment segment, ResultList segmentsRL) {
		try {
			DynamoDBVitalSegment s = DynamoDBSegmentUtils.extractSegment(segment, segmentsRL);
			impl.removeSegment(s, true);
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void prepareSegmentResources(ResultList segmentRL,
			VitalSegment segment, VitalProvisioning provisioning) {
		// Held as Object so that either the caller's provisioning or the default mock can go
		// through the same casts below.
		Object o = provisioning;
		if(o == null) {
			
			log.warn("No provisioning object, creating default");
			o = DynamoDBVitalSegment.createMockProvisioning();
			
		} else {
			
			if(!(o instanceof DynamoDBVitalProvisioning)) {
				throw new RuntimeException("Provisionining must be an instance of " + DynamoDBVitalProvisioning.class.getCanonicalName());
			}
			
			// Gives the provisioning a URI if it has none, so the edge built below has a
			// destination URI to point at.
			if(((VitalProvisioning)o).getURI() == null) {
				((VitalProvisioning)o).generateURI((VitalApp)null);
			}
			
		}
		
		// Appends three results, each with score 1.0, in this order: the segment, the edge from
		// segment to provisioning, then the provisioning object.
		segmentRL.getResults().add(new ResultElement(segment, 1D));
		Edge_hasProvisioning edge = (Edge_hasProvisioning) new Edge_hasProvisioning()
				.addSource(segment)
				.addDestination((VITAL_Node) o).generateURI((VitalApp)null);
		segmentRL.getResults().add(new ResultElement(edge, 1D));
		segmentRL.getResults().add(new ResultElement((GraphObject)o, 1D));
		
	}

	public DynamoDBServiceImpl getImpl() {
		return impl;
	}

	@Override
	public int getSegmentSize(VitalSegment s, ResultList segmentsRL) {
		try {
			// Takes the size from the single segment resolved out of the segments list.
			return impl.getSegmentSize(DynamoDBSegmentUtils.extractSegment(s, segmentsRL));
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void bulkExport(VitalSegment segment, ResultList segmentsRL,
			ByteArrayOutputStream bos) {
		try {
			DynamoDBVitalSegment s = DynamoDBSegmentUtils.extractSegment(segment, segmentsRL);
			// Exports the whole segment with no dataset URI. Any exception, not only
			// DynamoDBException, is wrapped as unchecked.
			impl.bulkExport(s, bos, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
