package com.ralnovel.services;

/**
 * Result of a service task: the value on success, or the exception that stopped it.
 */
public class AsyncTaskResult<T> {

	private T result;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	/**
	 * Null when the result was built from a value.
	 */
	public Exception getError() {
		return error;
	}
}
