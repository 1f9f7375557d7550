/*
 * Provides what the admin command lines share. endpointConfigPart loads a profile's block and
 * checks that its type matches the command's endpoint type, and each handle method runs one
 * VitalServiceAdmin call on the parsed options and prints the result. Every handler runs inside
 * run, so a VitalServiceException becomes an ERROR line on standard error instead of propagating;
 * other exceptions still escape.
 */
package ai.vital.vitalservice.command

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.VitalServiceFactory
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

/**
 * Shared parts of the admin command lines: the profile's config and a handler for each admin
 * command, which prints its result.
 */
abstract class AbstractCommand {

	/** The chosen profile's config; its type must be the command line's endpoint type. */
	static Config endpointConfigPart(def options, EndpointType type) {
		// A missing or empty prof option falls back to VitalServiceFactory.DEFAULT_PROFILE, by
		// Groovy truth.
		String profile = options.prof ? options.prof : VitalServiceFactory.DEFAULT_PROFILE
		Config cfg = VitalServiceFactory.profileBlock(profile)
		// The type matches ignoring case, so 'DynamoDB' equals DYNAMODB.
		EndpointType t = EndpointType.fromString(cfg.getString('type'))
		if(t != type) throw new RuntimeException("Profile ${profile} is of type ${t}, expected ${type}")
		return cfg
	}

	static void error(String message) {
		System.err.println("ERROR: ${message}")
	}

	private static void run(Closure c) {
		try {
			c.call()
		} catch(VitalServiceException e) {
			// Only the message is shown; the stack trace is dropped.
			error(e.message)
		}
	}

	static void handleListApps(def options, VitalServiceAdmin serviceAdmin) {
		run {
			List<VitalApp> apps = serviceAdmin.listApps()
			println "Apps (${apps.size()}):"
			apps.each { println "  ${it.ID}${it.name ? ' - ' + it.name : ''}" }
		}
	}

	static void handleAddApp(def options, VitalServiceAdmin serviceAdmin) {
		run {
			VitalApp app = VitalApp.withId(options.a)
			app.name = options.n
			println serviceAdmin.addApp(app)
		}
	}

	static void handleRemoveApp(def options, VitalServiceAdmin serviceAdmin) {
		run { println serviceAdmin.removeApp(VitalApp.withId(options.a)) }
	}

	static void handleListSegments(def options, VitalServiceAdmin serviceAdmin) {
		run {
			List<VitalSegment> segments = serviceAdmin.listSegments(VitalApp.withId(options.a))
			println "Segments of app ${options.a} (${segments.size()}):"
			segments.each { println "  ${it.ID}${it.readOnly ? ' (read only)' : ''}" }
		}
	}

	/**
	 * The provisioning file is a config file: its type names a provisioning class of
	 * ai.vital.vitalsigns.model, its other keys are property values.
	 */
	static void handleAddSegment(def options, VitalServiceAdmin serviceAdmin) {
		run {
			VitalProvisioning provisioning = null
			if(options.p) {
				Config pc = ConfigFactory.parseFile(new File(options.p)).resolve()
				// The type is a simple class name: DynamoDBVitalProvisioning, for example, loads
				// ai.vital.vitalsigns.model.DynamoDBVitalProvisioning. An unknown name throws
				// ClassNotFoundException, which run does not catch.
				provisioning = (VitalProvisioning) Class.forName("ai.vital.vitalsigns.model.${pc.getString('type')}").newInstance()
				// Each other top-level key sets the property of the same name to its unwrapped
				// value; a key the class lacks throws MissingPropertyException.
				pc.root().each { String k, v -> if(k != 'type') provisioning."${k}" = v.unwrapped() }
			}
			VitalSegment segment = VitalSegment.withId(options.s)
			segment.readOnly = options.ro ? true : false
			// createIfNotExists is always false from the command line.
			segment = serviceAdmin.addSegment(VitalApp.withId(options.a), segment, provisioning, false)
			println "Segment added: ${segment.ID}"
		}
	}

	static void handleRemoveSegment(def options, VitalServiceAdmin serviceAdmin) {
		// deleteData is true only when the d option is present.
		run { println serviceAdmin.removeSegment(VitalApp.withId(options.a), VitalSegment.withId(options.s), options.d ? true : false) }
	}
}
