/* Stand-in for the service of the Vital Prime server, which can't be had here: an in-memory store. */
package ai.vital.prime.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServicePrime extends InMemoryVitalService {

	VitalServicePrime(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.VITALPRIME, flumeService, lock, organization, app)
	}

	static VitalServicePrime create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServicePrime(flumeService, lock, organization, app)
	}
}
