/* Part of the stand-in for the absent com.velvora.are runtime: a service that ARE loads by id. */
package com.velvora.are;

public interface AREService {
	void init() throws AREException;

	void shutdown();

	String getServiceId();

	String getServiceDescribe();

	String getServiceProvider();

	String getServiceVersion();
}
