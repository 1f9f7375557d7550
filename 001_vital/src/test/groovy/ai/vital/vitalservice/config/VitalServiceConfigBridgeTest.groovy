/*
 * Checks that VitalServiceConfigBridge turns each config type into graph objects and back without
 * losing fields. It also checks that both directions reject malformed input with specific
 * messages. Configs are compared through fields, which reduces each one to plain property values.
 */
package ai.vital.vitalservice.config

import ai.vital.allegrograph.service.config.VitalServiceAllegrographConfig
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.indexeddb.service.config.VitalServiceIndexedDBConfig
import ai.vital.lucene.disk.service.config.VitalServiceLuceneDiskConfig
import ai.vital.lucene.memory.service.config.VitalServiceLuceneMemoryConfig
import ai.vital.mock.service.config.VitalServiceMockConfig
import ai.vital.prime.service.config.VitalServicePrimeConfig
import ai.vital.saas.service.config.VitalServiceSaaSConfig
import ai.vital.spark.service.config.VitalServiceSparkConfig
import ai.vital.sql.service.config.VitalServiceSqlConfig
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.properties.Property_hasUriGenerationStrategy

import org.junit.Test

import static org.junit.Assert.*

class VitalServiceConfigBridgeTest {

	// Returns the thrown Throwable itself so callers can check its class as well as its message;
	// fail lies outside the try, so it is not caught.
	static Throwable failure(Closure c) {
		try {
			c.call()
		} catch(Throwable t) {
			return t
		}
		fail('expected a failure')
	}

	static Map fields(VitalServiceConfig c) {
		// The class, the nested db and index configs, and the app and organization objects are
		// left out, and the latter two come back as their IDs, so configs compare by value; ?.
		// turns a missing app or organization into null.
		return c.properties.findAll { k, v -> !(k in ['class', 'app', 'organization', 'dbConfig', 'indexConfig']) } + [app: c.app?.ID, organization: c.organization?.ID]
	}

	// Sets the app, organization, default segment and URI strategy that most configs share.
	static <T extends VitalServiceConfig> T common(T c) {
		c.app = VitalApp.withId('app1')
		c.organization = VitalOrganization.withId('org1')
		c.defaultSegmentName = 'seg'
		c.uriGenerationStrategy = URIGenerationStrategy.local
		return c
	}

	@Test
	void everyConfigTypeRoundTrips() {
		// Every config type gets non-default values, and the mock config is left without the
		// common fields; the indexed config nests a SQL config and a Lucene disk config, which are
		// checked separately after the round trip.
		List<VitalServiceConfig> configs = [
			common(new VitalServiceAllegrographConfig(serverURL: 'http://ag', username: 'u', password: 'p', catalogName: 'c', repositoryName: 'r', poolMaxTotal: 3)),
			common(new VitalServiceDynamoDBConfig(accessKey: 'a', secretKey: 's', region: 'us-east-1', localEndpoint: true, endpointURL: 'http://d', tablesPrefix: 't_',
				s3AccessKey: 'sa', s3SecretKey: 'ss', s3Region: 'us-west-1', s3Bucket: 'b', s3BasePath: '/p', s3LocalEndpoint: false, s3EndpointURL: 'http://s3')),
			common(new VitalServiceIndexedDBConfig(dbConfig: new VitalServiceSqlConfig(dbType: VitalServiceSqlConfig.DBType.MySQL, endpointURL: 'jdbc:x'),
				indexConfig: new VitalServiceLuceneDiskConfig(rootPath: '/idx'), selectQueries: VitalServiceIndexedDBConfig.QueryTarget.index,
				graphQueries: VitalServiceIndexedDBConfig.QueryTarget.database)),
			common(new VitalServiceLuceneDiskConfig(rootPath: '/root')),
			common(new VitalServiceLuceneMemoryConfig()),
			new VitalServiceMockConfig(),
			common(new VitalServicePrimeConfig(endpointURL: 'http://prime')),
			common(new VitalServiceSaaSConfig()),
			common(new VitalServiceSparkConfig(endpointURL: 'http://spark')),
			common(new VitalServiceSqlConfig(dbType: VitalServiceSqlConfig.DBType.PostgreSQL, endpointURL: 'jdbc:pg', username: 'u', password: 'p', tablesPrefix: 'x_', poolInitialSize: 1, poolMaxTotal: 4))
		]
		List<GraphObject> graph = configs.collectMany { VitalServiceConfigBridge.toConfigGraph(it) }
		// The graph holds one object per config plus four more, so changing how any config is
		// encoded changes this count.
		assertEquals(configs.size() + 4, graph.size())
		List<VitalServiceConfig> back = VitalServiceConfigBridge.fromConfigGraph(graph)
		assertEquals(configs*.class as Set, back*.class as Set)
		for(VitalServiceConfig c : configs) {
			// Each config class occurs once in the list, so finding by class pairs each original
			// with its copy.
			VitalServiceConfig r = back.find { it.class == c.class }
			assertEquals(fields(c), fields(r))
			if(c instanceof VitalServiceSparkConfig) assertEquals(c.endpointURL, r.endpointURL)
		}
		VitalServiceIndexedDBConfig idx = back.find { it instanceof VitalServiceIndexedDBConfig }
		assertEquals('jdbc:x', idx.dbConfig.endpointURL)
		assertEquals('/idx', idx.indexConfig.rootPath)
	}

	@Test
	void conversionErrors() {
		assertEquals('Null input config', failure { VitalServiceConfigBridge.toConfigGraph(null) }.message)
		// An anonymous subclass has its own class, so the bridge reports it as not covered even
		// though its parent is covered.
		assertTrue(failure { VitalServiceConfigBridge.toConfigGraph(new VitalServiceMockConfig() {}) }.message.startsWith('Config class not covered'))
		assertEquals('No database config in indexdb config object', failure { VitalServiceConfigBridge.toConfigGraph(new VitalServiceIndexedDBConfig(indexConfig: new VitalServiceMockConfig())) }.message)
		assertEquals('No index config in indexdb config object', failure { VitalServiceConfigBridge.toConfigGraph(new VitalServiceIndexedDBConfig(dbConfig: new VitalServiceMockConfig())) }.message)
		VitalServiceIndexedDBConfig inner = new VitalServiceIndexedDBConfig(dbConfig: new VitalServiceMockConfig(), indexConfig: new VitalServiceMockConfig())
		// An indexed config that nests another indexed config as its database config is refused,
		// since that database config must become a single node.
		assertEquals('Indexdb database config must be converted into single node', failure { VitalServiceConfigBridge.toConfigGraph(new VitalServiceIndexedDBConfig(dbConfig: inner, indexConfig: new VitalServiceMockConfig())) }.message)

		List<GraphObject> graph = VitalServiceConfigBridge.toConfigGraph(inner)
		// Dropping the second object of the converted indexed config leaves fromConfigGraph
		// without its database config.
		graph.remove(1)
		assertEquals('No indexdb db config object', failure { VitalServiceConfigBridge.fromConfigGraph(graph) }.message)

		// The anonymous subclass of the graph class matches no mapping, so reading it back fails
		// by class.
		GraphObject unmapped = new ai.vital.vitalsigns.model.VitalServiceMockConfig() {}
		unmapped.generateURI((VitalApp) null)
		unmapped.primary = true
		assertTrue(failure { VitalServiceConfigBridge.fromConfigGraph([unmapped]) }.message.startsWith('Unmapped graph config class'))

		graph = VitalServiceConfigBridge.toConfigGraph(new VitalServiceMockConfig())
		// A strategy string that names no URIGenerationStrategy constant surfaces as an
		// IllegalArgumentException rather than as a bridge message.
		graph[0].set(Property_hasUriGenerationStrategy, 'bogus')
		assertTrue(failure { VitalServiceConfigBridge.fromConfigGraph(graph) } instanceof IllegalArgumentException)
	}
}
