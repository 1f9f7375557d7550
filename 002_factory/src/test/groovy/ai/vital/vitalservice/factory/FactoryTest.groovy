/*
 * JUnit tests of Factory and VitalServiceConfigValidator, run against the in-memory stub backends.
 * Factory keeps its state in statics (the chosen profile, the shared lock, the cached service and
 * admin), so cleanUp releases the lock and restores the default profile after each test, and the
 * tests do not depend on their order. failure runs a closure and returns the message of what it
 * threw, which lets most assertions compare exact error text. withVitalHome points Factory at a
 * temporary folder by rewriting this process's environment.
 */
package ai.vital.vitalservice.factory

import ai.vital.saas.service.config.VitalServiceSaaSConfig
import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.Edge_hasProvisioning
import ai.vital.vitalsigns.model.VITAL_Node
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.properties.Property_hasName
import ai.vital.vitalsigns.model.property.URIProperty

import com.typesafe.config.ConfigFactory

import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.Test

import static org.junit.Assert.*

class FactoryTest {

	// Builds a config through Factory's own creator for the type, with organization and app set so
	// the create methods accept it; org defaults to 'org1'.
	static VitalServiceConfig config(EndpointType type, String org = 'org1') {
		VitalServiceConfig c = Factory.endpointType2Creator.get(type).createConfig()
		c.organization = VitalOrganization.withId(org)
		c.app = VitalApp.withId('app1')
		return c
	}

	// Catches Throwable, so an assertion error inside c is returned as a message too; when c
	// returns normally, fail ends the test.
	static String failure(Closure c) {
		try {
			c.call()
		} catch(Throwable t) {
			return t.message
		}
		fail('expected a failure')
	}

	/** Runs c with VITAL_HOME set in this JVM's environment map. */
	static void withVitalHome(String path, Closure c) {
		Map<String, String> env = System.getenv()
		// System.getenv() returns a read-only wrapper; its private field 'm', as in
		// Collections.unmodifiableMap, holds the backing map, which reflection makes writable.
		java.lang.reflect.Field f = env.getClass().getDeclaredField('m')
		f.accessible = true
		Map<String, String> m = (Map<String, String>) f.get(env)
		String old = m.get('VITAL_HOME')
		m.put('VITAL_HOME', path)
		try {
			c.call()
		} finally {
			// Restored in finally, so a failing assertion inside c still resets VITAL_HOME for the
			// tests that follow.
			m.put('VITAL_HOME', old)
		}
	}

	// JUnit creates a fresh folder for each test and deletes it afterwards.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder()

	@After
	void cleanUp() {
		// Factory.@lock reads the static field directly; releasing it and resetting the profile
		// undoes whatever a test left held or switched.
		Factory.@lock.release()
		Factory.setServiceProfile(Factory.DEFAULT_PROFILE)
	}

	@Test
	void everyRegisteredBackendStoresQueriesAndAdministers() {
		// Each type runs the same round trip: the admin adds an app and a segment, the service
		// saves two nodes and an edge, reads them back, queries and deletes, then the admin
		// removes everything. Stores are keyed by endpoint type, so one type's data never shows in
		// another's.
		for(EndpointType type : [EndpointType.LUCENEDISK, EndpointType.LUCENEMEMORY, EndpointType.MOCK, EndpointType.INDEXDB, EndpointType.VITALPRIME, EndpointType.ALLEGROGRAPH]) {
			VitalServiceConfig cfg = config(type)
			def admin = Factory.createVitalServiceAdmin(cfg)
			admin.addApp(VitalApp.withId('app1'))
			assertEquals(['app1'], admin.listApps()*.ID)
			VitalSegment segment = admin.addSegment(VitalApp.withId('app1'), VitalSegment.withId('s1'), null, false)
			assertEquals(['s1'], admin.listSegments(VitalApp.withId('app1'))*.ID)

			def service = Factory.createVitalService(cfg)
			def a = new VITAL_Node(name: 'a').generateURI(service.app), b = new VITAL_Node(name: 'b').generateURI(service.app)
			def edge = new Edge_hasProvisioning().addSource(a).addDestination(b).generateURI(service.app)
			service.save(segment, [a, b, edge])
			assertEquals('a', service.get(URIProperty.withString(a.URI)).name)
			assertEquals([b.URI], service.selectQuery(new VitalSelectQuery(type: VITAL_Node, conditions: [(Property_hasName): 'b'])).graphObjects*.URI)
			// The graph query from a is expected to return a, the edge and b, in that order.
			assertEquals([a.URI, edge.URI, b.URI], service.graphQuery(new VitalGraphQuery(rootURI: a.URI)).graphObjects*.URI)
			service.delete([URIProperty.withString(a.URI)])
			assertNull("${type}", service.get(URIProperty.withString(a.URI)))

			assertTrue(admin.removeSegment(VitalApp.withId('app1'), segment, true).message.contains('s1'))
			admin.removeApp(VitalApp.withId('app1'))
			assertEquals([], admin.listApps())
			service.close()
		}
	}

	@Test
	void profilesAreListedAndSwitched() {
		// containsAll, so the config may hold profiles beyond these five.
		assertTrue(Factory.getAvailableProfiles().containsAll(['default', 'lucenememory', 'mock', 'spark', 'saas']))
		assertEquals('Service profile not found: nope', failure { Factory.setServiceProfile('nope') })
		Factory.setServiceProfile('mock')
		assertEquals('mock', Factory.getServiceProfile())
		// While the shared lock is held, setServiceProfile and getVitalService refuse, and the
		// profile stays 'mock'.
		Factory.getLock()
		assertTrue(Factory.isLocked())
		assertTrue(failure { Factory.setServiceProfile('lucenememory') }.startsWith('service in use'))
		assertTrue(failure { Factory.getVitalService() }.startsWith("Couldn't obtain service lock"))
		assertEquals('mock', Factory.getServiceProfile())
	}

	@Test
	void gettersStopAtTheLicenceAndFreeTheLock() {
		Factory.setServiceProfile('mock')
		// Without a licence, getVitalService fails on the licence check and must still leave the
		// lock free.
		assertTrue(failure { Factory.getVitalService() }.contains('license'))
		assertFalse(Factory.isLocked())
		assertTrue(failure { Factory.getVitalServiceAdmin() }.contains('license'))
		assertFalse(Factory.isLocked())
		Factory.setServiceProfile('default')
		// The default profile is DynamoDB, which Factory has no creator for; the lock is freed on
		// this failure as well.
		assertEquals('No creator for endpoint type found: DYNAMODB', failure { Factory.getVitalService() })
		assertFalse(Factory.isLocked())
	}

	@Test
	void createRefusals() {
		VitalServiceConfig dynamo = new ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig()
		assertEquals('No creator for endpoint type found: DYNAMODB', failure { Factory.createVitalService(dynamo) })
		assertEquals('No creator for endpoint type found: DYNAMODB', failure { Factory.createVitalServiceAdmin(dynamo) })
		// VITALSAAS has a creator but no handled service, while the Spark config below gets as far
		// as the licence check.
		assertEquals('Unhandled endpoint type: VITALSAAS', failure { Factory.createVitalService(config(EndpointType.VITALSAAS)) })
		assertTrue(failure { Factory.createVitalService(new VitalServiceSparkConfig(endpointURL: 'http://127.0.0.1:1/java', organization: VitalOrganization.withId('o'), app: VitalApp.withId('a'))) }.contains('license'))
		VitalServiceConfig noOrg = config(EndpointType.MOCK)
		noOrg.organization = null
		// A null organization is refused before any backend is built.
		assertEquals('No organization in endpoint config', failure { Factory.createVitalService(noOrg) })
	}

	@Test
	void closingAnInstanceFreesTheSharedLock() {
		// The lock from getLock is handed to the instance, and closing the cached instance
		// releases it.
		Lock lock = Factory.getLock()
		assertEquals(VitalServiceType.NONE, Factory.getVitalServiceType())
		// as getVitalService caches it; a service or admin made by the create methods leaves it alone
		def original = Factory.@vitalService = Factory.createServiceInstance(config(EndpointType.MOCK), null, lock)
		Factory.createVitalService(config(EndpointType.MOCK))
		assertSame(original, Factory.getVitalService())
		assertTrue(Factory.closeVitalService())
		assertFalse(Factory.isLocked())
		// A second close finds no cached service and returns false.
		assertFalse(Factory.closeVitalService())
		original = Factory.@vitalServiceAdmin = Factory.createAdminServiceInstance(config(EndpointType.LUCENEMEMORY), null, Factory.getLock())
		Factory.createVitalServiceAdmin(config(EndpointType.LUCENEMEMORY))
		assertSame(original, Factory.getVitalServiceAdmin())
		assertTrue(Factory.closeVitalServiceAdmin())
		assertFalse(Factory.isLocked())
	}

	@Test
	void configIsReadAndValidated() {
		// Assumes VITAL_HOME is not set in the environment the tests run in.
		assertEquals('VITAL_HOME not set!', failure { Factory.getConfigFile() })
		assertEquals('mock', Factory.getConfig().getString('profile.mock.type').toLowerCase())
		assertEquals("Invalid vitalservice config: no 'profile' object", failure { VitalServiceConfigValidator.validate(ConfigFactory.parseString('a = 1')) })
		assertEquals("Invalid vitalservice profile 'x': Unknown endpoint type: FOO", failure { VitalServiceConfigValidator.validate(ConfigFactory.parseString('profile { x { type = FOO } }')) })
		// A profile with no type fails inside getString, so only the message prefix is checked.
		assertTrue(failure { VitalServiceConfigValidator.validate(ConfigFactory.parseString('profile { x { a = 1 } }')) }.startsWith("Invalid vitalservice profile 'x'"))
	}

	@Test
	void configIsReadFromVitalHome() {
		File home = tmp.newFolder('home')
		withVitalHome(new File(home, 'missing').path) {
			// The checks run in order: the path exists, it is a directory, and then it holds the
			// config file.
			assertTrue(failure { Factory.getConfig() }.startsWith('VITAL_HOME path does not exist'))
		}
		withVitalHome(tmp.newFile('file').path) {
			assertTrue(failure { Factory.getConfig() }.startsWith('VITAL_HOME path is not a directory'))
		}
		withVitalHome(home.path) {
			assertTrue(failure { Factory.getConfig() }.startsWith('config file path does not exist'))
			File cfg = Factory.getConfigFile()
			cfg.parentFile.mkdirs()
			// Profiles are validated when they are listed, so one bad type makes the whole listing
			// fail.
			cfg.text = 'profile { noapp { type = MOCK }, bad { type = NOPE } }'
			assertTrue(failure { Factory.getAvailableProfiles() }.contains("profile 'bad'"))
			cfg.text = 'profile { noapp { type = MOCK } }'
			assertEquals(['noapp'], Factory.getAvailableProfiles())
			Factory.setServiceProfile('noapp')
			// A profile without appID makes getVitalService fail with the lock left free.
			assertEquals('No appID property!', failure { Factory.getVitalService() })
			assertFalse(Factory.isLocked())
		}
	}

	@Test
	void saasCreatorNeedsItsBlock() {
		EndpointConfigCreator creator = Factory.endpointType2Creator.get(EndpointType.VITALSAAS)
		VitalServiceSaaSConfig cfg = creator.createConfig()
		assertEquals(EndpointType.VITALSAAS, cfg.endpointtype)
		// SaaS allows multiple instances, unlike the base class default of false.
		assertTrue(creator.allowMultipleInstances())
		creator.setCustomConfigProperties(cfg, Factory.getConfig().getConfig('profile.saas'))
		// Without its block the SaaS creator throws; the test checks only that something is
		// thrown.
		assertNotNull(failure { creator.setCustomConfigProperties(cfg, ConfigFactory.parseString('type = VITALSAAS')) })
	}
}
