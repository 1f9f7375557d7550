/*
 * Pairs each segment in a segments ResultList with its DynamoDB provisioning, found through the
 * Edge_hasProvisioning whose source is the segment and whose destination is the provisioning.
 * extractSegmentsList runs extractSegment for every segment, so one segment without a DynamoDB
 * provisioning fails the whole list.
 */
package ai.vital.dynamodb.service.utils

import ai.vital.service.dynamodb.DynamoDBException
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning
import ai.vital.vitalsigns.model.Edge_hasProvisioning
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VitalSegment

/**
 * Reads segments out of a segments result list, where each segment is followed by its
 * Edge_hasProvisioning and the provisioning object.
 */
class DynamoDBSegmentUtils {

	static List<DynamoDBVitalSegment> extractSegmentsList(ResultList segmentsRL) throws DynamoDBException {
		return segmentsRL.graphObjects.findAll { it instanceof VitalSegment }.collect { extractSegment((VitalSegment) it, segmentsRL) }
	}

	static DynamoDBVitalSegment extractSegment(VitalSegment segment, ResultList segmentsRL) throws DynamoDBException {
		List<GraphObject> objects = segmentsRL.graphObjects
		// The segment is found again by URI, so the list's own object is returned; on duplicate
		// URIs the first one wins.
		VitalSegment s = (VitalSegment) objects.find { it instanceof VitalSegment && it.URI == segment.URI }
		if(s == null) throw new DynamoDBException("Segment not found: ${segment.ID} (${segment.URI})")
		GraphObject edge = objects.find { it instanceof Edge_hasProvisioning && it.sourceURI == s.URI }
		// With no edge, provisioning stays null, which the instanceof check below rejects.
		GraphObject provisioning = edge == null ? null : objects.find { it.URI == edge.destinationURI }
		if(!(provisioning instanceof DynamoDBVitalProvisioning)) throw new DynamoDBException("No DynamoDB provisioning for segment: ${segment.ID}")
		return new DynamoDBVitalSegment(segment: s, provisioning: (DynamoDBVitalProvisioning) provisioning)
	}
}
