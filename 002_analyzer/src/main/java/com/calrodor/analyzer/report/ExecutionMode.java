package com.calrodor.analyzer.report;

/**
 * Selects which kind of work a report request performs.
 */
public enum ExecutionMode {

  RUN_REPORT,       // Normal 
  GET_MEMBERS,      // Get dim members from server
  EXECUTE_MDX,      // Run MDX directly against server
  VALIDATE_MEASURE, // Validate measures
  PARSE_REPORT     // Build dimension metadata from MDX string
}
