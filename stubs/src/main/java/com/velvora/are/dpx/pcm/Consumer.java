/* Part of the stand-in for the absent com.velvora.are runtime: the handling side of a ProducerConsumerService. */
package com.velvora.are.dpx.pcm;

public interface Consumer {
	/** Handles one produced object; called from several threads when there are several consumers. */
	void consume(Object o) throws Exception;
}
