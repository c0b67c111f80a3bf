/*
 * Settings contract that loads and saves values for a given school id.
 */
package com.ralnovel.interfaces;

public interface ISettings {
	
	void load(int schId) throws Exception;
	void save(int schId);
}
