/*
 * Builds a Vital Prime endpoint config in two steps: createConfig returns a new empty
 * VitalServicePrimeConfig, then setCustomConfigProperties fills it through the inherited copyBlock
 * with the block name 'VitalPrime'.
 */
package ai.vital.prime.service

import ai.vital.prime.service.config.VitalServicePrimeConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Reads the VitalPrime block of a profile.
 */
class VitalServicePrimeConfigCreator extends EndpointConfigCreator<VitalServicePrimeConfig> {

	@Override
	public VitalServicePrimeConfig createConfig() {
		return new VitalServicePrimeConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServicePrimeConfig config, Config cfgObject) {
		copyBlock(config, cfgObject, 'VitalPrime')
	}
}
