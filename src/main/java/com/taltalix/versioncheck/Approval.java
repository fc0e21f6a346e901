/*
 * Holds one parsed approval-list line: a revision, its approved revision and a call value, all
 * fixed at construction by code in this package.
 */
package com.taltalix.versioncheck;

public final class Approval {
	private String m_sRevision;
	private String m_sApprovedRevision;
	private String m_sCall;

	Approval(String revision, String approvedRevision, String call) {
		m_sRevision = revision;
		m_sApprovedRevision = approvedRevision;
		m_sCall = call;
	}

	public String getRevision() {
		return m_sRevision;
	}

	public String getApprovedRevision() {
		return m_sApprovedRevision;
	}

	public String getCall() {
		return m_sCall;
	}
}
