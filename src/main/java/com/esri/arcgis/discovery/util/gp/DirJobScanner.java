package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scans a folder of submitted jobs: a file a job, named by the job id and
 * holding the request properties as JSON; a file is removed once its job is queued.
 */
public class DirJobScanner implements Job.IJobScanner {

	private final File dir;

	public DirJobScanner(File dir) {

		this.dir = dir;
	}

	@Override
	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> queue, AtomicInteger availableSlots) throws Exception {

		// listFiles gives null when the folder is missing or cannot be read, and that counts as
		// nothing queued.
		File[] files = dir.listFiles(File::isFile);
		if (files == null) {
			return false;
		}
		// Files are queued in name order, so job ids decide which jobs go first.
		Arrays.sort(files);
		int queued = 0;
		// Stops once the queue holds as many jobs as there are free slots. The count is only read
		// here.
		for (int i = 0; i < files.length && queue.size() < availableSlots.get(); i++) {
			String text = Files.readString(files[i].toPath()).trim();
			// A file that is empty or only whitespace gives a job with null request properties.
			queue.put(new Job(files[i].getName(), text.isEmpty() ? null : new JSONObject(text)));
			// The file is deleted only after the job is in the queue, so a failed read or put
			// leaves it for the next scan.
			Files.delete(files[i].toPath());
			queued++;
		}
		return queued > 0;
	}
}
