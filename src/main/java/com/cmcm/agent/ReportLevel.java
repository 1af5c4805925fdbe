/*
 * Reporting levels; ReportManager sends events only at ALL, so NONE and ACTIVE both suppress them.
 */
package com.cmcm.agent;

public enum ReportLevel
{
  NONE(0),  ACTIVE(1),ALL(2);

  private int code;

  private ReportLevel(int code) {
	  this.code = code;
  }

}
