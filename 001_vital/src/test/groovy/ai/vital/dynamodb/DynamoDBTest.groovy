/*
 * Exercises the DynamoDB service and admin against storage rooted in a per-test temporary folder.
 * It covers storing, querying, transactions, bulk export and import, errors, endpoint settings,
 * system segment records, root key initialization and the command-line tool. Every test starts
 * with app1 already added to org1 by setUp. Code that prints is checked by redirecting System.out
 * or System.err through captured.
 */
package ai.vital.dynamodb

import ai.vital.dynamodb.command.VitalDynamoDBCommand
import ai.vital.dynamodb.service.VitalServiceDynamoDB
import ai.vital.dynamodb.service.admin.VitalServiceAdminDynamoDB
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.factory.VitalServiceFactory
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning
import ai.vital.vitalsigns.model.Edge_hasProvisioning
import ai.vital.vitalsigns.model.VITAL_Node
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalProvisioning
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.VitalServiceRootKey
import ai.vital.vitalsigns.model.properties.Property_hasName
import ai.vital.vitalsigns.model.property.URIProperty

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class DynamoDBTest {

	// JUnit creates a new temporary folder before each test and deletes it afterwards, so no data
	// carries over between tests.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder()

	VitalServiceDynamoDBConfig cfg

	VitalOrganization org = VitalOrganization.withId('org1')

	VitalApp app = VitalApp.withId('app1')

	VitalServiceAdminDynamoDB admin

	@Before
	void setUp() {
		// The S3 base path is the temporary folder, and the same cfg is reused by every service
		// and admin in a test, so they all see one store.
		cfg = new VitalServiceDynamoDBConfig(accessKey: 'k', secretKey: 's', s3AccessKey: 'k', s3SecretKey: 's', s3BasePath: tmp.root.path, tablesPrefix: 't_')
		admin = new VitalServiceAdminDynamoDB(cfg, org)
		// Because app1 exists from here on, any second addApp for it is expected to fail.
		admin.addApp(app)
	}

	// Returns the thrown message; fail sits outside the try, so its AssertionError is not caught
	// and the test fails when the closure returns normally.
	static String failure(Closure c) {
		try {
			c.call()
		} catch(Throwable t) {
			return t.message
		}
		fail('expected a failure')
	}

	static String captured(PrintStream target, Closure c) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream()
		// The target is compared by identity: only the real System.out selects stdout, and
		// anything else redirects stderr.
		boolean out = target == System.out
		if(out) System.setOut(new PrintStream(bos, true)) else System.setErr(new PrintStream(bos, true))
		try {
			c.call()
		} finally {
			// Restored in finally so that a failing closure cannot leave the stream redirected for
			// later tests.
			if(out) System.setOut(target) else System.setErr(target)
		}
		return bos.toString()
	}

	@Test
	void serviceStoresQueriesAndMovesData() {
		VitalSegment s1 = admin.addSegment(app, VitalSegment.withId('s1'), null, false)
		VitalServiceDynamoDB service = new VitalServiceDynamoDB(null, org, app, cfg)
		assertEquals(VitalStatus.Status.ok, service.ping().status)
		// Each node gets its URI from the app before it is saved, and the edge runs from a to b.
		def a = new VITAL_Node(name: 'a').generateURI(app), b = new VITAL_Node(name: 'b').generateURI(app)
		def edge = new Edge_hasProvisioning().addSource(a).addDestination(b).generateURI(app)
		service.save(s1, [a, b, edge])
		assertEquals('a', service.get(URIProperty.withString(a.URI)).name)
		assertEquals(['a', 'b'] as Set, service.get([URIProperty.withString(a.URI), URIProperty.withString(b.URI)])*.name as Set)
		assertEquals([b.URI], service.selectQuery(new VitalSelectQuery(conditions: [(Property_hasName): 'b'])).graphObjects*.URI)
		// A graph query rooted at a goes out through the edge, giving a, then the edge, then b.
		assertEquals([a.URI, edge.URI, b.URI], service.graphQuery(new VitalGraphQuery(rootURI: a.URI)).graphObjects*.URI)

		def tx = service.createTransaction()
		service.save(tx, s1, [new VITAL_Node(name: 'c').generateURI(app)])
		// The count is three because c is saved inside the open transaction and stays hidden until
		// commit; after commit it is four.
		assertEquals(3, service.selectQuery(new VitalSelectQuery()).graphObjects.size())
		service.commitTransaction(tx)
		assertEquals(4, service.selectQuery(new VitalSelectQuery()).graphObjects.size())
		tx = service.createTransaction()
		service.delete(tx, [URIProperty.withString(a.URI)])
		// Rolling back drops the pending delete, so a still exists; it also ends the transaction,
		// so a later commit on it reports not found.
		service.rollbackTransaction(tx)
		assertNotNull(service.get(URIProperty.withString(a.URI)))
		assertTrue(failure { service.commitTransaction(tx) }.startsWith('Transaction not found'))

		ByteArrayOutputStream bos = new ByteArrayOutputStream()
		// The export is taken while s1 holds all four objects; after deleteAll empties s1,
		// importing the export into s2 restores those four there.
		service.bulkExport(s1, bos)
		VitalSegment s2 = admin.addSegment(app, VitalSegment.withId('s2'), null, false)
		service.deleteAll(s1)
		assertEquals(0, service.selectQuery(new VitalSelectQuery(segments: [s1])).graphObjects.size())
		assertTrue(service.bulkImport(s2, new ByteArrayInputStream(bos.toByteArray())).message.contains('4'))
		assertEquals(4, service.selectQuery(new VitalSelectQuery(segments: [s2])).graphObjects.size())

		service.delete([URIProperty.withString(b.URI)])
		assertNull(service.get(URIProperty.withString(b.URI)))
		assertEquals(VitalStatus.OK, service.close())

		// a new service over the same files sees the same data
		assertEquals('a', new VitalServiceDynamoDB(null, org, app, cfg).get(URIProperty.withString(a.URI)).name)
	}

	@Test
	void serviceErrors() {
		VitalServiceDynamoDB service = new VitalServiceDynamoDB(null, org, app, cfg)
		VitalSegment unknown = VitalSegment.withId('nope')
		unknown.URI = 'http://x/nope'
		// Saving into a segment that was never added fails with the segment's ID in the message.
		assertTrue(failure { service.save(unknown, [new VITAL_Node()]) }.contains('id: nope not found'))
		// Bulk import reports an unknown segment through an error status instead of throwing.
		assertEquals(VitalStatus.Status.error, service.bulkImport(unknown, new ByteArrayInputStream(new byte[0])).status)
		assertTrue(failure { service.callFunction('f', [:]) }.contains('does not support functions'))
		// The create factory methods refuse to build a service or an admin without a license,
		// unlike the constructors used above.
		assertTrue(failure { VitalServiceDynamoDB.create(cfg, null, org, app) }.contains('license'))
		assertTrue(failure { VitalServiceAdminDynamoDB.create(cfg, org) }.contains('license'))
	}

	@Test
	void localEndpointsStayWhenARegionIsSet() {
		// Both endpoints are local and a region is also set; the assertions check that the region
		// does not replace either endpoint.
		cfg.with { localEndpoint = true; endpointURL = 'http://127.0.0.1:8000'; region = 'us-west-2' }
		cfg.with { s3LocalEndpoint = true; s3EndpointURL = 'http://127.0.0.1:4569'; s3Region = 'us-west-2' }
		def driver = VitalServiceDynamoDB.initDriver(cfg)
		// The .@ operator reads the client's endpoint field directly, bypassing any getter.
		assertEquals('http://127.0.0.1:8000', driver.dynamoDBClient.@endpoint.toString())
		assertEquals('http://127.0.0.1:4569', driver.s3Client.@endpoint.toString())
	}

	@Test
	void adminKeepsAppsAndSegmentsInTheSystemSegment() {
		assertTrue(failure { admin.addApp(VitalApp.withId('app1')) }.startsWith('App already exists'))
		// A DynamoDBVitalProvisioning is accepted here, while a plain VitalProvisioning is refused
		// below.
		admin.addSegment(app, VitalSegment.withId('s1'), new DynamoDBVitalProvisioning(readCapacity: 5), false)
		assertTrue(failure { admin.addSegment(app, VitalSegment.withId('s1'), null, false) }.startsWith('Segment already exists'))
		// With createIfNotExists an existing segment is returned instead of an error.
		assertEquals('s1', admin.addSegment(app, VitalSegment.withId('s1'), null, true).ID)
		assertTrue(failure { admin.addSegment(app, VitalSegment.withId('s2'), new VitalProvisioning(), false) }.contains('Provisionining must be an instance of'))
		assertTrue(failure { admin.addSegment(VitalApp.withId('x'), VitalSegment.withId('s2'), null, false) }.startsWith('App not found'))
		assertEquals(['s1'], admin.listSegments(app)*.ID)
		// Apps are scoped to their organization, so an admin for another organization lists none.
		assertEquals([], new VitalServiceAdminDynamoDB(cfg, VitalOrganization.withId('other')).listApps())
		admin.removeSegment(app, VitalSegment.withId('s1'), true)
		assertTrue(failure { admin.removeSegment(app, VitalSegment.withId('s1'), true) }.startsWith('Segment not found'))
		admin.removeApp(app)
		assertTrue(failure { admin.removeApp(app) }.startsWith('App not found'))
	}

	@Test
	void initStoresOneRootKey() {
		// Before initialization, isInitialized answers with an error status rather than throwing.
		assertEquals(VitalStatus.Status.error, VitalServiceFactory.isInitialized(cfg).status)
		VitalServiceRootKey rk = VitalServiceFactory.initService(cfg, null, null)
		// The generated key is three groups of four lowercase letters or digits joined by hyphens.
		assertTrue(rk.key ==~ /[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}/)
		assertEquals(VitalStatus.Status.ok, VitalServiceFactory.isInitialized(cfg).status)
		// A second init fails with the system segment's message, so only one root key is ever
		// stored.
		assertEquals('Service is already initialized', failure { VitalServiceFactory.initService(cfg, null, null) })
		// The root key read back through the admin's system segment matches the key that init
		// returned.
		assertEquals(rk.key, admin.systemSegment.rootKey.key)
	}

	@Test
	void commandHandlersPrintResults() {
		String out = captured(System.out) {
			// Handlers take their parsed options as a map keyed by short option names, such as a
			// for the app and n for the name.
			VitalDynamoDBCommand.handleAddApp([a: 'app2', n: 'Second'], admin)
			VitalDynamoDBCommand.handleListApps([:], admin)
			File p = tmp.newFile('prov.config')
			// The provisioning file names the provisioning type and then its properties, one per
			// line.
			p.text = 'type = DynamoDBVitalProvisioning\nreadCapacity = 5\n'
			// ro marks the segment read only, which the listing shows as "(read only)".
			VitalDynamoDBCommand.handleAddSegment([a: 'app2', s: 'seg', ro: true, p: p.path], admin)
			VitalDynamoDBCommand.handleListSegments([a: 'app2'], admin)
			VitalDynamoDBCommand.handleRemoveSegment([a: 'app2', s: 'seg', d: true], admin)
			VitalDynamoDBCommand.handleRemoveApp([a: 'app2'], admin)
		}
		assertTrue(out, out.contains('App added: app2'))
		assertTrue(out, out.contains('app2 - Second'))
		assertTrue(out, out.contains('Segment added: seg'))
		assertTrue(out, out.contains('seg (read only)'))
		assertTrue(out, out.contains('Segment removed: seg, data deleted'))
		assertTrue(out, out.contains('App removed: app2'))
		// A failing handler prints an ERROR line to stderr instead of throwing.
		String err = captured(System.err) { VitalDynamoDBCommand.handleRemoveApp([a: 'app2'], admin) }
		assertTrue(err, err.contains('ERROR: App not found: app2'))
	}

	@Test
	void commandLineParsesAndStopsAtTheLicence() {
		// each command's parser prints usage and parse errors to its own writer
		ByteArrayOutputStream usage = new ByteArrayOutputStream()
		// Each command's parser writer is redirected into usage, so parser output can be checked
		// together with stdout.
		VitalDynamoDBCommand.cmd2CLI.values().each { it.writer = new PrintWriter(usage, true) }
		String out = captured(System.out) { VitalDynamoDBCommand.main('help') } + usage
		['init', 'listapps', 'addapp', 'removeapp', 'listsegments', 'addsegment', 'removesegment'].each {
			assertTrue(out, out.contains("vitaldynamodb ${it} "))
		}
		assertTrue(captured(System.out) { VitalDynamoDBCommand.main() }.startsWith('usage: vitaldynamodb'))
		assertTrue(captured(System.err) { VitalDynamoDBCommand.main('foo') }.contains('unknown command: foo'))
		usage.reset()
		// The missing -n option is reported by the parser to its writer, not thrown.
		VitalDynamoDBCommand.main('addapp', '-a', 'x')
		assertTrue(usage.toString().contains('Missing required option: n'))
		// Without a profile, the command reaches service creation and stops at the license check.
		assertTrue(failure { VitalDynamoDBCommand.main('listapps') }.contains('license'))
		assertEquals('Service profile not found: nope', failure { VitalDynamoDBCommand.main('listapps', '-prof', 'nope') })
		// A profile of a different service type is refused, with both its type and the expected
		// type named.
		assertEquals('Profile mock is of type MOCK, expected DYNAMODB', failure { VitalDynamoDBCommand.main('listapps', '-prof', 'mock') })
	}
}
