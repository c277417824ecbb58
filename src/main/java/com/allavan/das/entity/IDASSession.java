package com.allavan.das.entity;

/**
 * <p>A DAS session on a connection.</p>
 */
public interface IDASSession {

	/** Closes the session; its connection is left to the caller that opened it. */
	void close();
}
