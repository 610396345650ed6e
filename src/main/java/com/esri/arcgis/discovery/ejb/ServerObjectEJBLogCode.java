/*
 * Collects the numbered LogCode constants of the server object beans, codes 8001 to 8021 in order;
 * each pattern is a MessageFormat pattern whose {n} slots are filled from the arguments given to
 * params. The constants carry no parameters themselves, so callers call params to get a filled
 * copy and the shared constant stays unchanged.
 */
package com.esri.arcgis.discovery.ejb;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The log codes of the server object beans, each with its message pattern.
 */
public final class ServerObjectEJBLogCode {

	public static final LogCode SERVICE_CFG_NOT_FOUND = new LogCode(8001, "The configuration of service {0} was not found.");
	/**
	 * {1} takes trailing detail text; a slot with no matching parameter stays in the message
	 * literally, so params("JOBREGISTRY") gives "... of type JOBREGISTRY is configured. {1}".
	 */
	public static final LogCode SERVER_DIR_NOT_CONFIGURED = new LogCode(8002, "No server directory of type {0} is configured. {1}");
	/**
	 * Doubled quotes are MessageFormat's escape for one literal quote, so params("x", "S") gives:
	 * The required property 'x' of service S is missing.
	 */
	public static final LogCode MISSING_REQUIRED_PROPERTY = new LogCode(8003, "The required property ''{0}'' of service {1} is missing.");
	public static final LogCode MISSING_ISOLATION_LEVEL_PROPERTY = new LogCode(8004, "The isolation level property is missing; the default is used. {0}");
	public static final LogCode JOB_UPDATE_FAILED = new LogCode(8005, "Service {0} could not update the status of job {1}.");
	public static final LogCode JOB_EXECUTION_FAILED = new LogCode(8006, "Service {0} failed to execute job {1}.");
	public static final LogCode GP_JOB_EXECUTING = new LogCode(8007, "Executing job {0}.");
	public static final LogCode STARTING_SCANNER_THREAD = new LogCode(8008, "Starting the job scanner thread.");
	public static final LogCode STOPPING_SCANNER = new LogCode(8009, "Stopping the job scanner of service {0}.");
	public static final LogCode STOPPING_EXECUTOR = new LogCode(8010, "Stopping the job executor. ");
	public static final LogCode SO_INSTANCE_CRASHED = new LogCode(8011, "The server object instance went away; it is recreated. {0}");
	public static final LogCode REQUEST_PROCESSING_FAILED = new LogCode(8012, "The request could not be processed. {0}");
	public static final LogCode UNSUPPORTED_OPERATION = new LogCode(8013, "Operation ''{0}'' is not supported.");
	/**
	 * Codes without slots format to their pattern unchanged, with or without params.
	 */
	public static final LogCode REQUEST_CANNOT_BE_NULL = new LogCode(8014, "The request cannot be null.");
	public static final LogCode ATTR_OBJECT_MUST_IMPL_SERIALIZEABLE = new LogCode(8015, "An attribute value must implement java.io.Serializable.");
	public static final LogCode UNSUPPORTED_QUEUE_TYPE = new LogCode(8016, "Queue type ''{0}'' is not supported.");
	public static final LogCode QUEUE_CONN_FAILED = new LogCode(8017, "Could not connect to queue ''{0}''.");
	public static final LogCode CANNOT_CONNECT_QUEUE_CONN_FACTORY = new LogCode(8018, "Could not connect to the queue connection factory ''{0}''.");
	/**
	 * Four parameters in order: service, start time, interval and unit, as in params("Roads",
	 * "02:00", 24, "HOURS"); numbers are formatted by MessageFormat with locale grouping, so 1000
	 * shows as 1,000 in an English locale.
	 */
	public static final LogCode RECYCLING_INFO = new LogCode(8019, "Service {0} is recycled from {1} every {2} {3}.");
	public static final LogCode RECYCLING_NOT_CONFIGURED = new LogCode(8020, "Recycling is not configured for service {0}.");
	public static final LogCode RECYCLING_BEGINS = new LogCode(8021, "Recycling of service {0} begins with {1} running connection(s).");
}
