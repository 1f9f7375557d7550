/* Stand-in for the admin of the Vital Prime server, which can't be had here: an in-memory store. */
package ai.vital.prime.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminPrime extends InMemoryVitalServiceAdmin {

	VitalServiceAdminPrime(Lock lock, VitalOrganization organization) {
		super(EndpointType.VITALPRIME, lock, organization)
	}

	static VitalServiceAdminPrime create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminPrime(lock, organization)
	}
}
