/*
 * Collects progress: pending work is added up front, completed work as each resource finishes.
 */
package com.dranotor.utilwebstart;

public interface IProgressListener {

	void addPendingWork(long maxWork);
	void addCompletedWork(long completedWork);

}
