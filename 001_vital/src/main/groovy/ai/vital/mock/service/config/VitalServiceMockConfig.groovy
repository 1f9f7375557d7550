package ai.vital.mock.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * The mock backend: no settings of its own.
 */
class VitalServiceMockConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	VitalServiceMockConfig() {
		this.endpointtype = EndpointType.MOCK
	}
}
