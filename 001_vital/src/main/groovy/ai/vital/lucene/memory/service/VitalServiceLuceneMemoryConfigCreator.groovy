package ai.vital.lucene.memory.service

import ai.vital.lucene.memory.service.config.VitalServiceLuceneMemoryConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Lucene memory configs have no settings of their own.
 */
class VitalServiceLuceneMemoryConfigCreator extends EndpointConfigCreator<VitalServiceLuceneMemoryConfig> {

	@Override
	public VitalServiceLuceneMemoryConfig createConfig() {
		return new VitalServiceLuceneMemoryConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceLuceneMemoryConfig config, Config cfgObject) {
		// nothing to read
	}
}
