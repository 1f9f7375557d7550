/*
 * Builds a DynamoDB endpoint config in two steps: createConfig returns a new empty
 * VitalServiceDynamoDBConfig, then setCustomConfigProperties fills it through the inherited
 * copyBlock with the block name 'DynamoDB'.
 */
package ai.vital.dynamodb.service

import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.vitalservice.factory.EndpointConfigCreator

import com.typesafe.config.Config

/**
 * Reads the DynamoDB block of a profile.
 */
class VitalServiceDynamoDBConfigCreator extends EndpointConfigCreator<VitalServiceDynamoDBConfig> {

	@Override
	public VitalServiceDynamoDBConfig createConfig() {
		return new VitalServiceDynamoDBConfig()
	}

	@Override
	public void setCustomConfigProperties(VitalServiceDynamoDBConfig config, Config cfgObject) {
		copyBlock(config, cfgObject, 'DynamoDB')
	}
}
