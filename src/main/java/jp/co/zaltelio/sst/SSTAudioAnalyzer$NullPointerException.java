/*
 * Defines an unchecked exception type that adds nothing to RuntimeException.
 */
package jp.co.zaltelio.sst;

public class SSTAudioAnalyzer$NullPointerException extends RuntimeException {
		
	}
