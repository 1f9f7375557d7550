/*
 * Builds a Vital Spark endpoint config in two steps: createConfig returns a new empty
 * VitalServiceSparkConfig, then setCustomConfigProperties fills it through the inherited copyBlock
 * with the block name 'VitalSpark'.
 */
package ai.vital.spark.service

import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Reads the VitalSpark block of a profile.
 */
class VitalServiceSparkConfigCreator extends EndpointConfigCreator<VitalServiceSparkConfig> {

	@Override
	public VitalServiceSparkConfig createConfig() {
		return new VitalServiceSparkConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceSparkConfig config, Config cfgObject) {
		copyBlock(config, cfgObject, 'VitalSpark')
	}
}
