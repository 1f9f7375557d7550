/*
 * Runs a command-line tool for managing a DynamoDB-backed vital service: the first argument picks
 * a subcommand, and the remaining arguments are parsed by that subcommand's CliBuilder. The static
 * block fills cmd2CLI once, so its keys decide which commands main accepts and also drive the
 * usage listing. The init command works directly on the profile's DynamoDB service config and
 * stops if the service already reports ok. Every other command opens an admin service for the
 * chosen profile and passes the parsed options and that admin service to a matching handler.
 */
package ai.vital.dynamodb.command

import ai.vital.dynamodb.service.config.VitalServiceDynamoDBConfig
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.admin.VitalServiceAdmin
import ai.vital.vitalservice.command.AbstractCommand
import ai.vital.vitalservice.factory.VitalServiceFactory
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalServiceAdminKey
import ai.vital.vitalsigns.model.VitalServiceRootKey
import com.typesafe.config.Config

/**
 * CLI for vital dynamodb db management
 */
class VitalDynamoDBCommand extends AbstractCommand {
    
    static String CMD_HELP = 'help'
    
    static String CMD_INIT = 'init'
    
    static String CMD_LIST_APPS = 'listapps'
    
    static String CMD_REMOVE_APP = 'removeapp'
	
	static String CMD_ADD_APP = 'addapp'
    
    static String CMD_LIST_SEGMENTS = 'listsegments'
    
    static String CMD_ADD_SEGMENT = 'addsegment'
    
    static String CMD_REMOVE_SEGMENT = 'removesegment'
    
    static String VDDB = 'vitaldynamodb'
    
    /**
     * Maps each command name to its parser; main treats a missing key as an unknown command.
     * Groovy's [:] is a LinkedHashMap, so usage prints commands in registration order: init,
     * listapps, addapp, removeapp, listsegments, removesegment, addsegment.
     */
    static Map cmd2CLI = [:]
    
    static {
        
        // Each usage string here is what usage() prints for that command, so it should stay in
        // step with the options declared below.
        def initCLI = new CliBuilder(usage: "${VDDB} ${CMD_INIT} (no options)", stopAtNonOption: false)
        initCLI.with {
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
            rk longOpt: 'root-key', args: 1, required: false, 'optional root key, xxxx-xxxx-xxxx format'
        }
        cmd2CLI.put(CMD_INIT, initCLI)
        
        def listAppsCLI = new CliBuilder(usage: "${VDDB} ${CMD_LIST_APPS} [options]", stopAtNonOption: false)
        listAppsCLI.with {
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_LIST_APPS, listAppsCLI)
        
        def addAppCLI = new CliBuilder(usage: "${VDDB} ${CMD_ADD_APP} [options]", stopAtNonOption: false)
        addAppCLI.with {
            // Because these options are required, parse returns null when -a or -n is missing, and
            // main then stops without opening any service.
            a longOpt: 'app', args: 1, required: true, 'app ID'
            n longOpt: 'name', args:1, required: true, 'app name'
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_ADD_APP, addAppCLI)
        
        def removeAppCLI = new CliBuilder(usage: "${VDDB} ${CMD_REMOVE_APP} [options]", stopAtNonOption: false)
        removeAppCLI.with {
            a longOpt: 'app', args: 1, required: true, 'app ID'
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_REMOVE_APP, removeAppCLI)
        
        def listSegmentsCLI = new CliBuilder(usage: "${VDDB} ${CMD_LIST_SEGMENTS} [options]", stopAtNonOption: false)
        listSegmentsCLI.with {
            // The segment commands name this option appID while the app commands name it app, but
            // all of them expose it as options.a.
            a longOpt: 'appID', args: 1, required: true, 'app ID'
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_LIST_SEGMENTS, listSegmentsCLI)
        
        def removeSegmentCLI = new CliBuilder(usage: "${VDDB} ${CMD_REMOVE_SEGMENT} [options]", stopAtNonOption: false)
        removeSegmentCLI.with {
            a longOpt: 'appID', args: 1, required: true, 'app ID'
            s longOpt: 'segmentID', args: 1, required: true, 'segment ID'
            // With args 0, -d is a plain flag, so options.d is true only when it is given.
            d longOpt: 'deleteData', args: 0, required: false, 'delete data'
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_REMOVE_SEGMENT, removeSegmentCLI)

        def addSegmentCLI = new CliBuilder(usage: "${VDDB} ${CMD_ADD_SEGMENT} [options]", stopAtNonOption: false)
        addSegmentCLI.with {
            a longOpt: 'appID', args: 1, required: true, 'app ID'
            s longOpt: 'segmentID', args: 1, required: true, 'segment ID'
            ro longOpt: 'readOnly', args: 0, required: false, 'read only'
            p longOpt: 'provisioningFile', args: 1, required: false, 'provisioning config file'
            prof longOpt: 'profile', args: 1, required: false, 'vitalservice profile, default: default'
        }
        cmd2CLI.put(CMD_ADD_SEGMENT, addSegmentCLI)
        
    }
    
    public static void main(String...args) {
        
        // Only args[0] is the command word; the parser never sees it.
        String cmd = args.length > 0 ? args[0] : null
        
        boolean printHelp = args.length == 0 || cmd == CMD_HELP
        
        if(printHelp) {
            usage()
            return
        }
        
        // For example, "listsegments -a myapp" gives params ["-a", "myapp"], and an argument list
        // holding only the command gives an empty array.
        String[] params = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]
        
        def cli = cmd2CLI.get(cmd)
        
        if(!cli) {
            System.err.println "unknown command: ${cmd}"
            usage()
            return
        }
        
        def options = cli.parse(params)
        
        // CliBuilder.parse returns null on a parse error such as a missing required option, after
        // printing that command's usage.
        if(!options) return
        
        Config cfg = endpointConfigPart(options, EndpointType.DYNAMODB)
        
        
        // options.prof is false when no profile option is given, so the factory's default profile
        // is used.
        String profile = options.prof ? options.prof : VitalServiceFactory.DEFAULT_PROFILE
        
        if(cmd == CMD_INIT) {
            
            VitalServiceFactory.ServiceConfigWrapper wrappedConfig = VitalServiceFactory.getProfileConfig(profile)
            
            VitalServiceDynamoDBConfig dynamoDBConfig = wrappedConfig.serviceConfig
            
            String rootKey = options.rk ? options.rk : null
		        
            println 'initializing...'
            
	        // Refuses to initialize a service that already reports ok, so an existing root key is
	        // never replaced.
	        if(VitalServiceFactory.isInitialized(dynamoDBConfig).status == VitalStatus.Status.ok) {
		        error "Service is already initialized, exiting"
		        return
	        }
	        
            VitalServiceRootKey rk = null
                
	        // With -rk, a new root key object carries the given key; without it, rk stays null and
	        // initService supplies the key.
	        if(rootKey) {
	            println "Initlializing with root key: ${rootKey}"
	            rk = new VitalServiceRootKey().generateURI((VitalApp)null)
                rk.key = rootKey
	        } else {
	            println 'Initializing with random key'
	        }		
            
            // The result of initService is kept, because its key is the one printed when no root
            // key was passed.
            rk = VitalServiceFactory.initService(dynamoDBConfig, rk, null)
            
            if(!rootKey) {
                println "Generated root key: ${rk.key}"
            }
            
            println 'DONE'
            return
            
        }
        
        
        
        VitalServiceAdminKey key = new VitalServiceAdminKey()
        key.generateURI((VitalApp)null)
        // The admin key is the profile's adminKey setting.
        key.key = cfg.getString('adminKey')
        
        VitalServiceAdmin serviceAdmin = VitalServiceFactory.openAdminService(key, profile)

        // Each registered command except init has a branch here, and init has already returned, so
        // the final else is reached only if a command is added to cmd2CLI without a branch. The admin
        // service is closed however the handler ends.
        try {
        if(cmd == CMD_LIST_APPS) {
			handleListApps(options, serviceAdmin)
		} else if(cmd == CMD_ADD_APP) {
			handleAddApp(options, serviceAdmin)
		} else if(cmd == CMD_REMOVE_APP) {
			handleRemoveApp(options, serviceAdmin)
		} else if(cmd == CMD_LIST_SEGMENTS) {
			handleListSegments(options, serviceAdmin)
		} else if(cmd == CMD_ADD_SEGMENT) {
			handleAddSegment(options, serviceAdmin)
		} else if(cmd == CMD_REMOVE_SEGMENT) {
			handleRemoveSegment(options, serviceAdmin)
		} else {
			println "Unhandled command: ${cmd}"
		}
        } finally {
            serviceAdmin.close()
        }
        
		
    }
    
    /**
     * Prints the two general lines first, then delegates to each registered parser's own usage
     * output.
     */
    public static void usage() {

        println "usage: ${VDDB} <command> [options] ..."
        
        println "usage: ${VDDB} ${CMD_HELP} (prints usage)"
        
        // each command's CliBuilder prints its own usage
        for(Map.Entry e : cmd2CLI.entrySet()) {
            e.value.usage()
        }
        
    }
    
}
