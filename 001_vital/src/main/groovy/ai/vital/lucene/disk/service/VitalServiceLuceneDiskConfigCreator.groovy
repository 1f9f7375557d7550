/*
 * Builds a Lucene-on-disk endpoint config in two steps: createConfig returns a new empty
 * VitalServiceLuceneDiskConfig, then setCustomConfigProperties fills it through the inherited
 * copyBlock with the block name 'LuceneDisk'.
 */
package ai.vital.lucene.disk.service

import ai.vital.lucene.disk.service.config.VitalServiceLuceneDiskConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Reads the LuceneDisk block of a profile.
 */
class VitalServiceLuceneDiskConfigCreator extends EndpointConfigCreator<VitalServiceLuceneDiskConfig> {

	@Override
	public VitalServiceLuceneDiskConfig createConfig() {
		return new VitalServiceLuceneDiskConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceLuceneDiskConfig config, Config cfgObject) {
		copyBlock(config, cfgObject, 'LuceneDisk')
	}
}
