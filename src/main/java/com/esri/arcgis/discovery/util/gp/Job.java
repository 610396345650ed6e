package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A submitted job: its id and its request properties.
 */
public class Job {

	/**
	 * Finds submitted jobs and hands them to the executors.
	 */
	public interface IJobScanner {

		/**
		 * Queues submitted jobs, no more than the free slots allow.
		 *
		 * @return true when a job was queued
		 */
		boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> queue, AtomicInteger availableSlots) throws Exception;
	}

	private final String jobID;

	private final JSONObject requestProperties;

	/**
	 * requestProperties may be null. The directory scanner passes null for an empty job file.
	 */
	public Job(String jobID, JSONObject requestProperties) {

		this.jobID = jobID;
		this.requestProperties = requestProperties;
	}

	public String getJobID() {

		return jobID;
	}

	/**
	 * May be null when the job was submitted without properties.
	 */
	public JSONObject getRequestProperties() {

		return requestProperties;
	}
}
