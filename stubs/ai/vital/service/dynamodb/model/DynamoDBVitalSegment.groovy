/* Stand-in for the DynamoDB service's segment model (outside code): a segment with its provisioning. */
package ai.vital.service.dynamodb.model

import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalSegment

class DynamoDBVitalSegment {

	VitalSegment segment

	DynamoDBVitalProvisioning provisioning

	String getURI() {
		return segment.URI
	}

	/** A provisioning of one read and one write unit, for segments added without one. */
	static DynamoDBVitalProvisioning createMockProvisioning() {
		DynamoDBVitalProvisioning p = new DynamoDBVitalProvisioning(readCapacity: 1, writeCapacity: 1)
		p.generateURI((VitalApp) null)
		return p
	}
}
