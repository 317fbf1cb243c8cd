package com.dravivo.core.conf;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Runtime settings of the core, implemented by the runtime (basis.conf.ConfigurationImpl).
 * Written in Java because its Java callers read the nested enum's constants as static fields
 * (Configuration.ScheduledEventExecution.ALL), which Scala 2.13 cannot declare.
 */
public interface Configuration {

	/** Which of the model's scheduled events this runtime runs. */
	enum ScheduledEventExecution { ALL, NONE, SPECIFIED }

	/** Id of this runtime instance (XAS instance). */
	String getXASId();

	/** Installation folder of the runtime (holds lib/ and the other runtime files). */
	File getRuntimePath();

	/** Whether the runtime runs in development (DTAP mode D). */
	boolean isInDevelopment();

	/** Which scheduled events run; with SPECIFIED, those named by getMyScheduledEvents. */
	ScheduledEventExecution getScheduledEventExecution();

	/** The qualified names of the scheduled events to run when getScheduledEventExecution is SPECIFIED. */
	Set<String> getMyScheduledEvents();

	/** Interval in milliseconds of the cluster management actions. */
	long getClusterManagerActionInterval();

	/** Query timeout in seconds of the cluster management queries. */
	int getClusterManagerQueryTimeout();

	/** Interval in milliseconds at which the sessions' keep-alive times are written. */
	long getSessionKeepAliveUpdatesInterval();

	/** Time in milliseconds after which an inactive session expires. */
	long getSessionTimeout();

	/**
	 * Takes new values of settings (setting name -> value; a null value removes the setting). With
	 * overwrite false, settings that have a value already keep it.
	 */
	void updateConfiguration(Map<String, Object> values, boolean overwrite);
}
