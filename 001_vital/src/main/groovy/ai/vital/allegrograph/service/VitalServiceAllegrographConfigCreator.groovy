/*
 * Builds an AllegroGraph endpoint config in two steps: createConfig returns a new empty
 * VitalServiceAllegrographConfig, then setCustomConfigProperties fills it from the profile through
 * the inherited copyBlock with the block name 'Allegrograph'.
 */
package ai.vital.allegrograph.service

import ai.vital.allegrograph.service.config.VitalServiceAllegrographConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Reads the Allegrograph block of a profile.
 */
class VitalServiceAllegrographConfigCreator extends EndpointConfigCreator<VitalServiceAllegrographConfig> {

	@Override
	public VitalServiceAllegrographConfig createConfig() {
		return new VitalServiceAllegrographConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceAllegrographConfig config, Config cfgObject) {
		copyBlock(config, cfgObject, 'Allegrograph')
	}
}
