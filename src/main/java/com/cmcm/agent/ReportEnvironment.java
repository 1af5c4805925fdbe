/*
 * Fixed settings handed to the support library: file names for its format and control data, names
 * for its cache and preferences, limits of 2000 cached and 500 batched items, and minimum and
 * maximum report intervals of 300000 and 1800000.
 */
package com.cmcm.agent;

import com.cmcm.support.KSupportEnv;

class ReportEnvironment implements KSupportEnv.Environment {

	@Override
	public String getFormatFileName() {
		return "cm_agent_kfmt.dat";
	}

	@Override
	public String getControlFileName() {
		return "cm_agent_kctrl.dat";
	}

	@Override
	public String getCacheName() {
		return "cm_agent_cache";
	}

	@Override
	public String getPrefName() {
		return "cm_agent_pref";
	}

	@Override
	public int getCacheLimit() {
		return 2000;
	}

	@Override
	public int getBatchLimit() {
		return 500;
	}

	@Override
	public int getMinReportInterval() {
		return 300000;
	}

	@Override
	public int getMaxReportInterval() {
		return 1800000;
	}
}
