package ai.vital.vitalservice.flume

/**
 * Event sink a service may forward to; every caller here passes null.
 */
interface FlumeService {
}
