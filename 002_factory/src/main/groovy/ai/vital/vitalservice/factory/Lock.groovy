package ai.vital.vitalservice.factory

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalsigns.VitalSigns

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

/**
 * A flag one holder at a time may take: lock() throws while it is held.
 */
class Lock {

	private boolean locked

	synchronized void lock() {
		if(locked) throw new RuntimeException("Lock is already held")
		locked = true
	}

	synchronized void release() {
		locked = false
	}

	synchronized boolean isLocked() {
		return locked
	}
}

/**
 * Builds a backend's config and fills its own settings from the profile.
 */
abstract class EndpointConfigCreator<T extends VitalServiceConfig> {

	abstract T createConfig()

	abstract void setCustomConfigProperties(T config, Config cfgObject)

	boolean allowMultipleInstances() {
		return false
	}

	/** Copies each setting of the profile's block onto the config's field of the same name. */
	protected static void copyBlock(VitalServiceConfig config, Config cfgObject, String block) {
		cfgObject.getConfig(block).root().each { String k, v -> config."${k}" = v.unwrapped() }
	}
}

class VitalServiceConfigValidator {

	/** Every profile must be an object whose type names a known endpoint type. */
	static void validate(Config cfg) {
		Config profiles
		try {
			profiles = cfg.getConfig('profile')
		} catch(ConfigException e) {
			throw new RuntimeException("Invalid vitalservice config: no 'profile' object")
		}
		if(profiles.root().isEmpty()) throw new RuntimeException("Invalid vitalservice config: no profiles defined")
		for(String name : profiles.root().keySet()) {
			try {
				EndpointType.fromString(profiles.getConfig(name).getString('type'))
			} catch(Exception e) {
				throw new RuntimeException("Invalid vitalservice profile '${name}': ${e.message}")
			}
		}
	}
}

enum VitalServiceType {
	VitalService, VitalServiceAdmin, NONE
}

class SecurityCheck {

	/** Refuses unless a licensed organization is installed in VitalSigns. */
	static void check() {
		VitalSigns.get().getOrganization()
	}
}
