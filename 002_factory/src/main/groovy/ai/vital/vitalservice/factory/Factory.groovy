/*
 * Builds and hands out the process-wide VitalService or VitalServiceAdmin from the Typesafe config
 * profile that is currently selected. The config comes from VITAL_HOME, or from the classpath when
 * VITAL_HOME is unset. A static map from EndpointType to a config creator checks that a backend
 * type is registered. The creator also builds the endpoint config, which a chain of type checks
 * then turns into a concrete backend. Both getters share one static Lock and keep at most one live
 * instance: obtaining one nulls the other, and getLock nulls both. On failure they release the
 * lock, so a later call can retry.
 */
package ai.vital.vitalservice.factory

import ai.vital.allegrograph.service.VitalServiceAllegrograph
import ai.vital.allegrograph.service.VitalServiceAllegrographConfigCreator
import ai.vital.allegrograph.service.admin.VitalServiceAdminAllegrograph
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig as EndpointConfig
import ai.vital.indexeddb.service.VitalServiceIndexedDB
import ai.vital.indexeddb.service.VitalServiceIndexedDBConfigCreator
import ai.vital.indexeddb.service.admin.VitalServiceAdminIndexedDB
import ai.vital.lucene.disk.service.VitalServiceLuceneDisk
import ai.vital.lucene.disk.service.VitalServiceLuceneDiskConfigCreator
import ai.vital.lucene.disk.service.admin.VitalServiceAdminLuceneDisk
import ai.vital.lucene.memory.service.VitalServiceLuceneMemory
import ai.vital.lucene.memory.service.VitalServiceLuceneMemoryConfigCreator
import ai.vital.lucene.memory.service.admin.VitalServiceAdminLuceneMemory
import ai.vital.mock.service.VitalServiceMock
import ai.vital.mock.service.VitalServiceMockConfigCreator
import ai.vital.mock.service.admin.VitalServiceAdminMock
import ai.vital.prime.service.VitalServicePrime
import ai.vital.prime.service.VitalServicePrimeConfigCreator
import ai.vital.prime.service.admin.VitalServiceAdminPrime
import ai.vital.saas.service.VitalServiceSaaSConfigCreator
import ai.vital.spark.service.VitalServiceSpark
import ai.vital.spark.service.VitalServiceSparkConfigCreator
import ai.vital.spark.service.admin.VitalServiceAdminSpark
import ai.vital.vitalservice.VitalService
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalservice.impl.ServiceInterfaceImpl
import ai.vital.vitalservice.impl.ServiceWideEdgesResolver
import ai.vital.vitalsigns.model.VitalApp as App
import ai.vital.vitalsigns.model.VitalOrganization as Organization
import ai.vital.vitalservice.query.GraphObjectSaveAssigner
import ai.vital.vitalservice.query.PathQueryHelperAssigner
import ai.vital.vitalservice.query.ToSparqlAssigner
import ai.vital.vitalsigns.VitalSigns
import ai.vital.vitalsigns.meta.GraphContext

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

import org.apache.commons.io.IOUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Factory {
	
	public final static String DEFAULT_PROFILE = "default"

	/**
	 * Shared by getVitalService, getVitalServiceAdmin and getLock. While it is held,
	 * setServiceProfile refuses to switch profiles.
	 */
	private static Lock lock = new Lock()
	
	/**
	 * Cached singleton, set by getVitalService only; createVitalService leaves it alone.
	 */
	private static VitalService vitalService
	
	private static String thisProfile = DEFAULT_PROFILE
	
	private static VitalServiceAdmin vitalServiceAdmin
	
	/**
	 * Registry that every create and get path consults before building anything. A type with no
	 * entry here, such as DYNAMODB, fails at the creator lookup before it reaches the backend
	 * branches.
	 */
	public static Map<EndpointType, EndpointConfigCreator> endpointType2Creator = new HashMap<EndpointType, EndpointConfigCreator>()

	private final static Logger log = LoggerFactory.getLogger(Factory.class)
	
	static {
		
		//inject creators
		endpointType2Creator.put(EndpointType.LUCENEDISK, new VitalServiceLuceneDiskConfigCreator())
		endpointType2Creator.put(EndpointType.LUCENEMEMORY, new VitalServiceLuceneMemoryConfigCreator())
		endpointType2Creator.put(EndpointType.MOCK, new VitalServiceMockConfigCreator())
		
		endpointType2Creator.put(EndpointType.INDEXDB, new VitalServiceIndexedDBConfigCreator())
		
		endpointType2Creator.put(EndpointType.ALLEGROGRAPH, new VitalServiceAllegrographConfigCreator())
		
		// VITALSAAS has a creator, but createServiceInstance and createAdminServiceInstance have
		// no VITALSAAS branch. Such a config passes the creator check and then reaches their final
		// "Unhandled endpoint type" else.
		endpointType2Creator.put(EndpointType.VITALSAAS, new VitalServiceSaaSConfigCreator())
		endpointType2Creator.put(EndpointType.VITALPRIME, new VitalServicePrimeConfigCreator())
		
		endpointType2Creator.put(EndpointType.VITALSPARK, new VitalServiceSparkConfigCreator())
		
		//inject path query helper assigner
		PathQueryHelperAssigner.assingHelper()
		
		//inject sparql assigner
		ToSparqlAssigner.assignToSparql()
		
		//inject graph object save assigner
		GraphObjectSaveAssigner.assingSave()
		
	}
	
	private Factory() {
	}
	
	/**
	 * Profile name under the "profile" config object; getVitalService and getVitalServiceAdmin
	 * read it on their next uncached build.
	 */
	static String getServiceProfile() {
		return thisProfile
	}
	
	static void setServiceProfile(String profileName) {
		
		// Changing profiles while an instance holds the shared lock would leave that instance
		// built from a different profile than thisProfile reports.
		if(lock.isLocked()) {
			throw new RuntimeException("service in use, close the service instance first...")
		}

		Config cfg = getConfig()
		
		Config profileCfg
		
		try {
			// Typesafe Config throws when the path is missing or is not an object, so a name like
			// "test" is only accepted when "profile.test" exists in the resolved config.
			profileCfg = cfg.getConfig("profile.${profileName}".toString())
		} catch(Exception e) {
			throw new RuntimeException("Service profile not found: ${profileName}")
		}
		
		log.info("service profile changed to: ${profileName}")
		
		// Only the name is stored; the profile is parsed again when a service is next built.
		thisProfile = profileName
				
	}
	
	static VitalService createVitalService(EndpointConfig config) {
		
		// The creator is looked up only to reject unregistered types; the caller's config is used
		// as given.
		EndpointConfigCreator creator = endpointType2Creator.get(config.getEndpointtype())
		
		if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${config.getEndpointtype()}")

		FlumeService flumeService = null
		
		// A fresh Lock keeps this instance independent of the shared lock, and the result is not
		// cached in the static vitalService field.
		return createServiceInstance(config, flumeService, new Lock())
		
	}
	
	static VitalServiceAdmin createVitalServiceAdmin(EndpointConfig config) {
		
		EndpointConfigCreator creator = endpointType2Creator.get(config.getEndpointtype())
		
		if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${config.getEndpointtype()}")

		FlumeService flumeService = null
		
		return createAdminServiceInstance(config, flumeService, new Lock())
		
	}
	
	static VitalService getVitalService() {
		
		synchronized (Factory.class) {
			// The cached instance is reused only while the shared lock is still held. Once the
			// lock is released, a new instance is built.
			if(vitalService != null && lock.isLocked()) {
				return vitalService
			}
			
			try {
				// If lock() throws, for example while an admin instance or a getLock caller holds
				// it, the error is rethrown with a message that points to that cause.
				lock.lock()
			} catch(Exception e) {
				throw new RuntimeException("Couldn't obtain service lock, make sure admin or other service instance is released")
			}
			
			try {
				
				Config cfg = getConfig()
				
				Config profileCfg
				
				try {
					// Resolves "profile.<thisProfile>", e.g. "profile.default" for the default
					// profile.
					profileCfg = cfg.getConfig("profile.${thisProfile}".toString())
				} catch(Exception e) {
					throw new RuntimeException("Service profile not found: ${thisProfile}")
				}
				
				log.debug("Creating vital service, profile: ${thisProfile}")
				
				cfg = profileCfg
				
				String typeV = cfg.getString('type')
				
				// The profile's "type" string selects both the creator and, later, the backend
				// branch in createServiceInstance.
				EndpointType type = EndpointType.fromString(typeV)
				
				EndpointConfigCreator creator = endpointType2Creator.get(type)
				
				if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${type}")
				
				EndpointConfig endpointConfig = creator.createConfig()
				
				endpointConfig.endpointtype = type
				
				String organizationID = null
				
				try {
					organizationID = cfg.getString('organizationID')
				} catch(Exception e) {
					
				}
				
				// Any configured organizationID is only logged; the organization always comes from
				// VitalSigns a few steps below.
				if(organizationID != null) log.warn("organizationID param ignored - organization is read from license")

				String appID = null
				
				try {
					appID = cfg.getString('appID')
				} catch(Exception e) {}
				
				// Groovy truth rejects both a missing and an empty appID.
				if(!appID) throw new Exception("No appID property!")
				
				String defaultSegmentName = null
				
				try {
					defaultSegmentName = cfg.getString('defaultSegmentName')
				} catch(Exception e) {
				}
				
				// A missing or empty defaultSegmentName becomes "default".
				if(!defaultSegmentName) {
					defaultSegmentName = "default"
					log.warn("defaultSegmentName config property not found, using default value: \"default\"")
				}
				
				Organization organization = VitalSigns.get().getOrganization()
				//always overriding organization ID
				organizationID = organization.ID
				
				// The App carries the license organization's ID, not the value read from the
				// profile.
				App app = new App(ID: appID, organizationID: organizationID)
				
				endpointConfig.setOrganization(organization)
				endpointConfig.setApp(app)
				endpointConfig.defaultSegmentName = defaultSegmentName
				
				// Backend-specific settings are applied after the common fields, so the creator
				// sees the organization, app and segment already set.
				creator.setCustomConfigProperties(endpointConfig, cfg)
				
				FlumeService flumeService = null

				vitalService = Factory.createServiceInstance(endpointConfig, flumeService, lock)
				
				// Registers the new service globally with VitalSigns: its app, its service
				// interface and a service-wide edges resolver. getVitalServiceAdmin clears the
				// last two.
				VitalSigns.get().currentApp = vitalService.getApp()
				
				VitalSigns.get().setServiceInterface(new ServiceInterfaceImpl(vitalService))
				
				VitalSigns.get().getEdgesResolvers().put(GraphContext.ServiceWide, new ServiceWideEdgesResolver())
				
				// Only one kind of instance is kept: building a service drops any cached admin.
				vitalServiceAdmin = null
				
			} catch(Exception e) {
				// Releasing here undoes the lock() above, so a failed build does not block later
				// callers.
				lock.release()
				throw e
			}

		}
		
		return vitalService
		
	}
	
	/**
	 * Returns true only when a cached service existed; the reference is cleared after close()
	 * returns.
	 */
	static boolean closeVitalService() {
		
		if(vitalService != null) {
			
			vitalService.close()
			
			vitalService = null
			
			return true
		}
		
		return false
	}
	
	
	/**
	 * Same contract as closeVitalService, for the admin instance.
	 */
	static boolean closeVitalServiceAdmin() {
		
		if(vitalServiceAdmin != null) {
			
			vitalServiceAdmin.close()
			
			vitalServiceAdmin = null
			
			return true
		}
		
		return false
		
	}
	
	
	/**
	 * Dispatches on endpoint type to the backend's create method. Organization and app must
	 * already be set, which getVitalService guarantees before calling.
	 */
	private static VitalService createServiceInstance(EndpointConfig endpointConfig, FlumeService flumeService, Lock lock) throws Exception {
		
		Organization organization = endpointConfig.getOrganization()
		App app = endpointConfig.getApp()
		
		if(organization == null) throw new NullPointerException("No organization in endpoint config")
		if(app == null) throw new NullPointerException("No app in endpoint config")
		
		EndpointType type = endpointConfig.getEndpointtype()
		
		// A local that shadows the cached field: only getVitalService caches the result.
		VitalService vitalService = null
		
		if(type == EndpointType.LUCENEDISK) {
			
			vitalService = VitalServiceLuceneDisk.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if(type == EndpointType.LUCENEMEMORY) {
			
			vitalService = VitalServiceLuceneMemory.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if(type == EndpointType.DYNAMODB) {

			// DYNAMODB has no registered creator, so callers that check the registry first stop
			// before this branch.
			throw new RuntimeException("Dynamodb endpoint not supported yet!")
			
		} else if(type == EndpointType.MOCK) {
			
			vitalService = VitalServiceMock.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if(type == EndpointType.INDEXDB) {
			
			vitalService = VitalServiceIndexedDB.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if(type == EndpointType.VITALPRIME) { 
			
			vitalService = VitalServicePrime.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if(type == EndpointType.ALLEGROGRAPH) {
			
			vitalService = VitalServiceAllegrograph.create(endpointConfig, flumeService, lock, organization, app)
			
		} else if( type == EndpointType.VITALSPARK ) {
			
			vitalService = VitalServiceSpark.create(endpointConfig, flumeService, lock, organization, app)
			
		} else {
			throw new Exception("Unhandled endpoint type: ${type}")
		}
		
		
		// Copied here so every backend gets the segment chosen in the profile, or "default" from
		// getVitalService.
		vitalService.defaultSegmentName = endpointConfig.defaultSegmentName
	 	
		return vitalService
		
	}
	
	/**
	 * Admin counterpart of createServiceInstance. It needs only an organization, since admin
	 * instances are not bound to an app.
	 */
	private static VitalServiceAdmin createAdminServiceInstance(EndpointConfig endpointConfig, FlumeService flumeService, Lock lock) {
		
		Organization organization = endpointConfig.getOrganization()
		
		if(organization == null) throw new NullPointerException("No organization in endpoint config")
	
		EndpointType type = endpointConfig.getEndpointtype()
		
		// The result is returned, not cached: only getVitalServiceAdmin caches it.
		if(type == EndpointType.LUCENEDISK) {
			return VitalServiceAdminLuceneDisk.create(endpointConfig, flumeService, lock, organization)
		} else if(type == EndpointType.LUCENEMEMORY) {
			return VitalServiceAdminLuceneMemory.create(endpointConfig, flumeService, lock, organization)
		} else if(type == EndpointType.DYNAMODB) {

			throw new RuntimeException("Dynamodb endpoint not supported yet!")
			
		} else if(type == EndpointType.MOCK) {
			
			return VitalServiceAdminMock.create(endpointConfig, flumeService, lock, organization)
			
		} else if(type == EndpointType.INDEXDB) {
			return VitalServiceAdminIndexedDB.create(endpointConfig, flumeService, lock, organization)
		} else if(type == EndpointType.VITALPRIME)  {
			
			return VitalServiceAdminPrime.create(endpointConfig, flumeService, lock, organization)
			
		} else if(type == EndpointType.ALLEGROGRAPH) {
			return VitalServiceAdminAllegrograph.create(endpointConfig, flumeService, lock, organization)
		} else if(type == EndpointType.VITALSPARK) {
			return VitalServiceAdminSpark.create(endpointConfig, flumeService, lock, organization)
		} else {
			throw new Exception("Unhandled endpoint type: ${type}")
		}
		
	}
	
	static VitalServiceAdmin getVitalServiceAdmin() {
		
		synchronized (Factory.class) {
			
			// Mirrors getVitalService: the cached admin is reused only while the shared lock is
			// held.
			if(vitalServiceAdmin != null && lock.isLocked()) {
				return vitalServiceAdmin
			}
			
			try {
				lock.lock()
			} catch(Exception e) {
				throw new RuntimeException("Couldn't obtain service lock, make sure admin or other service instance is released")
			}

			try {
			
				Config cfg = getConfig()
				
				Config profileCfg
				
				try {
					profileCfg = cfg.getConfig("profile.${thisProfile}".toString())
				} catch(Exception e) {
					throw new RuntimeException("Service profile not found: ${thisProfile}")
				}
				
				cfg = profileCfg
				
				// Unlike the service path, no appID or defaultSegmentName is read; only type,
				// organization and custom properties are applied.
				log.debug("Creating vital service admin, profile: ${thisProfile}")
				
				String typeV = cfg.getString('type')
				
				EndpointType type = EndpointType.fromString(typeV)
				
				EndpointConfigCreator creator = endpointType2Creator.get(type)
				
				if(creator == null) throw new RuntimeException("No creator for endpoint type found: ${type}")
				
				EndpointConfig endpointConfig = creator.createConfig()
				
				endpointConfig.endpointtype = type
				
				String organizationID = null
				
				try {
					organizationID = cfg.getString('organizationID')
				} catch(Exception e) {
					
				}
				
				if(organizationID != null) log.warn("organizationID param ignored - organization is read from license")


				Organization organization = VitalSigns.get().getOrganization()
				
				//always override organization id
				organizationID = organization.ID
				
				endpointConfig.setOrganization(organization)
				
				FlumeService flumeService = null
				
				creator.setCustomConfigProperties(endpointConfig, cfg)
				
				vitalServiceAdmin = Factory.createAdminServiceInstance(endpointConfig, flumeService, lock)
				
				// Removes the global service hooks that getVitalService installed, so VitalSigns
				// does not keep routing through a service that is no longer cached.
				VitalSigns.get().setServiceInterface(null)
				
				VitalSigns.get().getEdgesResolvers().put(GraphContext.ServiceWide, null)
				
				// Building an admin drops any cached service, keeping at most one instance.
				vitalService = null
				
			} catch(Exception e) {
				lock.release()
				throw e
			}
			
		}
		
		return vitalServiceAdmin
		
	}
	
	/**
	 * Takes the shared lock directly and forgets both cached instances. Failure to lock propagates
	 * to the caller as the exception from lock().
	 */
	public static Lock getLock() throws Exception {
		
		Lock lock
		
		synchronized (Factory.class) {
			Factory.@lock.lock()
			
			vitalService = null
			vitalServiceAdmin = null
			
			// The local variable shadows the static field, so the field is named explicitly as
			// Factory.@lock (plain Factory.lock would call this getter again).
			lock = Factory.@lock
		}
		
		return lock
	}
	
	public static boolean isLocked() {
		return lock.isLocked()
	}
	
	/**
	 * Only builds the expected path; unlike getConfig it neither checks that the file exists nor
	 * falls back to the classpath when VITAL_HOME is unset.
	 */
	static File getConfigFile() {
		String vitalHome = System.getenv('VITAL_HOME')
		
		if(vitalHome) {
			
			File vitalHomeF = new File(vitalHome)
			if(!vitalHomeF.exists()) throw new RuntimeException("VITAL_HOME path does not exist: ${vitalHomeF.absolutePath}")
			if(!vitalHomeF.isDirectory()) throw new RuntimeException("VITAL_HOME path is not a directory: ${vitalHomeF.absolutePath}")

			return new File(vitalHomeF, 'vital-config/vitalservice/vitalservice.config')
		}
		throw new RuntimeException('VITAL_HOME not set!')
	}
	
	static Config getConfig() {
		
		String vitalHome = System.getenv('VITAL_HOME')
		
		Config cfg = null

		// VITAL_HOME takes priority. When it is set, the file under it must exist, and the
		// classpath copy is never consulted.
		if(vitalHome) {
			
			File vitalHomeF = new File(vitalHome)
			if(!vitalHomeF.exists()) throw new RuntimeException("VITAL_HOME path does not exist: ${vitalHomeF.absolutePath}")
			if(!vitalHomeF.isDirectory()) throw new RuntimeException("VITAL_HOME path is not a directory: ${vitalHomeF.absolutePath}")
			
			File configFile = new File(vitalHomeF, 'vital-config/vitalservice/vitalservice.config')
			if( ! configFile.exists() ) throw new RuntimeException("config file path does not exist: ${configFile.absolutePath}")
			if( ! configFile.isFile() ) throw new RuntimeException("config file path is not a file: ${configFile.absolutePath}")
			
			cfg = ConfigFactory.parseFile(configFile)
			
		} else {
			
			//use built-in config resource
			log.warn("VITAL_HOME env variable not set, looking for service config in the classpath: /resources/vital-config/vitalservice/vitalservice.config")
			
			InputStreamReader isr = null
			
			try {
				InputStream ins = Factory.class.getResourceAsStream('/resources/vital-config/vitalservice/vitalservice.config')
				if(ins == null) throw new RuntimeException("Classpath resource not found: /resources/vital-config/vitalservice/vitalservice.config")
				
				isr = new InputStreamReader(ins, "UTF-8")
				
				// The reader is closed in both branches below: on failure before rethrowing, and
				// after a successful parse.
				cfg = ConfigFactory.parseReader(isr)
	
			}catch(Throwable e) {
				
				IOUtils.closeQuietly(isr)
				
				throw e
			}
			
			IOUtils.closeQuietly(isr)

		}
		
		// resolve() returns a new config instance
		cfg = cfg.resolve()
		
		//validate config contents before returning it
		VitalServiceConfigValidator.validate(cfg)
		
		// Every caller gets a freshly parsed, resolved and validated config; nothing is cached
		// between calls.
		return cfg
		
	}
	
	/**
	 * an utility function to access list of available profiles 
	 */
	static List<String> getAvailableProfiles() {
		Config cfg = getConfig()
		// Returns the child keys of the "profile" object. For example, profiles "default" and
		// "test" yield a list holding both names.
		return new ArrayList<String>( cfg.getConfig("profile").root().unwrapped().keySet() )
	}

	/**
	 * The service is checked first, although the getters keep at most one of the two fields
	 * non-null.
	 */
	static VitalServiceType getVitalServiceType() {
		
		if(vitalService != null) return VitalServiceType.VitalService
		
		if(vitalServiceAdmin != null) return VitalServiceType.VitalServiceAdmin
		
		return VitalServiceType.NONE
		
	}
	
}
