/*
 * Builds an IndexDB config whose db and index parts are complete configs of other endpoint types.
 * Each nested block is dispatched by its own type key to the creator registered in
 * Factory.endpointType2Creator, which creates and fills it. selectQueries and graphQueries choose
 * which part serves each query kind.
 */
package ai.vital.indexeddb.service

import ai.vital.indexeddb.service.config.VitalServiceIndexedDBConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator
import ai.vital.vitalservice.factory.Factory

import com.typesafe.config.Config

/**
 * Reads the IndexDB block of a profile: its db and index blocks are profiles of their own types, read by their creators.
 */
class VitalServiceIndexedDBConfigCreator extends EndpointConfigCreator<VitalServiceIndexedDBConfig> {

	@Override
	public VitalServiceIndexedDBConfig createConfig() {
		return new VitalServiceIndexedDBConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceIndexedDBConfig config, Config cfgObject) {
		Config block = cfgObject.getConfig('IndexDB')
		config.dbConfig = nested(block.getConfig('db'))
		config.indexConfig = nested(block.getConfig('index'))
		// valueOf is case-sensitive: the value must be exactly database or index, else it throws.
		config.selectQueries = VitalServiceIndexedDBConfig.QueryTarget.valueOf(block.getString('selectQueries'))
		config.graphQueries = VitalServiceIndexedDBConfig.QueryTarget.valueOf(block.getString('graphQueries'))
	}

	private static VitalServiceConfig nested(Config cfg) {
		EndpointType type = EndpointType.fromString(cfg.getString('type'))
		EndpointConfigCreator creator = Factory.endpointType2Creator.get(type)
		if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${type}")
		VitalServiceConfig c = creator.createConfig()
		// The nested block itself is handed on, so any block the inner creator looks up is looked
		// up inside db or index.
		creator.setCustomConfigProperties(c, cfg)
		return c
	}
}
