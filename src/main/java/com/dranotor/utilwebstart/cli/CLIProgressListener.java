/*
 * Keeps running totals of pending and completed work and logs their percentage after every report.
 */
package com.dranotor.utilwebstart.cli;

import com.dranotor.utilwebstart.IProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIProgressListener implements IProgressListener {

	private static final Logger logger = LoggerFactory.getLogger(CLIProgressListener.class);

	private long pendingWork;

	private long completedWork;

	@Override
	public void addPendingWork(long workAmount) {
		this.pendingWork += workAmount;
		printProgress();
	}

	@Override
	public void addCompletedWork(long workAmount) {
		this.completedWork += workAmount;
		printProgress();
	}

	private void printProgress() {
		// For example 50 completed of 200 pending logs 25.0; with nothing pending yet, the double
		// division yields NaN or Infinity instead of throwing.
		logger.info("Progress {} %", ((double) completedWork / pendingWork) * 100);
	}
}
