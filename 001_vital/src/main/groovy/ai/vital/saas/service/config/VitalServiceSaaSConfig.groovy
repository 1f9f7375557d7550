/*
 * Configuration type for the SaaS endpoint; each new instance sets its inherited endpoint type to
 * VITALSAAS.
 */
package ai.vital.saas.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

class VitalServiceSaaSConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L
	
	def VitalServiceSaaSConfig() {
		this.endpointtype = EndpointType.VITALSAAS
	}

}
