/* Stand-in for the VitalSigns graph context enum (outside code): where collections are resolved. */
package ai.vital.vitalsigns.meta

enum GraphContext {
	Local, Container, ServiceWide
}
