package com.gd.magic.progress;

import com.gd.magic.ViewObject;

/**
 * Progress of one long-running task, kept in the session; ProgressService keeps percent within 0
 * to 100.
 */
public class Progress implements ViewObject {
	
	Long id;
	
	int percent;
	
	String description;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
