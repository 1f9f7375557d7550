/*
 * Converts service configuration objects to and from a flat list of graph objects, in both
 * directions. fromConfigGraph loads the list into a temporary container and walks its config
 * nodes, keeping only those whose primary flag matches the pass. For each kept node it
 * instantiates the Java config class paired in the static map, then copies the common properties
 * and then the type-specific ones. toConfigGraph reverses this: it emits one node marked primary,
 * and for an IndexedDB config it also emits the nested database and index nodes, marked
 * non-primary and linked by edges, which fromConfigGraph reads back by recursing with the
 * non-primary pass.
 */
package ai.vital.vitalservice.config;

import ai.vital.allegrograph.service.config.VitalServiceAllegrographConfig;
import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig;
import ai.vital.indexeddb.service.config.VitalServiceIndexedDBConfig;
import ai.vital.lucene.disk.service.config.VitalServiceLuceneDiskConfig;
import ai.vital.lucene.memory.service.config.VitalServiceLuceneMemoryConfig;
import ai.vital.mock.service.config.VitalServiceMockConfig;
import ai.vital.prime.service.config.VitalServicePrimeConfig;
import ai.vital.saas.service.config.VitalServiceSaaSConfig;
import ai.vital.spark.service.config.VitalServiceSparkConfig;
import ai.vital.sql.service.config.VitalServiceSqlConfig;
import ai.vital.vitalsigns.meta.GraphContext;
import ai.vital.vitalsigns.model.Edge_hasDbConfig;
import ai.vital.vitalsigns.model.Edge_hasIndexConfig;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Container;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.model.VitalOrganization;
import ai.vital.vitalsigns.model.properties.Property_hasAccessKey;
import ai.vital.vitalsigns.model.properties.Property_hasAppID;
import ai.vital.vitalsigns.model.properties.Property_hasCatalogName;
import ai.vital.vitalsigns.model.properties.Property_hasDbType;
import ai.vital.vitalsigns.model.properties.Property_hasDefaultSegmentName;
import ai.vital.vitalsigns.model.properties.Property_hasEndpointURL;
import ai.vital.vitalsigns.model.properties.Property_hasGraphQueries;
import ai.vital.vitalsigns.model.properties.Property_hasOrganizationID;
import ai.vital.vitalsigns.model.properties.Property_hasPassword;
import ai.vital.vitalsigns.model.properties.Property_hasPoolInitialSize;
import ai.vital.vitalsigns.model.properties.Property_hasPoolMaxTotal;
import ai.vital.vitalsigns.model.properties.Property_hasRegion;
import ai.vital.vitalsigns.model.properties.Property_hasRepositoryName;
import ai.vital.vitalsigns.model.properties.Property_hasRootPath;
import ai.vital.vitalsigns.model.properties.Property_hasS3AccessKey;
import ai.vital.vitalsigns.model.properties.Property_hasS3BasePath;
import ai.vital.vitalsigns.model.properties.Property_hasS3Bucket;
import ai.vital.vitalsigns.model.properties.Property_hasS3EndpointURL;
import ai.vital.vitalsigns.model.properties.Property_hasS3Region;
import ai.vital.vitalsigns.model.properties.Property_hasS3SecretKey;
import ai.vital.vitalsigns.model.properties.Property_hasSecretKey;
import ai.vital.vitalsigns.model.properties.Property_hasSelectQueries;
import ai.vital.vitalsigns.model.properties.Property_hasServerURL;
import ai.vital.vitalsigns.model.properties.Property_hasTablesPrefix;
import ai.vital.vitalsigns.model.properties.Property_hasUriGenerationStrategy;
import ai.vital.vitalsigns.model.properties.Property_hasUsername;
import ai.vital.vitalsigns.model.properties.Property_isLocalEndpoint;
import ai.vital.vitalsigns.model.properties.Property_isPrimary;
import ai.vital.vitalsigns.model.properties.Property_isS3LocalEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Holds no instance state; the only shared state is the static class map, which is written once
 * during class initialisation and then only read.
 */
public class VitalServiceConfigBridge {

	/**
	 * Pairs each Java config class with its graph-node class (ten pairs). toConfigGraph looks up
	 * by exact Java class with get, and fromConfigGraph scans the values for an exact node class,
	 * so a subclass of a mapped class is not matched in either direction.
	 */
	static Map<Class<? extends VitalServiceConfig>, Class<? extends ai.vital.vitalsigns.model.VitalServiceConfig>> cfgClass2GraphClass = new HashMap<Class<? extends VitalServiceConfig>, Class<? extends ai.vital.vitalsigns.model.VitalServiceConfig>>();
	
	
	
	
	static {
		
		// A new config type needs a pair here and a branch in both instanceof chains; otherwise
		// the conversions throw "Unmapped graph config class", "Config class not covered" or
		// "Unhandled config type".
		cfgClass2GraphClass.put(VitalServiceAllegrographConfig.class, ai.vital.vitalsigns.model.VitalServiceAllegrographConfig.class);
		cfgClass2GraphClass.put(VitalServiceDynamoDBConfig.class, ai.vital.vitalsigns.model.VitalServiceDynamoDBConfig.class);
		cfgClass2GraphClass.put(VitalServiceIndexedDBConfig.class, ai.vital.vitalsigns.model.VitalServiceIndexedDBConfig.class);
		cfgClass2GraphClass.put(VitalServiceLuceneDiskConfig.class, ai.vital.vitalsigns.model.VitalServiceLuceneDiskConfig.class);
		cfgClass2GraphClass.put(VitalServiceLuceneMemoryConfig.class, ai.vital.vitalsigns.model.VitalServiceLuceneMemoryConfig.class);
		cfgClass2GraphClass.put(VitalServiceMockConfig.class, ai.vital.vitalsigns.model.VitalServiceMockConfig.class);
		cfgClass2GraphClass.put(VitalServicePrimeConfig.class, ai.vital.vitalsigns.model.VitalServicePrimeConfig.class);
		cfgClass2GraphClass.put(VitalServiceSaaSConfig.class, ai.vital.vitalsigns.model.VitalServiceSaaSConfig.class);
		cfgClass2GraphClass.put(VitalServiceSparkConfig.class, ai.vital.vitalsigns.model.VitalServiceSparkConfig.class);
		cfgClass2GraphClass.put(VitalServiceSqlConfig.class, ai.vital.vitalsigns.model.VitalServiceSqlConfig.class);
	}
	
	
	/**
	 * Runs the primary pass, so only nodes whose isPrimary is true become results; nested
	 * IndexedDB parts are reached through their parent instead.
	 */
	public static List<VitalServiceConfig> fromConfigGraph(List<GraphObject> graph) throws Exception {
		return fromConfigGraph(graph, true);
	}
	
	/**
	 * With primaryLoop true only nodes flagged primary are converted; with false only nodes whose
	 * flag is false or missing. Results follow the container's iteration order, and any failure
	 * aborts the whole call with no partial list.
	 */
	public static List<VitalServiceConfig> fromConfigGraph(List<GraphObject> graph, boolean primaryLoop) throws Exception {
		
		VITAL_Container g = null;
		
		List<VitalServiceConfig> r = new ArrayList<VitalServiceConfig>();
		
		try {

			// The objects go into a container so that nested collections can be resolved against
			// the same set of nodes; the container is closed in the finally block.
			g = new VITAL_Container(false);
			
			g.putGraphObjects(graph);
			
			Iterator<ai.vital.vitalsigns.model.VitalServiceConfig> iterator = g.iterator(ai.vital.vitalsigns.model.VitalServiceConfig.class, false);
			
			while(iterator.hasNext()) {
				
				ai.vital.vitalsigns.model.VitalServiceConfig n = iterator.next();
				
				Boolean primary = (Boolean) n.getRaw(Property_isPrimary.class);
				// A missing flag counts as non-primary, so a graph whose top config lacks the flag
				// gives an empty list from the primary pass.
				if(primary == null) primary = false; 
				
				// Because && binds tighter than ||, this keeps a node only when primary equals
				// primaryLoop; for example primaryLoop true with primary false skips the node.
				if(primaryLoop && primary || !primaryLoop && !primary) {
					
					
					//find class
					VitalServiceConfig c = null;
					for(Map.Entry<Class<? extends VitalServiceConfig>, Class<? extends ai.vital.vitalsigns.model.VitalServiceConfig>> e : cfgClass2GraphClass.entrySet()) {
						
						// Identity comparison on the runtime class, so only the exact mapped node
						// classes are found.
						if(e.getValue() == n.getClass()) {
							// Created reflectively, so every mapped Java config class needs an
							// accessible no-argument constructor.
							c = e.getKey().newInstance();
							break;
						}
					}
					
					if(c == null) {
						throw new Exception("Unmapped graph config class: " + n.getClass().getCanonicalName());
					}
					
					// Added before its fields are filled; this is harmless because any later
					// exception escapes and the list is never returned.
					r.add(c);
					
					String appID = (String) n.getRaw(Property_hasAppID.class);
					// Only the stored ID is carried over, wrapped by VitalApp.withId; a missing ID
					// leaves the app null.
					c.setApp( appID != null ? VitalApp.withId(appID) : null );
					c.setDefaultSegmentName((String) n.getRaw(Property_hasDefaultSegmentName.class));
					String orgID = (String) n.getRaw(Property_hasOrganizationID.class);
					c.setOrganization( orgID != null ? VitalOrganization.withId(orgID) : null );
					String ugs = (String) n.getRaw(Property_hasUriGenerationStrategy.class);
					// The stored string must be an exact constant name, as written by name() in
					// toConfigGraph; any other text makes valueOf throw IllegalArgumentException.
					c.setUriGenerationStrategy( ugs != null ? URIGenerationStrategy.valueOf(ugs) : null );
					
					if(n instanceof ai.vital.vitalsigns.model.VitalServiceAllegrographConfig) {
						
						VitalServiceAllegrographConfig a = (VitalServiceAllegrographConfig) c;
						a.setCatalogName((String) n.getRaw(Property_hasCatalogName.class));
						a.setPassword((String) n.getRaw(Property_hasPassword.class));
						a.setPoolMaxTotal((Integer) n.getRaw(Property_hasPoolMaxTotal.class));
						a.setRepositoryName((String) n.getRaw(Property_hasRepositoryName.class));
						a.setServerURL((String) n.getRaw(Property_hasServerURL.class));
						a.setUsername((String) n.getRaw(Property_hasUsername.class));					
						
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceDynamoDBConfig) {
						
						VitalServiceDynamoDBConfig d = (VitalServiceDynamoDBConfig) c;
						d.setAccessKey((String) n.getRaw(Property_hasAccessKey.class));
						d.setEndpointURL((String) n.getRaw(Property_hasEndpointURL.class));
						d.setLocalEndpoint((Boolean) n.getRaw(Property_isLocalEndpoint.class));
						d.setRegion((String) n.getRaw(Property_hasRegion.class));
						d.setS3AccessKey((String) n.getRaw(Property_hasS3AccessKey.class));
						d.setS3BasePath((String) n.getRaw(Property_hasS3BasePath.class));
						d.setS3Bucket((String) n.getRaw(Property_hasS3Bucket.class));
						d.setS3EndpointURL((String) n.getRaw(Property_hasS3EndpointURL.class));
						d.setS3LocalEndpoint((Boolean) n.getRaw(Property_isS3LocalEndpoint.class));
						d.setS3Region((String) n.getRaw(Property_hasS3Region.class));
						d.setS3SecretKey((String) n.getRaw(Property_hasS3SecretKey.class));
						d.setSecretKey((String) n.getRaw(Property_hasSecretKey.class));
						d.setTablesPrefix((String) n.getRaw(Property_hasTablesPrefix.class));
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceIndexedDBConfig) {
						
						
						VitalServiceIndexedDBConfig i = (VitalServiceIndexedDBConfig) c;
						List<GraphObject> dbG = new ArrayList<GraphObject>();
						// The collection is resolved inside container g, so the nested database
						// node must be in the same input list, which toConfigGraph guarantees by
						// adding it after its edge.
						dbG.addAll(n.getCollection("dbConfigs", GraphContext.Container, new VITAL_Container[]{g}));
						// Recursing with primaryLoop false converts only the non-primary nodes in
						// the collection, since toConfigGraph flags nested parts false.
						List<VitalServiceConfig> dbR = fromConfigGraph(dbG, false);
						// Exactly one converted config is required; an empty collection or two
						// non-primary database nodes both end here.
						if(dbR.size() != 1) throw new Exception("No indexdb db config object");
						VitalServiceConfig dbC = dbR.get(0);
						i.setDbConfig(dbC);
						
						String gq = (String) n.getRaw(Property_hasGraphQueries.class);
						// Same name-based round trip as the other enums: null stays null, an
						// unknown name throws.
						i.setGraphQueries( gq != null ? VitalServiceIndexedDBConfig.QueryTarget.valueOf(gq) : null);
						
						List<GraphObject> inG = new ArrayList<GraphObject>(); 
						// Resolved the same way as the database collection, against the same
						// container.
						inG.addAll(n.getCollection("indexConfigs", GraphContext.Container, new VITAL_Container[]{g}));
						List<VitalServiceConfig> inR = fromConfigGraph(inG, false);
						// As with the database part, exactly one non-primary index config must
						// come back.
						if(inR.size() != 1) throw new Exception("No indexdb index config object");
						VitalServiceConfig inC = inR.get(0);
						i.setIndexConfig(inC);
						
						String sq = (String) n.getRaw(Property_hasSelectQueries.class);
						i.setSelectQueries( sq != null ? VitalServiceIndexedDBConfig.QueryTarget.valueOf(sq) : null );
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceLuceneDiskConfig) {
						
						VitalServiceLuceneDiskConfig ld = (VitalServiceLuceneDiskConfig) c;
						// Only the root path is specific to disk-backed Lucene; the memory, mock
						// and SaaS branches below carry no extra properties but must exist so
						// those types do not fall into the closing exception.
						ld.setRootPath((String) n.getRaw(Property_hasRootPath.class));
					
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceLuceneMemoryConfig) {
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceMockConfig) {
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServicePrimeConfig) {
						
						VitalServicePrimeConfig p = (VitalServicePrimeConfig) c;
						// Prime configs carry only an endpoint URL beyond the common fields.
						p.setEndpointURL((String) n.getRaw(Property_hasEndpointURL.class));
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceSaaSConfig) {
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceSparkConfig) {
						
						VitalServiceSparkConfig s = (VitalServiceSparkConfig) c;
						// Spark stores its endpoint in a public field rather than through a
						// setter.
						s.endpointURL = (String) n.getRaw(Property_hasEndpointURL.class);
						
					} else if(n instanceof ai.vital.vitalsigns.model.VitalServiceSqlConfig) {
						
						VitalServiceSqlConfig s = (VitalServiceSqlConfig) c;
						
						String dbType = (String) n.getRaw(Property_hasDbType.class); 
						// Same name-based enum conversion; null leaves the type unset.
						s.setDbType( dbType != null ? VitalServiceSqlConfig.DBType.valueOf(dbType) : null );
						s.setEndpointURL((String) n.getRaw(Property_hasEndpointURL.class));
						s.setPassword((String) n.getRaw(Property_hasPassword.class));
						s.setPoolInitialSize((Integer) n.getRaw(Property_hasPoolInitialSize.class));
						s.setPoolMaxTotal((Integer) n.getRaw(Property_hasPoolMaxTotal.class));
						s.setTablesPrefix((String) n.getRaw(Property_hasTablesPrefix.class));
						s.setUsername((String) n.getRaw(Property_hasUsername.class));
						
					} else {
						//missing converter
						throw new Exception("Unhandled config type: " + n.getClass().getCanonicalName());
					}
					
				} 
				
			}
			
			
		} finally {
			// Runs on success and on failure; closeQuietly ignores a null container and swallows
			// any error from closing.
			IOUtils.closeQuietly(g);
		}
		
		return r;
	}
	
	
	/**
	 * Returns the primary node first. Most types give a one-element list; an IndexedDB config
	 * gives five objects: the primary node, the database edge and node, then the index edge and
	 * node.
	 */
	public static List<GraphObject> toConfigGraph(VitalServiceConfig in) throws Exception {
		
		List<GraphObject> r = new ArrayList<GraphObject>();
		
		// Fails fast before any class lookup, with a message naming the problem.
		if(in == null) throw new NullPointerException("Null input config");
		
		// Exact runtime class lookup, so a subclass of a supported config is rejected below.
		Class<? extends ai.vital.vitalsigns.model.VitalServiceConfig> cls = cfgClass2GraphClass.get( in.getClass() );
		
		if(cls == null) { 
			throw new RuntimeException("Config class not covered: " + in.getClass().getCanonicalName());
		}

		// Reflective creation needs a no-argument constructor on the graph class.
		ai.vital.vitalsigns.model.VitalServiceConfig c = cls.newInstance();
		
		// Gives the node a URI before it is used as an edge source or returned.
		c.generateURI((VitalApp)null);
		
		VitalApp app = in.getApp();
		if(app != null) {
			// Only the app's ID property is stored, mirroring VitalApp.withId on the way back; a
			// null app leaves the property unset.
			c.set(Property_hasAppID.class, app.getRaw(Property_hasAppID.class));
		}
		c.set(Property_hasDefaultSegmentName.class, in.getDefaultSegmentName());
		VitalOrganization org = in.getOrganization();
		if(org != null) {
			c.set(Property_hasOrganizationID.class, org.getRaw(Property_hasOrganizationID.class));
		}
		URIGenerationStrategy ugs = in.getUriGenerationStrategy();
		if(ugs != null) {
			// Stored by constant name so that valueOf can restore it.
			c.set(Property_hasUriGenerationStrategy.class, ugs.name());
		}
		
		// Every node starts as primary; callers converting nested parts flip the flag afterwards.
		c.set(Property_isPrimary.class, true);
		
		r.add(c);
		
		if(in instanceof VitalServiceAllegrographConfig) {
			
			VitalServiceAllegrographConfig a = (VitalServiceAllegrographConfig) in;
			
			c.set(Property_hasCatalogName.class, a.getCatalogName());
			c.set(Property_hasPassword.class, a.getPassword());
			c.set(Property_hasPoolMaxTotal.class, a.getPoolMaxTotal());
			c.set(Property_hasRepositoryName.class, a.getRepositoryName());
			c.set(Property_hasServerURL.class, a.getServerURL());
			c.set(Property_hasUsername.class, a.getUsername());
			
		} else if(in instanceof VitalServiceDynamoDBConfig) {
			
			VitalServiceDynamoDBConfig d = (VitalServiceDynamoDBConfig) in;
			
			c.set(Property_hasAccessKey.class, d.getAccessKey());
			c.set(Property_hasEndpointURL.class, d.getEndpointURL());
			c.set(Property_isLocalEndpoint.class, d.getLocalEndpoint());
			c.set(Property_hasRegion.class, d.getRegion());
			c.set(Property_hasS3AccessKey.class, d.getS3AccessKey());
			c.set(Property_hasS3BasePath.class, d.getS3BasePath());
			c.set(Property_hasS3Bucket.class, d.getS3Bucket());
			c.set(Property_hasS3EndpointURL.class, d.getS3EndpointURL());
			c.set(Property_isS3LocalEndpoint.class, d.getS3LocalEndpoint());
			c.set(Property_hasS3Region.class, d.getS3Region());
			c.set(Property_hasS3SecretKey.class, d.getS3SecretKey());
			c.set(Property_hasSecretKey.class, d.getSecretKey());
			c.set(Property_hasTablesPrefix.class, d.getTablesPrefix());
			
		} else if(in instanceof VitalServiceIndexedDBConfig) {
			
			VitalServiceIndexedDBConfig i = (VitalServiceIndexedDBConfig) in;
			
			VitalServiceConfig dbConfig = i.getDbConfig();
			if(dbConfig == null) throw new Exception("No database config in indexdb config object");
			
			
			// Recursive conversion of the database part; a nested IndexedDB config would return
			// five objects and be rejected by the size check.
			List<GraphObject> dbR = toConfigGraph(dbConfig);
			
			if(dbR.size() != 1) throw new Exception("Indexdb database config must be converted into single node");
			
			ai.vital.vitalsigns.model.VitalServiceConfig dbC = (ai.vital.vitalsigns.model.VitalServiceConfig)dbR.get(0);
			// Flipped so that the primary pass of fromConfigGraph skips this node and only the
			// recursive non-primary pass picks it up.
			dbC.set(Property_isPrimary.class, false);
			
			
			VitalServiceIndexedDBConfig.QueryTarget gq = i.getGraphQueries();
			if(gq != null) {
				// Stored by name for the valueOf round trip; null leaves it unset.
				c.set(Property_hasGraphQueries.class, gq.name());
			}
			
			VitalServiceConfig indexConfig = i.getIndexConfig();
			if(indexConfig == null) throw new Exception("No index config in indexdb config object");
			
			
			// Same recursion and single-node rule as the database part.
			List<GraphObject> inR = toConfigGraph(indexConfig);

			if(inR.size() != 1) throw new Exception("Indexdb index config must be converted into single node");
			
			ai.vital.vitalsigns.model.VitalServiceConfig inC = (ai.vital.vitalsigns.model.VitalServiceConfig)inR.get(0);
			// Marked non-primary for the same reason as the database node.
			inC.set(Property_isPrimary.class, false);
			VitalServiceIndexedDBConfig.QueryTarget sq = i.getSelectQueries();
			if(sq != null) {
				c.set(Property_hasSelectQueries.class, sq.name());
			}
			
			//link the db and index configs with edges
			
			Edge_hasDbConfig dbEdge = new Edge_hasDbConfig();
			// The edge runs from the IndexedDB node to the database node and gets its own URI.
			dbEdge.addSource(c).addDestination(dbC).generateURI((VitalApp)null);
			// Edges and nested nodes are returned in the same list so that the reverse conversion
			// can resolve them inside one container.
			r.add(dbEdge);
			r.add(dbC);
			Edge_hasIndexConfig inEdge = new Edge_hasIndexConfig();
			// Same linking for the index node.
			inEdge.addSource(c).addDestination(inC).generateURI((VitalApp)null);
			r.add(inEdge);
			r.add(inC);
			
			
		} else if(in instanceof VitalServiceLuceneDiskConfig) {
			
			VitalServiceLuceneDiskConfig ldc = (VitalServiceLuceneDiskConfig) in;
			// Only the root path is written for disk-backed Lucene.
			c.set(Property_hasRootPath.class, ldc.getRootPath());
			
		} else if(in instanceof VitalServiceLuceneMemoryConfig) {
			
		} else if(in instanceof VitalServiceMockConfig) {
			
		} else if(in instanceof VitalServicePrimeConfig) {
			
			VitalServicePrimeConfig p = (VitalServicePrimeConfig) in;
			// Prime carries only its endpoint URL.
			c.set(Property_hasEndpointURL.class, p.getEndpointURL());
			
		} else if(in instanceof VitalServiceSaaSConfig) {
			
		} else if(in instanceof VitalServiceSparkConfig) {
			
			VitalServiceSparkConfig s = (VitalServiceSparkConfig) in;
			// Reads the public field directly, matching how the reverse conversion writes it.
			c.set(Property_hasEndpointURL.class, s.endpointURL);
			
		} else if(in instanceof VitalServiceSqlConfig) {
		
			VitalServiceSqlConfig s = (VitalServiceSqlConfig) in;
			
			VitalServiceSqlConfig.DBType dbType = s.getDbType();
			if(dbType != null) {
				// Written by name so that DBType.valueOf can restore it; null leaves it unset.
				c.set(Property_hasDbType.class, dbType.name());
			}
			c.set(Property_hasEndpointURL.class, s.getEndpointURL());
			c.set(Property_hasPassword.class, s.getPassword());
			c.set(Property_hasPoolInitialSize.class, s.getPoolInitialSize());
			c.set(Property_hasPoolMaxTotal.class, s.getPoolMaxTotal());
			c.set(Property_hasTablesPrefix.class, s.getTablesPrefix());
			c.set(Property_hasUsername.class, s.getUsername());
			
		} else {
			// Reached only by a mapped class that has no branch here, since unmapped classes
			// already fail at the map lookup.
			throw new Exception("Unhandled config type: " + in.getClass().getCanonicalName());
		}
		
		
		// The list is freshly built on each call and shares no state with the static map.
		return r;
	}

	
	
	
}
