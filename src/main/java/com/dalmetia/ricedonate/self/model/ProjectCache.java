/*
 * Keeps one process-wide list of ProjectItem in a public static field; addProject replaces any
 * entry with the same projectId and puts the new one at the front, and removeProject drops the
 * first entry with a given id.
 */
package com.dalmetia.ricedonate.self.model;

import java.util.ArrayList;
import java.util.List;

public class ProjectCache {

	public static List<ProjectItem> projects =  new ArrayList<ProjectItem>();

	public static void removeProject(int projectId) {
		if (projects != null) {
			for (ProjectItem one : projects) {
				if (one.getProjectId() == projectId) {
					// Breaking right after the remove keeps the for-each loop from advancing over
					// a list it has just changed, which would throw
					// ConcurrentModificationException.
					projects.remove(one);
					break;
				}
			}
		}
	}

	public static void addProject(ProjectItem project) {
		if (projects != null) {
			for (ProjectItem one : projects) {
				if (one.getProjectId() == project.getProjectId()) {
					projects.remove(one);
					break;
				}
			}
			projects.add(0, project);
		}
	}
}
