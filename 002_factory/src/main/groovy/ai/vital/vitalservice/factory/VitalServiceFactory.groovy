/*
 * Builds VitalServiceConfig objects from the profiles in the config that Factory reads, and uses
 * them to set up a service's system segment and open admin services. getProfileConfig reads a
 * profile's block, picks a creator by the block's type, applies the common settings (endpoint
 * type, app, default segment name) and then hands the block to the creator for its own settings.
 * isInitialized and initService work only on DynamoDB configs, through that backend's system
 * segment. openAdminService sends DynamoDB configs to that backend's admin and every other type to
 * Factory.
 */
package ai.vital.vitalservice.factory

import ai.vital.dynamodb.service.VitalServiceDynamoDBConfigCreator
import ai.vital.dynamodb.service.admin.VitalServiceAdminDynamoDB
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.impl.SystemSegment
import ai.vital.vitalsigns.VitalSigns
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalServiceAdminKey
import ai.vital.vitalsigns.model.VitalServiceRootKey

import com.typesafe.config.Config

import java.security.SecureRandom

/**
 * Service set-up for the command lines: reads a profile of the config Factory reads, initializes
 * a service's system segment with its root key, and opens an admin service.
 */
class VitalServiceFactory {

	public final static String DEFAULT_PROFILE = Factory.DEFAULT_PROFILE

	/** Factory's creators, and DynamoDB's, which Factory does not serve. */
	static Map<EndpointType, EndpointConfigCreator> creators = Factory.endpointType2Creator + [(EndpointType.DYNAMODB): new VitalServiceDynamoDBConfigCreator()]

	/**
	 * Pairs a profile name with the config built from it, as getProfileConfig returns them.
	 */
	static class ServiceConfigWrapper {

		String profile

		VitalServiceConfig serviceConfig
	}

	/** The profile's block of the config Factory reads. */
	static Config profileBlock(String profile) {
		// Any ConfigException becomes "Service profile not found", whether the path is missing or
		// the profile is not an object.
		try {
			return Factory.getConfig().getConfig("profile.${profile}".toString())
		} catch(com.typesafe.config.ConfigException e) {
			throw new RuntimeException("Service profile not found: ${profile}")
		}
	}

	static ServiceConfigWrapper getProfileConfig(String profile) {
		Config cfg = profileBlock(profile)
		// An unknown type fails in fromString before any creator is looked up; a profile with no
		// type key throws ConfigException from getString.
		EndpointType type = EndpointType.fromString(cfg.getString('type'))
		EndpointConfigCreator creator = creators.get(type)
		if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${type}")
		VitalServiceConfig config = creator.createConfig()
		// The endpoint type is set from the profile after createConfig, so the config carries the
		// profile's type whatever the creator preset.
		config.endpointtype = type
		if(cfg.hasPath('appID')) config.app = VitalApp.withId(cfg.getString('appID'))
		// defaultSegmentName falls back to 'default' when the profile omits it, while a missing
		// appID leaves config.app as createConfig made it.
		config.defaultSegmentName = cfg.hasPath('defaultSegmentName') ? cfg.getString('defaultSegmentName') : 'default'
		// The creator's own settings are applied last, so they can overwrite the common ones set
		// above.
		creator.setCustomConfigProperties(config, cfg)
		return new ServiceConfigWrapper(profile: profile, serviceConfig: config)
	}

	private static SystemSegment systemSegment(VitalServiceConfig config) {
		// Only DynamoDB configs have a system segment here, so isInitialized and initService
		// refuse every other type.
		if(!(config instanceof VitalServiceDynamoDBConfig)) throw new RuntimeException("Unsupported endpoint type: ${config.endpointtype}")
		return VitalServiceAdminDynamoDB.systemSegmentFor((VitalServiceDynamoDBConfig) config)
	}

	static VitalStatus isInitialized(VitalServiceConfig config) {
		// Initialized means the system segment already holds a root key.
		return systemSegment(config).rootKey != null ? VitalStatus.withOKMessage("Service is initialized") : VitalStatus.withError("Service is not initialized")
	}

	/** Stores the root key, a random xxxx-xxxx-xxxx one when none is given, and the optional admin key. */
	static VitalServiceRootKey initService(VitalServiceConfig config, VitalServiceRootKey rootKey, VitalServiceAdminKey adminKey) {
		if(rootKey == null) {
			// The URI is generated with a null app, and the random key is set afterwards.
			rootKey = (VitalServiceRootKey) new VitalServiceRootKey().generateURI((VitalApp) null)
			rootKey.key = randomKey()
		}
		return systemSegment(config).initialize(rootKey, adminKey)
	}

	static String randomKey() {
		String chars = 'abcdefghijklmnopqrstuvwxyz0123456789'
		SecureRandom random = new SecureRandom()
		// Three groups of four characters drawn independently from the 36 above, joined by dashes,
		// e.g. "k3f9-0ab2-zz7q".
		return (1..3).collect { (1..4).collect { chars[random.nextInt(chars.length())] }.join('') }.join('-')
	}

	/** The organization comes from the licence. */
	static VitalServiceAdmin openAdminService(VitalServiceAdminKey key, String profile) {
		VitalServiceConfig config = getProfileConfig(profile).serviceConfig
		// The organization from VitalSigns replaces whatever the profile gave, before either kind
		// of admin is created.
		config.organization = VitalSigns.get().getOrganization()
		if(config instanceof VitalServiceDynamoDBConfig) return VitalServiceAdminDynamoDB.create(config, config.organization)
		return Factory.createVitalServiceAdmin(config)
	}
}
