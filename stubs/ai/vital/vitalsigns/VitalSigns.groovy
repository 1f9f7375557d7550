/*
 * Stand-in for the VitalSigns runtime (outside code that can't be had here): the process-wide
 * registry of the current app, the service interface, edge resolvers and ontology class loaders.
 * It holds no licence, so getOrganization() always refuses.
 */
package ai.vital.vitalsigns

import ai.vital.vitalsigns.meta.GraphContext
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalSigns {

	private static final VitalSigns instance = new VitalSigns()

	List<ClassLoader> ontologiesClassLoaders = []

	VitalApp currentApp

	Object serviceInterface

	Map<GraphContext, Object> edgesResolvers = [:]

	static VitalSigns get() {
		return instance
	}

	VitalOrganization getOrganization() {
		throw new RuntimeException("No VitalSigns license installed: the organization is read from the license")
	}
}
