/*
 * Runs the Spark service, admin and Java client against a real VitalSparkServer, started on a free
 * local port before each test and stopped after it. The tests cover storage and queries,
 * datascripts, files, bulk transfer, organization and app management, and the deserialization of
 * ontology classes. They also cover errors reported by constructors, factories and the server.
 * setUp registers org1 and app1 through the admin, so every test starts with both present.
 */
package ai.vital.spark

import ai.vital.spark.client.java.VitalObjectInputStream
import ai.vital.spark.client.java.VitalSparkClientJavaImpl
import ai.vital.spark.server.VitalSparkServer
import ai.vital.spark.service.VitalServiceSpark
import ai.vital.spark.service.admin.VitalServiceAdminSpark
import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.VitalSigns
import ai.vital.vitalsigns.model.Edge_hasProvisioning
import ai.vital.vitalsigns.model.VITAL_Node
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.properties.Property_hasName
import ai.vital.vitalsigns.model.property.URIProperty

import org.junit.After
import org.junit.Before
import org.junit.Test

import static org.junit.Assert.*

class SparkTest {

	VitalSparkServer server

	VitalServiceSparkConfig cfg

	VitalOrganization org = VitalOrganization.withId('org1')

	VitalApp app = VitalApp.withId('app1')

	VitalServiceAdminSpark admin

	@Before
	void setUp() {
		// Binding port 0 lets the operating system pick a free port; the socket is closed right
		// away so that the server can bind it.
		int port = new ServerSocket(0, 0, InetAddress.getByName('127.0.0.1')).withCloseable { it.localPort }
		server = new VitalSparkServer(port).start()
		// The client endpoint is the server's /java path on that port.
		cfg = new VitalServiceSparkConfig(endpointURL: "http://127.0.0.1:${port}/java")
		admin = new VitalServiceAdminSpark(cfg, org)
		admin.addOrganization(org)
		admin.addApp(app)
	}

	@After
	void tearDown() {
		server.stop()
	}

	static Throwable failure(Closure c) {
		try {
			c.call()
		} catch(Throwable t) {
			return t
		}
		fail('expected a failure')
	}

	// The timeout stops a stalled request from hanging the run.
	@Test(timeout = 30000L)
	void serviceWorksThroughTheServer() {
		VitalSegment segment = admin.addSegment(app, VitalSegment.withId('s1'), null, false)
		VitalServiceSpark service = new VitalServiceSpark(cfg, null, org, app)
		Lock lock = new Lock()
		// The lock is held before it is given to the service; close must release it, as the last
		// assertion checks.
		lock.lock()
		service.lock = lock
		assertEquals(VitalStatus.Status.ok, service.ping().status)

		def a = new VITAL_Node(name: 'a').generateURI(app), b = new VITAL_Node(name: 'b').generateURI(app)
		def edge = new Edge_hasProvisioning().addSource(a).addDestination(b).generateURI(app)
		// Save returns one result per stored object, three here.
		assertEquals(3, service.save(segment, [a, b, edge]).results.size())
		assertEquals('a', service.get(URIProperty.withString(a.URI)).name)
		// Unlike a set comparison, this expects the objects back in the order of the requested
		// URIs.
		assertEquals(['a', 'b'], service.get([URIProperty.withString(a.URI), URIProperty.withString(b.URI)])*.name)
		assertEquals([b.URI], service.selectQuery(new VitalSelectQuery(conditions: [(Property_hasName): 'b'])).graphObjects*.URI)
		assertEquals([a.URI, edge.URI, b.URI], service.graphQuery(new VitalGraphQuery(rootURI: a.URI)).graphObjects*.URI)

		// The datascript body is a Groovy expression over the call arguments, and callFunction
		// returns its value in the status message.
		service.addDatascript('hello', '"hello " + arguments.name')
		assertEquals(['hello'], service.listDatascripts(null, false)*.name)
		assertEquals('hello world', service.callFunction('hello', [name: 'world']).status.message)
		service.removeDatascript('hello')
		assertEquals([], service.listDatascripts(null, true))

		URIProperty f = URIProperty.withString(a.URI)
		service.uploadFile(f, 'x.txt', new ByteArrayInputStream('content'.bytes), false)
		// Uploading the same file name again with overwrite false gives an error status.
		assertEquals(VitalStatus.Status.error, service.uploadFile(f, 'x.txt', new ByteArrayInputStream('other'.bytes), false).status)
		assertEquals(VitalStatus.Status.ok, service.fileExists(f, 'x.txt').status)
		ByteArrayOutputStream fos = new ByteArrayOutputStream()
		service.downloadFile(f, 'x.txt', fos, true)
		assertEquals('content', fos.toString())
		service.deleteFile(f, 'x.txt')
		assertEquals(VitalStatus.Status.error, service.fileExists(f, 'x.txt').status)
		// each answer frees its pooled connection (two per host), so later requests don't wait
		3.times { assertEquals(VitalStatus.Status.error, service.downloadFile(f, 'x.txt', fos, true).status) }

		ByteArrayOutputStream bos = new ByteArrayOutputStream()
		assertEquals(VitalStatus.Status.ok, service.bulkExport(segment, bos).status)
		VitalSegment s2 = admin.addSegment(app, VitalSegment.withId('s2'), null, false)
		// The export from s1 holds the three saved objects, and importing it into s2 reports that
		// count.
		assertEquals('Imported 3 object(s)', service.bulkImport(s2, new ByteArrayInputStream(bos.toByteArray())).message)
		assertEquals(3, service.selectQuery(new VitalSelectQuery(segments: [s2])).graphObjects.size())

		service.delete([URIProperty.withString(a.URI)])
		service.deleteObjects([b])
		// Deleting both nodes, one by URI and one as an object, leaves only the edge in s1.
		assertEquals([edge.URI], service.selectQuery(new VitalSelectQuery(segments: [segment])).graphObjects*.URI)
		service.close()
		assertFalse(lock.isLocked())
	}

	@Test
	void adminManagesOrganizationsAppsAndSegments() {
		assertEquals(VitalStatus.Status.ok, admin.ping().status)
		assertEquals(['org1'], admin.listOrganizations()*.ID)
		assertEquals(['app1'], admin.listApps()*.ID)
		admin.addSegment(app, VitalSegment.withId('s1'), null, false)
		assertEquals('s1', admin.addSegment(app, VitalSegment.withId('s1'), null, true).ID)
		assertEquals('Segment already exists: s1', failure { admin.addSegment(app, VitalSegment.withId('s1'), null, false) }.message)
		assertEquals(['s1'], admin.listSegments(app)*.ID)
		admin.removeSegment(app, VitalSegment.withId('s1'), true)
		assertEquals([], admin.listSegments(app))
		admin.removeApp(app)
		assertEquals([], admin.listApps())
		// Organizations can be removed through the admin too, which leaves the list empty.
		admin.removeOrganization(org)
		assertEquals([], admin.listOrganizations())
		assertEquals(VitalStatus.OK, admin.close())
	}

	@Test
	void objectStreamFindsOntologyArrays() {
		// The class comes from a new GroovyClassLoader, so the default loader cannot resolve it
		// during deserialization.
		Class c = new GroovyClassLoader().parseClass('class OntologyThing implements Serializable { String name }')
		Object[] things = (Object[]) java.lang.reflect.Array.newInstance(c, 1)
		things[0] = c.newInstance(name: 'x')
		ByteArrayOutputStream bos = new ByteArrayOutputStream()
		new ObjectOutputStream(bos).withCloseable { it.writeObject(things) }
		// Registering the loader with VitalSigns lets VitalObjectInputStream find the array's
		// element class; the finally block removes it so other tests see the usual loaders.
		VitalSigns.get().ontologiesClassLoaders.add(c.classLoader)
		try {
			Object[] read = (Object[]) new VitalObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject()
			assertEquals(['x'], read*.name)
		} finally {
			VitalSigns.get().ontologiesClassLoaders.remove(c.classLoader)
		}
	}

	@Test
	void refusalsAndServerErrors() {
		// The service constructor checks that the organization and the app exist on the server.
		assertEquals('Organization not found: nope', failure { new VitalServiceSpark(cfg, null, VitalOrganization.withId('nope'), app) }.message)
		assertEquals('App not found: nope', failure { new VitalServiceSpark(cfg, null, org, VitalApp.withId('nope')) }.message)
		assertTrue(failure { VitalServiceSpark.create(cfg, null, new Lock(), org, app) }.message.contains('license'))
		assertTrue(failure { VitalServiceAdminSpark.create(cfg, null, new Lock(), org) }.message.contains('license'))

		// This client is given the endpoint with a trailing slash.
		VitalSparkClientJavaImpl client = new VitalSparkClientJavaImpl(cfg.endpointURL + '/')
		Throwable e = failure { client.removeDatascript(org, app, 'nope') }
		// The class is checked exactly: the server's error comes back as a VitalServiceException
		// with its message unchanged.
		assertEquals(VitalServiceException, e.class)
		assertEquals('Datascript not found: nope', e.message)
		e = failure { client.uploadFile(org, VitalApp.withId('nope'), URIProperty.withString('u'), 'f', new ByteArrayInputStream(new byte[1]), true) }
		// An upload to an unknown app surfaces the server's HTTP 500 in the message.
		assertTrue(e.message, e.message.contains('HTTP error: 500'))
		assertTrue(client.generateURI(org, app, VITAL_Node).get().contains('/app1/VITAL_Node/'))
		assertEquals([[app1: EndpointType.VITALSPARK]], client.getEndpoints(org, app))
		assertEquals(VitalStatus.Status.ok, client.shutdown().status)
		// The pause gives the server time to stop after the shutdown request, before ping is
		// tried.
		Thread.sleep(300)
		assertTrue(failure { client.ping() } instanceof VitalServiceException)
	}
}
