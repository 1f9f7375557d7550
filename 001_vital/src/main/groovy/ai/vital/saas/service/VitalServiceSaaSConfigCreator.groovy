/*
 * Creates SaaS endpoint configurations for the service factory, reading a VitalSaaS config block
 * and allowing several instances.
 */
package ai.vital.saas.service

import ai.vital.saas.service.config.VitalServiceSaaSConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

class VitalServiceSaaSConfigCreator extends EndpointConfigCreator<VitalServiceSaaSConfig> {

	@Override
	public VitalServiceSaaSConfig createConfig() {
		return new VitalServiceSaaSConfig()
	}

	@Override
	public void setCustomConfigProperties(
			VitalServiceSaaSConfig config, Config cfgObject) {
		// Typesafe getConfig throws if the VitalSaaS path is missing or is not an object.
		Config cfg = cfgObject.getConfig("VitalSaaS")
	}
	
	@Override
	public boolean allowMultipleInstances() {
		return true
	}

}
