/*
 * Holds the settings every backend config shares: endpoint type, app, organization, default
 * segment name and URI generation strategy. The backend configs set endpointtype in their
 * constructors.
 */
package ai.vital.vitalservice.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

/**
 * Settings shared by every backend's config.
 */
class VitalServiceConfig implements Serializable {

	private static final long serialVersionUID = 1L

	EndpointType endpointtype

	VitalApp app

	VitalOrganization organization

	String defaultSegmentName

	URIGenerationStrategy uriGenerationStrategy
}

enum URIGenerationStrategy {
	local, remote
}
