/*
 * Holds the URL of a remote Vital Prime endpoint; the constructor stamps EndpointType.VITALPRIME
 * so the config names its own backend.
 */
package ai.vital.prime.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of a remote Vital Prime server.
 */
class VitalServicePrimeConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	String endpointURL

	VitalServicePrimeConfig() {
		this.endpointtype = EndpointType.VITALPRIME
	}
}
