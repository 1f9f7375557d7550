package ai.vital.mock.service

import ai.vital.mock.service.config.VitalServiceMockConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Mock configs have no settings of their own.
 */
class VitalServiceMockConfigCreator extends EndpointConfigCreator<VitalServiceMockConfig> {

	@Override
	public VitalServiceMockConfig createConfig() {
		return new VitalServiceMockConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceMockConfig config, Config cfgObject) {
		// nothing to read
	}
}
